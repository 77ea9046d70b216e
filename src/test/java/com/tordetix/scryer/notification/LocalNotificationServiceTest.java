/*
 * Checks that local notification requests sent through ScryerJNI become AlarmManager alarms with
 * the right delay and repeat interval. They are also saved, so LocalNotificationService.load finds
 * them again. They can be cancelled one at a time or all at once, and a firing posts a
 * notification only when Platform.isActive is false. The second test writes the saved-request file
 * itself and sends boot and power-connected broadcasts, which re-arm kept requests only while the
 * app is inactive. Both tests touch the static activeRequests list and Platform.isActive.
 */
package com.tordetix.scryer.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.tordetix.dsg.DaSanguoActivity;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationServiceTest {
    /**
     * One day in milliseconds, 86,400,000, the interval expected of daily alarms.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Reads the alarms that Robolectric's shadow of the context's AlarmManager has recorded as
     * scheduled.
     */
    static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void requestsAreArmedKeptCancelledAndPostedWhenTheyFire() throws Exception {
        Activity activity = TestApp.start().get();
        // Starts from no loaded requests, so the sizes checked after each load come from what this
        // test saved.
        LocalNotificationService.activeRequests = null;
        // As the checks below read them, the arguments are: the id (also the alarm's request
        // code), the message text, the number shown on the notification, the delay in seconds, and
        // the repeat kind (0 once, 1 daily, 2 weekly).
        ScryerJNI.sendLocalNotification(1, "once", 3, 60, 0);
        ScryerJNI.sendLocalNotification(2, "daily", 1, 60, 1);
        ScryerJNI.sendLocalNotification(3, "weekly", 1, 60, 2);
        List<ScheduledAlarm> armed = alarms(activity);
        assertEquals(3, armed.size());
        for (ScheduledAlarm alarm : armed) {
            // Looks up the expected interval by request code, which equals the id: 1 gives 0, 2
            // gives DAY, 3 gives 7 * DAY, and slot 0 is unused.
            long interval = new long[] { 0, 0, DAY, 7 * DAY }[shadowOf(alarm.operation).getRequestCode()];
            assertEquals(interval, alarm.interval);
            // A 60-second delay must land within one second of 60,000 ms after elapsedRealtime.
            assertTrue(Math.abs(alarm.triggerAtTime - SystemClock.elapsedRealtime() - 60000) < 1000);
        }
        LocalNotificationService.load(activity);
        assertEquals(3, LocalNotificationService.activeRequests.size());
        // Cancelling id 2 must remove both its alarm and its saved entry, as the reload after it
        // shows.
        ScryerJNI.cancelLocalNotification(2);
        assertEquals(2, alarms(activity).size());
        LocalNotificationService.load(activity);
        assertEquals(2, LocalNotificationService.activeRequests.size());
        // The intent the first remaining alarm would deliver; passing it straight to onReceive
        // acts as the alarm firing.
        Intent fired = shadowOf(alarms(activity).get(0).operation).getSavedIntent();
        new LocalNotificationService().onReceive(activity, fired);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the app is active, the firing posts nothing.
        assertEquals(0, shadowOf(manager).size());
        Platform.isActive = false;
        new LocalNotificationService().onReceive(activity, fired);
        // Once the app is inactive, the same firing posts under id 1 with title Scryer, text once
        // and number 3, the third argument of the send.
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("Scryer once 3", shadowOf(posted).getContentTitle() + " " + shadowOf(posted).getContentText() + " "
                + posted.number);
        assertEquals(DaSanguoActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        ScryerJNI.cancelAllLocalNotifications();
        assertEquals(0, alarms(activity).size());
        LocalNotificationService.load(activity);
        assertEquals(0, LocalNotificationService.activeRequests.size());
    }

    @Test
    public void bootAndPowerReArmKeptRequestsOnlyWhileTheAppIsInactive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_POWER_CONNECTED }) {
            long now = System.currentTimeMillis();
            context.getFilesDir().mkdirs();
            // The record layout read back by the service: a count, then for each request an int
            // id, a UTF message, an int number, the wall-clock time it is due in ms, and its
            // interval, where -1 means none.
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(context.getFilesDir(),
                    "notification.dat")))) {
                out.writeInt(3);
                // Id 1 was due a second ago and does not repeat, id 2 is due in a minute, and id 3
                // was due a second ago and repeats daily; only 2 and 3 should be armed.
                Object[][] kept = { { 1, -1000L, -1L }, { 2, 60000L, -1L }, { 3, -1000L, DAY } };
                for (Object[] r : kept) {
                    out.writeInt((Integer) r[0]);
                    out.writeUTF("message");
                    out.writeInt(1);
                    out.writeLong(now + (Long) r[1]);
                    out.writeLong((Long) r[2]);
                }
            }
            Platform.isActive = true;
            context.sendBroadcast(new Intent(action));
            // Runs the main looper so the broadcast reaches the receiver before the alarms are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            // While the app is active, neither broadcast arms anything.
            assertEquals(0, alarms(context).size());
            Platform.isActive = false;
            context.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            List<ScheduledAlarm> armed = alarms(context);
            assertEquals(action, 2, armed.size());
            for (ScheduledAlarm alarm : armed) {
                boolean daily = shadowOf(alarm.operation).getRequestCode() == 3;
                assertEquals(daily ? DAY : 0, alarm.interval);
                long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
                // The daily request, a second overdue, moves on one day, so its delay is DAY -
                // 1000; the one-shot keeps its 60,000 ms, and its stored interval of -1 is armed
                // as 0.
                assertTrue(delay + " ms", Math.abs(delay - (daily ? DAY - 1000 : 60000)) < 1000);
            }
            // Clears the alarms so the next action starts from none.
            LocalNotificationService.cancelAllNotifications(context);
        }
    }
}
