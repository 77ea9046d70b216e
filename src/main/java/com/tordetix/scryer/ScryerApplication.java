/*
 * Bridges an Android Activity's lifecycle, key events and screen and call broadcasts to the
 * framework by setting Platform flags, calling into ScryerJNI and fanning out to the shared static
 * list of ApplicationListener objects. The hosting Activity calls the pre and post hooks. Only the
 * first instance built in the process becomes the static instance, and later ones are turned away
 * by the instance != this checks. engineStart runs run() on a new thread, which starts the native
 * side, waits out the partner logo, then swaps the logo window for the canvas view.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.tordetix.scryer.opengl.GLTextureManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 框架基本应用类. <br/>
 * 这个类在每个Android进程中有且只能有一个instance, 如果发现有第二个instance, 则将主Activity
 * 调回前台并结束当前Activity, 而不进行后续的调用. <br/>
 * ScryerApplication将一些Android的消息转换为框架原有结构(应用状态侦听器)进行管理. <br/>
 */
public class ScryerApplication implements Runnable {
	
	/** 应用实例 */
	public static ScryerApplication instance;
	
	/** 主Activity引用 */
	public Activity context;

	/** 框架的渲染Canvas */
	public ScryerCanvas canvas = null;
	
	/** 应用状态侦听器 */
	protected static Vector<ApplicationListener> listeners = new Vector<ApplicationListener>();
	
	/** 系统广播侦听器 */
	protected BroadcastReceiver broadcastReceiver;
	
	/**
	 * An existing instance is never replaced, so a second Activity in the same process is treated
	 * as a duplicate by every guarded hook.
	 */
	public ScryerApplication(Activity main) {
		if (instance == null)
			instance = this;
		context = main;
	}
	
	/**
	 * Must run before postCreate, and Platform.init must come before ScryerConfig.load, because
	 * load may take its cache path from Platform.mainActivity.
	 */
	public void preCreate(Bundle icicle) {
		if (instance != this)
			return;
		
		Platform.sdkVersion = android.os.Build.VERSION.SDK_INT;
		Platform.init(context);
		ScryerConfig.load();

		Utils.sendCrashReport();
	}

	public void postCreate(Bundle icicle) {
		if (instance != this) {
			// bring the main Activity back to front
			Intent intent = new Intent(context, Platform.mainActivity.getClass());
			// REORDER_TO_FRONT brings the existing main Activity forward instead of starting a new
			// copy, and this duplicate then finishes without any further setup.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(intent);
			context.finish();
			return;
		}
		
		GLTextureManager.init(context);
		
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyMgr.listen(new TeleListener(), PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Throwable e) {
			Log.e("scryer", "Error in telephony listener", e);
		}
		
		// Stores a Handler bound to the calling thread, and that thread itself, in Platform.
		Platform.handler = new Handler();
		Platform.eventThread = Thread.currentThread();
		// used for volume control
		Platform.audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Keeps the music stream's highest volume index in Platform.
		Platform.maxVolume = Platform.audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// hide title bar & status bar
		Window win = context.getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android accepts window features only before content is added, so this must run before
		// the hosting Activity sets its content view.
		context.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Screen off clears Platform.isActive, while screen on and user present (unlock) set it.
		// Each then calls activeStateChanged, which does nothing unless a subclass overrides it.
		broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					Platform.isActive = false;
					activeStateChanged(false);
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					Platform.isActive = true;
					activeStateChanged(true);
				} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
					Platform.isActive = true;
					activeStateChanged(true);
				}
			}
		};
		// Paired with unregisterReceiver in postDestroy.
		context.registerReceiver(broadcastReceiver, filter);
		// Relies on ScryerConfig.cachePath, which load in preCreate has already set.
		if (isVirgin())
			copyMusicFiles();
		
		initScreen();
		// Each listener call is wrapped on its own, so a throwing listener does not stop the rest;
		// every fan-out loop in this class follows the same pattern.
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityCreate();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		ScryerWindowManager.init();
		ScryerWindowManager.hideSoftKeyPad();
		// The logo window goes up first, and run() later adds the canvas view and closes it.
		// active() is skipped while Platform.showingPartnerLogo is set.
		ScryerWindowManager.addWindow(new LogoView(context, getLogoAnimateName(), getLogoMinFrame()));
		if (!Platform.showingPartnerLogo)
			ScryerWindowManager.active(); // this will show logo window
	}

	public void wakeup() {
		Platform.isActive = true;
	}
	
	public void preResume() {
	}
	
	public void engineStart() {
		// Returns at once, and native startup in run() proceeds on the new thread.
		new Thread(this).start();
	}
	
	/** for j0vm init... */
	public void postResume() {
		if (instance != this)
			return;

		Platform.isActive = true;
		Platform.isRunning = true;
		// The canvas is built on the first resume and reused after that. Native code is resumed
		// only once ScryerJNI.ready is set.
		if (canvas == null) {
			canvas = new ScryerCanvas();
		} else {
			canvas.onResume();
		}
		if (ScryerJNI.ready)
			ScryerJNI.resume();

		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityResume();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void activeStateChanged(boolean active) {
	}
	
	public void initScreen() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Stores the default display's current width and height, so listeners in postCreate run
		// after these are set.
		Platform.setScreenSize(display.getWidth(), display.getHeight());
		Platform.orientation = display.getOrientation();
	}

	public void postConfigurationChanged(Configuration newConfig) {
	}

	public void preDestory() {
		if (instance != this)
			return;

		// isRunning is cleared before any listener hears onActivityDestroy.
		Platform.isRunning = false;
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityDestroy();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/** ok, i will die... */
	public void postDestroy() {
		if (instance != this) // cover activity is quit
			return;
		
		try {
			GLTextureManager.clear();
			GLTextureManager.update(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The receiver is unregistered and native code destroyed before System.exit(0) ends the
		// whole process, so no code after this point runs.
		context.unregisterReceiver(broadcastReceiver);
		ScryerJNI.destroy();
		System.exit(0);
	}

	public void postRestart() {
		if (instance != this)
			return;

		Platform.isActive = true;
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onRestart();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void postStart() {
	}

	public void postStop() {
		if (instance != this)
			return;
		
		// Stop repeats prePause's deactivation and canvas pause, so canvas.onPause can be called
		// twice in one pause-stop sequence.
		Platform.isActive = false;
		if (canvas != null) {
			canvas.onPause();
		}
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityStop();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void prePause() {
		if (instance != this)
			return;
		
		Platform.isActive = false;

		if (canvas != null)
			canvas.onPause();
		try {
			// getCurrentFocus() returns null when no view has focus, and the catch absorbs the
			// resulting exception.
			InputMethodManager mgr = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (mgr.isActive()) {
				mgr.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityPause();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/** for j0vm pause */
	public void postPause() {
		if (instance != this)
			return;

		// Native pause runs after the Activity-side pause work and only once ScryerJNI.ready is
		// set.
		if (ScryerJNI.ready)
			ScryerJNI.pause();
	}

	public void preCreateOptionsMenu(Menu menu) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for a duplicate, or for the volume keys by default, lets Android handle
		// the key itself, so system volume control still works.
		if (instance != this)
			return false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Keys other than back, menu and the two volume keys go to native code as
			// EVENT_KEY_PRESSED on down and EVENT_KEY_RELEASED on up, and are always reported as
			// handled.
			return onKeyBackDown();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return onKeyMenuDown();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return onKeyVolumeDownDown();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return onKeyVolumeUpDown();
		} else {
			// tell native which key was pressed (key down event)
			ScryerJNI.sendEvent(ScryerJNI.EVENT_KEY_PRESSED,
					String.valueOf(keyCode));
			return true;
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (instance != this)
			return false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onKeyBackUp();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return onKeyMenuUp();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return onKeyVolumeDownUp();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return onKeyVolumeUpUp();
		} else {
			// tell native which key was released (key up event)
			ScryerJNI.sendEvent(ScryerJNI.EVENT_KEY_RELEASED,
					String.valueOf(keyCode));
			return true;
		}
	}

	protected boolean onKeyMenuDown() {
		return true;
	}

	protected boolean onKeyMenuUp() {
		return true;
	}

	protected boolean onKeyVolumeDownDown() {
		return false;
	}

	protected boolean onKeyVolumeDownUp() {
		return false;
	}

	protected boolean onKeyVolumeUpDown() {
		return false;
	}

	protected boolean onKeyVolumeUpUp() {
		return false;
	}

	/**
	 * An open InnerBrowserImpl gets the key first. Otherwise listeners are asked in order until
	 * one returns true, and if none does, an exit dialog is shown whose texts come from ScryerJNI
	 * system properties, with built-in fallbacks. The method always returns true, so the system's
	 * default back action never runs.
	 */
	protected boolean onKeyBackDown() {
		if (InnerBrowserImpl.instance != null) {
			InnerBrowserImpl.instance.onBack();
		} else {
			for (int i = 0; i < listeners.size(); i++) {
				try {
					if (listeners.get(i).onKeyBackDown())
						return true;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String title = ScryerJNI.getSystemProperty("Platform::ExitText", "退出");
			builder.setTitle(title);
			String msg = ScryerJNI.getSystemProperty("Platform::ExitConfirmText", "确定退出游戏？");
			builder.setMessage(msg);
			builder.setCancelable(true);
			DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {

				public void onClick(android.content.DialogInterface dlg, int which) {
					// Both buttons share this listener. Only the positive button finishes the
					// Activity; the negative one just closes the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE)
						context.finish();
				}
			};
			String okText = ScryerJNI.getSystemProperty("Platform::OkText", "确定");
			builder.setPositiveButton(okText, dl);
			String cancelText = ScryerJNI.getSystemProperty("Platform::CancelText", "取消");
			builder.setNegativeButton(cancelText, dl);
			AlertDialog alert = builder.create();
			alert.show();
		}

		return true;
	}

	protected boolean onKeyBackUp() {
		return true;
	}

	public void postWindowFocusChanged(boolean hasFocus) {
		if (instance != this)
			return;

		if(hasFocus) {
			wakeup();
		}
	}

	public void postLowMemory() {
		if (instance != this)
			return;

		// Under memory pressure the Activity finishes itself only when it is not active.
		if (!Platform.isActive)
			context.finish();
	}

	/**
	 * True until copyMusicFiles writes its marker file.
	 */
	protected boolean isVirgin() {
		File file = new File(ScryerConfig.cachePath, "music_copied");
		return !file.exists();
	}

	/**
	 * Works on a background thread. The client.data resource holds an int count and then, for each
	 * entry, a UTF path followed by two skipped ints. Paths ending in .mp3 or .ogg are collected.
	 * For example, a count of 3 with a.mp3, b.png and c.ogg copies a.mp3, c.ogg and then
	 * emoji.dat.
	 */
	protected void copyMusicFiles() {
		Thread t = new Thread() {

			public void run() {
				try {
					ArrayList<String> names = new ArrayList<String>();
					try {
						byte[] content = Utils.loadResourceData("client.data");
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(content));
						// If the index cannot be read, the names gathered so far stay in the list
						// and emoji.dat is still copied.
						int size = dis.readInt();
						for (int i = 0; i < size; i++) {
							String path = dis.readUTF();
							dis.readInt();
							dis.readInt();
							if (path.endsWith(".mp3") || path.endsWith(".ogg"))
								names.add(path);
						}
					} catch (IOException ioe) {
					}

					names.add("emoji.dat");
					for (String path : names) {
						try {
							byte[] content = Utils.loadResourceData(path);
							File dstFile = new File(ScryerConfig.cachePath, path);
							// Each file keeps its relative path under cachePath. A failing copy is
							// skipped silently.
							dstFile.getParentFile().mkdirs();
							Utils.saveFileData(dstFile, content);
						} catch (IOException e) {
						}
					}
					// The marker is written even if some copies failed, so failed files are not
					// retried on a later launch.
					Utils.saveFileData(new File(ScryerConfig.cachePath, "music_copied"), new byte[0]);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		t.start();

	}

	protected String getLogoAnimateName() {
		return "piplogo_512.ctn";
	}

	protected int getLogoMinFrame() {
		// Passed to LogoView as its minimum frame count.
		return 200;
	}

	public void run() {
		// Runs on the thread started by engineStart and uses the canvas that postResume creates.
		ScryerJNI.startup();
		ScryerJNI.loadApp();
		// wait until the partner logo is finished
		while (Platform.showingPartnerLogo) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// View changes are handed to Platform.invokeAndWait: the canvas view is added and then the
		// logo is closed.
		Platform.invokeAndWait(new Runnable() {
			public void run() {
				canvas.initView();
				ScryerWindowManager.addWindow(canvas.getView());
				LogoView.instance.close();
			}
		});
	}

	public void addListener(ApplicationListener listener) {
		// Removing before adding keeps each listener in the list once and moves a re-added one to
		// the end of the call order.
		listeners.remove(listener);
		listeners.add(listener);
	}

	public void removeListener(ApplicationListener listener) {
		listeners.remove(listener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (instance != this)
			return;
		
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).onActivityResult(requestCode, resultCode, data);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A ringing call clears Platform.isActive and a return to idle sets it. Off-hook is only
	 * logged.
	 */
	class TeleListener extends PhoneStateListener {

		private static final String TAG = "Telephony";

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				Log.e(TAG, "CALL_STATE_OFFHOOK");
				break;
			}
			case TelephonyManager.CALL_STATE_RINGING: {
				Log.e(TAG, "CALL_STATE_RINGING");
				Platform.isActive = false;
				break;
			}
			case TelephonyManager.CALL_STATE_IDLE: {
				Log.e(TAG, "CALL_STATE_IDLE");
				Platform.isActive = true;
				break;
			}
			}
		}
	}
}
