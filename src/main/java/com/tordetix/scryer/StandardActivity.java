/*
 * Forwards activity lifecycle, menu, focus, key, configuration, low-memory and activity-result
 * callbacks to the ScryerApplication in application. Hooks run before and/or after the superclass
 * call. application is not assigned here, so it must be set before onCreate runs, or every
 * callback fails with a null reference.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

public class StandardActivity extends Activity 
{
	protected ScryerApplication application;
	
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("scryer", "onCreate()");
		// preCreate runs before super.onCreate, and postCreate runs after the activity's base
		// setup.
		application.preCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		application.postCreate(savedInstanceState);
	}
	
	protected void onResume() 
	{
		Log.i("scryer", "onResume()");
		application.preResume();
    	super.onResume();
    	application.postResume();
    }
	
	protected void onPause()
	{
		Log.i("scryer", "onPause()");
		application.prePause();
		super.onPause();
		application.postPause();
	}
	
	protected void onDestroy()
	{
		Log.i("scryer", "onDestroy()");
		application.preDestory();
		super.onDestroy();
		application.postDestroy();
	}
	
	/**
	 * Restart, start and stop have only post hooks, each called after the superclass method.
	 */
	protected void onRestart()
	{
		Log.i("scryer", "onRestart()");
		super.onRestart();
		application.postRestart();
	}
	
	protected void onStart()
	{
		Log.i("scryer", "onStart()");
		super.onStart();
		application.postStart();
	}
	
	protected void onStop()
	{
		Log.i("scryer", "onStop()");
		super.onStop();
		application.postStop();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		application.preCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		application.postWindowFocusChanged(hasFocus);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The application gets the key first; if it returns true, the default handling is skipped.
		return application.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return application.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		application.postConfigurationChanged(newConfig);
	}
	
	public void onLowMemory()
	{
		Log.i("scryer", "onLowMemory()");
		super.onLowMemory();
		application.postLowMemory();
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// The application sees the result before the superclass does.
		application.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);		
	}
}
