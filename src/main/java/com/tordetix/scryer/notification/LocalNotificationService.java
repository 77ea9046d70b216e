/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast comes
 * back to this receiver. Public send and cancel calls arm or disarm a broadcast PendingIntent
 * keyed by the message ID. They also mirror each request into the static activeRequests list,
 * which is rewritten to notification.dat after every change. On boot or power connection the list
 * is reloaded and every remaining request is re-armed, because alarms are cleared by a reboot.
 * Stored times are wall-clock milliseconds and are turned back into delays when re-armed.
 */
package com.tordetix.scryer.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.tordetix.scryer.Platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Vector;

public class LocalNotificationService
extends BroadcastReceiver
{
    /**
     * In-memory copy of the persisted requests; it stays null until the first load, so callers
     * check for null and load before using it.
     */
    protected static Vector<NotificationRequest> activeRequests = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // While Platform.isActive is true, every broadcast is ignored, including one for a
        // notification that is due.
        if (Platform.isActive) { return; }
        
        try {
            String action = intent.getAction();

            // Boot and power-connected broadcasts rebuild the alarms from the saved list instead
            // of showing anything.
            if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action) || 
            	Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(action)) {
            	
                // load also runs checkTimeout, so due one-shot entries are already gone and
                // repeating ones have been moved past now, leaving future delays for the re-arm
                // below.
                load(context);
                Iterator<NotificationRequest> itor = activeRequests.iterator();

                while (itor.hasNext()) {
                    NotificationRequest r = itor.next();
                    if (r.interval == -1) {
                    	// Each alarm is cancelled before being re-armed; the Impl methods are used
                    	// so the list being iterated is not changed and nothing is saved again.
                    	cancelNotificationImpl(context, r.messageID);
                        sendNotificationImpl(context, r.messageID, r.messageContent, r.badge, r.firstTime - System.currentTimeMillis());
                    }
                    else {
                    	cancelNotificationImpl(context, r.messageID);
                        sendNotificationImpl(context, r.messageID, r.messageContent, r.badge, r.firstTime - System.currentTimeMillis(), r.interval);
                    }
                }

                return;
            }

            // Otherwise, this is a notification being fired, so pop it on the tray
            int messageID = intent.getIntExtra("MessageID", 0);
            String messageContent = intent.getStringExtra("MessageContent");
            int messageBadge = intent.getIntExtra("MessageBadge", 1);

            ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
            String appName  = context.getResources().getString(appInfo.labelRes);
      	  	int appIcon     = appInfo.icon;
      	  	Class activityClass = null;
      	  
      	  	PackageManager pm = context.getPackageManager();
            String packageName = appInfo.packageName;
      	  	
      	  	// If the lookup or the class load fails, the catch below returns and no notification
      	  	// is shown.
      	  	try {
            	PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            	// The first activity declared in the package is the one opened on tap; a name
            	// starting with "." is relative, so ".Main" becomes packageName + ".Main".
            	String activityName = info.activities[0].name;

                if (activityName.startsWith("."))
                {
                	activityName = packageName + activityName;
                }
                
                activityClass = Class.forName(activityName);
      	  	} catch (Exception e) { return; }
      	  
      	  	Intent activityIntent = new Intent(context, activityClass);
          	// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
          	// instead of stacking a new one.
          	activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          	// Every notification uses request code 0, so with FLAG_UPDATE_CURRENT they all share
          	// one content PendingIntent.
          	PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, activityIntent,PendingIntent.FLAG_UPDATE_CURRENT);


            Notification notification = new Notification.Builder(context)
            .setSmallIcon(appIcon)
            .setContentText(messageContent)
            .setWhen(System.currentTimeMillis())
            .setDefaults(Notification.DEFAULT_ALL)
            .setNumber(messageBadge)
            .setContentTitle(appName)
            .setContentIntent(pendingNotificationIntent)
            .setAutoCancel(true)
            .build();

            NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under messageID replaces any notification already shown with the same ID.
            nmgr.notify(messageID, notification);
        }
        catch (Exception e) { e.printStackTrace(); }
    }



    // Drops one-shot requests whose firing time has already passed, and moves
    // repeating ones forward to their next firing time.
    protected static void checkTimeout()
    {
        if (activeRequests != null) {
            Iterator<NotificationRequest> itor = activeRequests.iterator();
            long now = System.currentTimeMillis();

            // For each notification we have on the books, either remove it or update its
            // firing time depending on whether it repeats.
            while (itor.hasNext()) {
                NotificationRequest r = itor.next();
                // An entry whose time equals now counts as already due.
                if (r.firstTime <= now) {
                    if (r.interval == -1) {
                        itor.remove();
                    }
                    else {
                    	// Example: firstTime 1000, interval 300 and now 1700 step to 1300, then
                    	// 1600, then 1900, the first time after now.
                    	while(r.firstTime <= now) {
                    		r.firstTime += r.interval;
                    	}
                    }
                }
            }
        }
    }



    // Writes the whole request list to notification.dat, after cleaning out
    // requests that are no longer needed.
    protected static void save(Context context)
    {
        if (activeRequests != null) {
            checkTimeout();

            try {
                // Opening the output stream truncates any earlier file, so the whole list is
                // rewritten each time.
                File file = new File(context.getFilesDir(), "notification.dat");
                FileOutputStream fos = new FileOutputStream(file);
                DataOutputStream dos = new DataOutputStream(fos);

                // Array will be in order of index, which is what I want.
                Object[] arr = activeRequests.toArray();

                // Format: the record count, then for each request its ID, content as modified
                // UTF-8, badge, firstTime and interval; load reads the same fields in the same
                // order.
                dos.writeInt(arr.length);

                for (int i=0; i<arr.length; i++) {
                    NotificationRequest req = (NotificationRequest)arr[i];
                    dos.writeInt(req.messageID);
                    dos.writeUTF(req.messageContent);
                    dos.writeInt(req.badge);
                    dos.writeLong(req.firstTime);
                    dos.writeLong(req.interval);
                }

                dos.close();
            } catch(Exception e) { e.printStackTrace(); }
        }
    }



    /**
     * Replaces the cache with the contents of notification.dat. A missing or short file is caught
     * and leaves only the records read so far, possibly none. checkTimeout then trims the list in
     * memory only; the file is not rewritten here.
     */
    protected static void load(Context context)
    {
        activeRequests = new Vector<NotificationRequest>();

        try {
            File file = new File(context.getFilesDir(), "notification.dat");
            FileInputStream fis = new FileInputStream(file);
            DataInputStream dis = new DataInputStream(fis);

            int count = dis.readInt();

            for (int i=0; i<count; i++) {
                NotificationRequest req = new NotificationRequest(
                    dis.readInt(), dis.readUTF(), dis.readInt(), dis.readLong(), dis.readLong()
                );
                activeRequests.add(req);
            }
            dis.close();
        } catch(Exception e) { e.printStackTrace(); }
        checkTimeout();
    }


    /**
     * Replaces the first stored entry with the same message ID in place, or appends the request if
     * there is none; in both cases the file is rewritten.
     */
    protected static void addRequest(Context context, NotificationRequest req)
    {
        if (activeRequests == null) {
            load(context);
        }

        for (int i=0; i<activeRequests.size(); i++) {
            if (activeRequests.get(i).messageID == req.messageID) {
                activeRequests.set(i, req);
                save(context);
                return;
            }
        }

        activeRequests.add(req);
        save(context);
    }

    /**
     * Schedules a one-shot notification and records it with interval -1; for example, a delay of
     * 60000 stores firstTime = currentTimeMillis() + 60000.
     */
    public static void sendNotification(Context context, int messageID, String messageContent, int badge, long delay) {
        sendNotificationImpl(context, messageID, messageContent, badge, delay);
        addRequest(context, new NotificationRequest(messageID, messageContent, badge, System.currentTimeMillis() + delay, -1));
    }

    protected static void sendNotificationImpl(Context context, int messageID, String messageContent, int badge, long delay) {
        Intent myIntent = new Intent(context, LocalNotificationService.class);
        myIntent.putExtra("MessageID", messageID);
        myIntent.putExtra("MessageContent", messageContent);
        myIntent.putExtra("MessageBadge", badge);

        // Using messageID as the request code gives one PendingIntent per ID, and
        // FLAG_UPDATE_CURRENT refreshes its extras, so scheduling the same ID again replaces the
        // earlier alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; the wall-clock firstTime
        // kept in the list is what lets onReceive work out this delay again after a reboot.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }


    /**
     * Works like the one-shot overload, but the alarm repeats every interval milliseconds, and the
     * stored interval lets checkTimeout move firstTime forward.
     */
    public static void sendNotification(Context context, int messageID, String messageContent, int badge, long delay, long interval)
    {
        sendNotificationImpl(context, messageID, messageContent, badge, delay, interval);
        addRequest(context, new NotificationRequest(messageID, messageContent, badge, System.currentTimeMillis() + delay, interval));
    }

    protected static void sendNotificationImpl(Context context, int messageID, String messageContent, int badge, long delay, long interval) {
        Intent myIntent = new Intent(context, LocalNotificationService.class);
        myIntent.putExtra("MessageID", messageID);
        myIntent.putExtra("MessageContent", messageContent);
        myIntent.putExtra("MessageBadge", badge);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, interval, pendingIntent);
    }


    /**
     * Disarms the alarm and removes the first stored request with this ID, saving only when one
     * was found; a notification already posted in the tray is not removed.
     */
    public static void cancelNotification(Context context, int messageID)
    {
        cancelNotificationImpl(context, messageID);
        if (activeRequests == null) {
            load(context);
        }
        Iterator<NotificationRequest> itor = activeRequests.iterator();
        while (itor.hasNext()) {
            NotificationRequest r = itor.next();
            if (r.messageID == messageID) {
                itor.remove();
                save(context);
                break;
            }
        }
    }


    protected static void cancelNotificationImpl(Context context, int messageID) {
        // No extras are needed here, because PendingIntent matching ignores extras; the same
        // component and request code find the PendingIntent created at scheduling.
        Intent myIntent = new Intent(context, LocalNotificationService.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, messageID, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }


    /**
     * Cancels only IDs 0 through 99, and each call may load and rewrite the file.
     */
    public static void cancelAllNotifications(Context context)
    {
        for (int i=0; i<100; i++) {
            cancelNotification(context, i);
        }
    }


    /**
     * One scheduled notification, in the same form kept in memory and in notification.dat.
     */
    protected static class NotificationRequest
    {
        public NotificationRequest(int messageID, String messageContent, int badge, long firstTime, long interval)
        {
            this.messageID = messageID;
            this.messageContent = messageContent;
            this.badge = badge;
            // firstTime holds the wall-clock milliseconds of the next firing.
            this.firstTime = firstTime;
            this.interval = interval;
        }

        public int messageID;
        public String messageContent;
        public int badge;
        public long firstTime;
        public long interval;   // -1 if no repeat.
    }
}
