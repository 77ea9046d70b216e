/*
 * Connects the Android app to a native engine. startup() loads the native libraries, passes
 * display, path and device data to native init, and copies configuration into native system
 * properties before setting ready. The other static methods wrap platform services: toasts and
 * dialogs, browsers, SMS, local notifications, the accelerometer and memory figures. UI work is
 * posted through Platform.invoke, and asynchronous results go back through the native wakeupVM or
 * sendEvent. Command strings are routed by prefix to registered listeners. Most methods read
 * Platform.mainActivity, so it must be set before they run.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.tordetix.scryer.notification.LocalNotificationService;

import java.util.List;
import java.util.Vector;

public class ScryerJNI
{
	/**
	 * Event IDs passed to the native sendEvent; of these, this class itself sends only the three
	 * SMS IDs.
	 */
	public final static int EVENT_INNER_BROWSER_ACTION = 20001;
	public final static int EVENT_SMS_SENT_SUCC = 20002;
	public final static int EVENT_SMS_SENT_FAIL = 20003;
	public final static int EVENT_SMS_DELIVERY = 20004;
	public final static int EVENT_KEY_PRESSED = 20005;
	public final static int EVENT_KEY_RELEASED = 20006;
	
	/**
	 * Set to true only at the end of startup, after init and every property push have returned.
	 */
	public static boolean ready = false;
	
	/**
	 * Broadcast actions that link the PendingIntents built in sendSMS to the receivers registered
	 * there.
	 */
	protected static final String SENT_SMS_ACTION = "SCRYER_SENT_SMS_ACTION";
	protected static final String DELIVERED_SMS_ACTION = "SCRYER_DELIVERED_SMS_ACTION";
	/**
	 * Guards the one-time receiver registration in sendSMS; nothing shown here resets it.
	 */
	protected static boolean smsStatusReceiverCreated = false;
	
	/**
	 * Registration order is priority order, because handleCommand stops at the first prefix match.
	 */
	protected static Vector<ScryerCommandListener> commandListeners = new Vector<ScryerCommandListener>();
	
	public native static void init(int vmAPIVersion, int displayWidth, int displayHeight, String apkPath, String cachePath, String uiModel, String scriptModel, String clientVersion, 
			String phoneModel, String channelCode, String revision, String deviceID, String macAddress, String phoneNumber);
	public native static String getSystemProperty(String name, String def);
	public native static void setSystemProperty(String name, String value);
	public native static void sendEvent(int eventID, String data);
	public native static void onKeyEvent(int key, int action);
	public native static void onTouchEvent(int action, int x, int y);
	public native static void onMultiTouchEvent(int[] ids, float[] x, float[] y, int action);
	public native static void initWindow();
	public native static void loadApp();
	public native static void update();
	public native static void resume();
	public native static void pause();
	public native static void destroy();
	/**
	 * Resumes the VM waiting on handle vm with a result code; callers here skip it when vm is 0.
	 */
	public native static void wakeupVM(int vm, int result);
	public native static void inputSensorValue(float x, float y, float z, long timestamp);
	
	public static void startup()
	{
		System.loadLibrary("openal");
		System.loadLibrary("scryerapp");
		try
		{
			// Waits one second between loading the libraries and calling init; an interrupt simply
			// ends the wait early.
			Thread.sleep(1000);
		}
		catch(Exception e) {}
		
		ScryerJNI.init(ScryerConfig.j0vmAPIVersion, Platform.displayWidth, Platform.displayHeight, Platform.getApkPath(),
				ScryerConfig.cachePath, ScryerConfig.uiModel, ScryerConfig.scriptModel, Platform.getClientVersion(), Platform.getPhoneModel(), ScryerConfig.channelCode, ScryerConfig.revision, Platform.getDeviceID(), Platform.getMacAddress(), Platform.getPhoneNumber()
			);
		
		// Properties are pushed only after init has returned, and custom items come last, so a
		// custom key equal to one of these four overrides it.
		ScryerJNI.setSystemProperty("j0vmDebugServer", ScryerConfig.j0vmDebugServer);
		ScryerJNI.setSystemProperty("Android::SDKVersion", String.valueOf(Platform.sdkVersion));
		ScryerJNI.setSystemProperty("projectID", String.valueOf(ScryerConfig.projectID));
		ScryerJNI.setSystemProperty("userTrackURL", ScryerConfig.userTrackURL);
		
		//set the custom config items
		for(String key : ScryerConfig.customConfigItems.keySet())
		{
			ScryerJNI.setSystemProperty(key, ScryerConfig.customConfigItems.get(key));
		}
		
		ScryerJNI.ready = true;
	}
	
	public static void addCommandListener(ScryerCommandListener l)
	{
		// Removing first keeps each listener in the list at most once; re-adding an existing
		// listener moves it to the end and lowers its priority.
		commandListeners.remove(l);
		commandListeners.add(l);
	}
	
	public static void removeCommandListener(ScryerCommandListener l)
	{
		commandListeners.remove(l);
	}
	
	/**
	 * Listeners are scanned in list order, and the first whose prefix starts cmd handles it. With
	 * prefixes "pay" then "pay.x", the command "pay.x.buy" goes to "pay". If nothing matches, or
	 * anything throws (including a null cmd), the result is "".
	 */
	public static String handleCommand(String cmd, String param)
	{
		try
		{
			for(int i = 0; i< commandListeners.size(); i++)
			{
				if(cmd.startsWith(commandListeners.get(i).getCommandPrefix()))
				{
					return commandListeners.get(i).handleCommand(cmd, param);
				}
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}

		
		return "";
	}
	
	public static void showMessage(final int vm, final String title, final String text, final int timeout, boolean modal)
	{
		if(!modal)
		{
			Platform.invoke(new Runnable(){
				public void run()
				{
					// Short toast for timeouts up to 3000 ms (any value other than -1, including 0
					// and negatives); long toast for -1 or above 3000. For example, 2000 gives a
					// short toast and 5000 gives a long one.
					if(timeout != -1 && timeout <= 3000)
					{
						Toast.makeText(Platform.mainActivity, text, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(Platform.mainActivity, text, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		else
		{
			Platform.invoke(new Runnable(){
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Platform.mainActivity);
					builder.setTitle(title);
					builder.setMessage(text);
					builder.setCancelable(true);
					
					// The button label comes from the native property Platform::OkText, with a
					// built-in literal as the default.
					String okText = ScryerJNI.getSystemProperty("Platform::OkText", "确定");
					
					builder.setPositiveButton(okText, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dlg, int which)
						{
							if(vm != 0)
							{
								// OK wakes the VM with 1; a cancel through back or touching
								// outside wakes it with 0.
								ScryerJNI.wakeupVM(vm, 1);
							}
						}
					});
					
					builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dlg)
						{
							if(vm != 0)
							{
								ScryerJNI.wakeupVM(vm, 0);
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();	
				}
			});
		}
	}
	
	/**
	 * The value sent to wakeupVM equals the index of the chosen option: positive 0, neutral 1,
	 * negative 1 with two options or 2 with three or more. A cancel sends defaultOption.
	 * options[0] is always read, so an empty array throws inside the posted runnable. Options past
	 * the third are ignored.
	 */
	public static void showConfirm(final int vm, final String title, final String text, final String[] options, final int defaultOption)
	{
		Platform.invoke(new Runnable(){
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Platform.mainActivity);
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setCancelable(true);
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dlg, int which)
					{
						if(vm != 0)
						{
							if(which == DialogInterface.BUTTON_POSITIVE)
							{
								ScryerJNI.wakeupVM(vm, 0);
							}
							else if(which == DialogInterface.BUTTON_NEGATIVE)
							{
								if(options.length > 2)
								{
									ScryerJNI.wakeupVM(vm, 2);
								}
								else
								{
									ScryerJNI.wakeupVM(vm, 1);
								}
							}
							else if(which == DialogInterface.BUTTON_NEUTRAL)
							{
								ScryerJNI.wakeupVM(vm, 1);
							}
						}
					}
				};
				
				// With one option, only the positive button is shown.
				builder.setPositiveButton(options[0], cl);
				if(options.length == 2)
				{
					builder.setNegativeButton(options[1], cl);
				}
				else if(options.length > 2)
				{
					builder.setNeutralButton(options[1], cl);
					builder.setNegativeButton(options[2], cl);
				}
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dlg)
					{
						if(vm != 0)
						{
							ScryerJNI.wakeupVM(vm, defaultOption);
						}
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();	
			}
		});
	}
	
	
	public static void openBrowser(final String url)
	{
		Platform.invoke(new Runnable(){
			public void run()
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					Platform.mainActivity.startActivity(intent);
				}
				catch(Throwable e)
				{
					// Failures are printed and swallowed, for example when no activity can handle
					// the URL.
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void openInnerBrowser(String url, int x, int y, int width, int height, int bkcolor, boolean closeButton)
	{
		// The position, size and close-button settings are applied before the URL opens;
		// setInnerBrowserURL opens without reconfiguring.
		InnerBrowserImpl.configure(x,y,width,height,bkcolor,closeButton);
		InnerBrowserImpl.open(url);
	}
	
	public static void setInnerBrowserURL(String url)
	{
		InnerBrowserImpl.open(url);
	}
	
	public static void closeInnerBrowser()
	{
		if(InnerBrowserImpl.instance != null)
		{
			InnerBrowserImpl.instance.close();
		}
	}
	
	public static void sendSMS(final String target, final String content)
	{
		Platform.invoke(new Runnable(){
			public void run()
			{
				try
				{
					SmsManager smsManager = SmsManager.getDefault();
					// The receivers are registered on mainActivity on the first send only. The
					// sent receiver reports success only for RESULT_OK and failure for any other
					// code. The delivery receiver always reports EVENT_SMS_DELIVERY.
					if(!smsStatusReceiverCreated)
					{
						Platform.mainActivity.registerReceiver(new BroadcastReceiver(){
							public void onReceive(Context context, Intent intent)
							{
								switch(getResultCode())
								{
									case Activity.RESULT_OK:
										ScryerJNI.sendEvent(EVENT_SMS_SENT_SUCC, null);
										break;
									default:
										ScryerJNI.sendEvent(EVENT_SMS_SENT_FAIL, null);
										break;
								}
							}
						}, new IntentFilter(SENT_SMS_ACTION));
						
						Platform.mainActivity.registerReceiver(new BroadcastReceiver(){
							public void onReceive(Context context, Intent intent)
							{
								ScryerJNI.sendEvent(EVENT_SMS_DELIVERY, null);
							}
						}, new IntentFilter(DELIVERED_SMS_ACTION));

						smsStatusReceiverCreated = true;
					}	
					
					// Request code 0 and flags 0 give the same PendingIntent for every send, so
					// the receivers cannot tell messages or parts apart.
					PendingIntent sentPI = PendingIntent.getBroadcast(Platform.mainActivity, 0, new Intent(SENT_SMS_ACTION), 0);
					PendingIntent deliverPI = PendingIntent.getBroadcast(Platform.mainActivity, 0, new Intent(DELIVERED_SMS_ACTION), 0);
					
					// Long content is split into parts that fit one SMS. Each part is sent with
					// the same pending intents, so the sent and delivery events can arrive once
					// per part.
					List<String> divideContents = smsManager.divideMessage(content); 
					
					for (String text : divideContents)
					{
						smsManager.sendTextMessage(target, null, text, sentPI, deliverPI); 
					}			
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Returns true only when SEND_SMS is granted and the SIM state is ready, PIN-locked,
	 * PUK-locked or network-locked. An absent, unknown or any other state gives false, and so does
	 * any exception, which is logged.
	 */
	public static boolean canSendSMS()
	{
		boolean allowed = false;
		try 
		{
			PackageManager pm = Platform.mainActivity.getPackageManager(); 
			int hasPerm = pm.checkPermission( android.Manifest.permission.SEND_SMS, Platform.mainActivity.getPackageName()); 
			if (hasPerm == PackageManager.PERMISSION_GRANTED)
			{ 
				TelephonyManager tm= (TelephonyManager) Platform.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
				switch(tm.getSimState())
				{
					case TelephonyManager.SIM_STATE_READY:
					case TelephonyManager.SIM_STATE_PIN_REQUIRED:
					case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
						allowed = true;
						break;
					case TelephonyManager.SIM_STATE_ABSENT:
					case TelephonyManager.SIM_STATE_UNKNOWN:
						break;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("scryer", e.toString());
		}
		
		return allowed;
	}
	
	public static void exitGame()
	{
		Platform.invoke(new Runnable(){
			public void run()
			{
				try
				{
					// Finishes the main activity on the thread Platform.invoke posts to, and
					// ignores any failure.
					Platform.mainActivity.finish();
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}
			}

		});

	}
	
	public static void sendLocalNotification(int messageID, String messageContent, int badge, int delaySeconds, int repeatType)
	{
		
		// repeatType 0 is a one-shot notification, 1 repeats daily, and any other value repeats
		// weekly. The delay becomes milliseconds as a long, so 30 seconds gives 30000 and large
		// values do not overflow int.
		if(repeatType == 0) 
		{
			LocalNotificationService.sendNotification(Platform.mainActivity, messageID, messageContent, badge, delaySeconds * 1000L);
		}
		else if(repeatType == 1)
		{
			LocalNotificationService.sendNotification(Platform.mainActivity, messageID, messageContent, badge, delaySeconds * 1000L, AlarmManager.INTERVAL_DAY);
		}
		else
		{
			LocalNotificationService.sendNotification(Platform.mainActivity, messageID, messageContent, badge, delaySeconds * 1000L, 7 * AlarmManager.INTERVAL_DAY);
		}
	}
	
	public static void cancelLocalNotification(int messageID)
	{
		LocalNotificationService.cancelNotification(Platform.mainActivity, messageID);
	}
	
	public static void cancelAllLocalNotifications()
	{
		LocalNotificationService.cancelAllNotifications(Platform.mainActivity);
	}
	
	public static int getNetworkStatus()
	{
		return Platform.checkConnectivity();
	}
	
	public static void enableSensor()
	{
		try
		{
			SensorManager sensorManager = (SensorManager)Platform.mainActivity.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Every call registers one more listener, which forwards x, y, z and the event
			// timestamp to native at game rate. Any failure, such as a missing sensor service, is
			// silently ignored.
			sensorManager.registerListener(new SensorEventListener(){
				public void onAccuracyChanged(Sensor sensor, int accuracy){}
				public void onSensorChanged(SensorEvent event)
				{
					ScryerJNI.inputSensorValue(event.values[0], event.values[1], event.values[2], event.timestamp);
				}
			}, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		catch(Throwable e)
		{
		}
	}
	
	public static int getTotalMemory()
	{
		// totalMem is read only on API 16 and later. Larger values are clamped, so 4 GiB becomes
		// 2147483647. Older systems, or any exception, fall back to 512 MiB (536870912).
		if(Platform.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				ActivityManager activityManager = (ActivityManager) Platform.mainActivity.getSystemService(Activity.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);
				long mem = memoryInfo.totalMem;
				// clamp to the int range
				if(mem > Integer.MAX_VALUE)
				{
					mem = Integer.MAX_VALUE;
				}
				return (int)mem;
			}
			catch(Exception e)
			{
				
			}
		}
		
		return 512 * 1024 * 1024;
	}
	
	public static int getFreeMemory()
	{
		// Native heap bytes narrowed to int by a plain cast, without the clamp getTotalMemory
		// applies.
		return (int)Debug.getNativeHeapFreeSize();
	}
	
	public static int getUsedMemory()
	{
		return (int)Debug.getNativeHeapAllocatedSize();
	}
	
	/**
	 * Returns false when the file cannot be decoded as a bitmap or the gallery insert fails. The
	 * image is inserted with an empty title and description, and its content URI is then broadcast
	 * to the media scanner.
	 */
	public static boolean saveImageToAlbum(String imageFilePath)
	{
		// Uses the application context instead of mainActivity, for both the insert and the
		// scanner broadcast.
		ContentResolver cr = ScryerApplication.instance.context.getContentResolver();
		boolean saved = false;
		Bitmap image = BitmapFactory.decodeFile(imageFilePath);
		if (image != null)
		{
			String uriStr = MediaStore.Images.Media.insertImage(cr, image, "", "");
			if (uriStr != null)
			{
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.parse(uriStr);
				intent.setData(uri);
				ScryerApplication.instance.context.sendBroadcast(intent);
				saved = true;
			}
		}
		
		return saved;
	}
	
	/**
	 * Returns null for a null uri and throws when the query yields no cursor. A path is returned
	 * only when exactly one row exists, and a missing DATA column throws. The cursor is closed in
	 * every case.
	 */
	private String getFilePathByContentResolver(Context context, Uri uri) 
	{
		if(uri == null)
		{
			return null;
		}
		
		String filePath = null;
		Cursor c = context.getContentResolver().query(uri, null, null, null, null); 
		if (c == null)
		{
			throw new IllegalArgumentException( "Query on " + uri + " returns null result." );
		}
		try
		{
			if (c.getCount() == 1 && c.moveToFirst()) 
			{
				filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} 
		finally 
		{
			c.close();
		}
		return filePath;
	}
}
