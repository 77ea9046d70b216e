/*
 * Owns one FrameLayout that serves as the app's root view: init() builds it, and active() installs
 * it as content and starts the engine. Windows are child views stacked in it, with the last child
 * drawn on top. On KitKat and later it keeps immersive fullscreen and enlarges Platform's screen
 * size when the layout grows. init() must run before any other method, since mainLayout is
 * otherwise null.
 */
package com.tordetix.scryer;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

public class ScryerWindowManager
{
	protected static FrameLayout mainLayout;
	public static void init()
	{
		mainLayout = new FrameLayout(Platform.mainActivity){
			@Override
			public void onWindowFocusChanged(boolean hasFocus)
			{
				super.onWindowFocusChanged(hasFocus);
				// Regaining focus reapplies the immersive flags, which the system can clear while
				// focus is lost.
				if(hasFocus) 
				{
					ScryerWindowManager.hideSoftKeyPad();
				}
			}
		};
		
		if(Platform.sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			mainLayout.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
				public void onSystemUiVisibilityChange(int visibility)
				{
					ScryerWindowManager.resetScreenSize();
				}
			});
		}
	}
	
	public static void hideSoftKeyPad()
	{
		if(Platform.sdkVersion >= Build.VERSION_CODES.KITKAT)
		{
			mainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			ScryerWindowManager.resetScreenSize();
		}
	}
	
	public static void resetScreenSize()
	{
		int w = mainLayout.getWidth();
		int h = mainLayout.getHeight();
		
		// Only grows the size: with a 1080x1920 display, a 1080x2040 layout calls setScreenSize,
		// while a smaller layout changes nothing.
		if(w > Platform.displayWidth || h > Platform.displayHeight) 
		{
			Platform.setScreenSize(w, h);
		}
	}
	
	public static void active()
	{
		Platform.mainActivity.setContentView(mainLayout);
		ScryerApplication.instance.engineStart();
	}

	public static void addWindow(View view)
	{
		mainLayout.addView(view);
	}
	
	public static void removeAllWindow()
	{
		mainLayout.removeAllViews();
	}
	
	public static void removeWindow(View view)
	{
		mainLayout.removeView(view);
	}
	
	public static void bringToTop(View view)
	{
		// Removing and re-adding makes the view the last child, which draws on top.
		removeWindow(view);
		addWindow(view);
	}
	
	public static View getTop()
	{
		// Returns null when there are no children.
		return mainLayout.getChildAt(mainLayout.getChildCount() - 1);
	}
	
	public static void forceLayout()
	{
		mainLayout.forceLayout();
	}
}
