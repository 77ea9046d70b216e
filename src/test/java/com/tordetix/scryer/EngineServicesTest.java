/*
 * Calls ScryerJNI services the way the engine would and checks their Android side effects with
 * Robolectric shadows: toasts and dialogs whose answers wake the VM, the external and inner
 * browsers, SMS sending with its status broadcasts, accelerometer input and saving images to the
 * media store. Answers and events come back through TestApp.engine, so each check either presets a
 * marker or reads the latest recorded call after the main looper has run.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.Toast;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
    /**
     * Runs pending main-looper work, where dialogs, toasts and broadcast receivers execute.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a dialog posted to the main thread has actually been shown.
     */
    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presets wakeupVM to "-", then clicks the given button, or cancels the dialog when button is
     * 0, and returns what the engine recorded; "-" means no wake-up happened.
     */
    static String click(AlertDialog dialog, int button) {
        ScryerJNI.setSystemProperty("wakeupVM", "-");
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        idle();
        return TestApp.engine("wakeupVM");
    }

    @Test
    public void messagesAndConfirmationsWakeTheVmWithTheAnswer() throws Exception {
        TestApp.start();
        // A duration of 3000 ms gives LENGTH_SHORT, while 3001 and -1 give LENGTH_LONG.
        int[][] toasts = { { 3000, Toast.LENGTH_SHORT }, { 3001, Toast.LENGTH_LONG }, { -1, Toast.LENGTH_LONG } };
        for (int[] t : toasts) {
            ScryerJNI.showMessage(5, "title", "toast" + t[0], t[0], false);
            idle();
            assertEquals("toast" + t[0], ShadowToast.getTextOfLatestToast());
            assertEquals(t[1], ShadowToast.getLatestToast().getDuration());
        }
        ScryerJNI.showMessage(5, "title", "modal", -1, true);
        // A modal message wakes the VM with its id followed by 1 when confirmed and 0 when
        // cancelled.
        assertEquals("5 1", click(dialog(), DialogInterface.BUTTON_POSITIVE));
        ScryerJNI.showMessage(5, "title", "modal", -1, true);
        assertEquals("5 0", click(dialog(), 0));
        ScryerJNI.showMessage(0, "title", "modal", -1, true);
        // With id 0 no wake-up is sent.
        assertEquals("-", click(dialog(), DialogInterface.BUTTON_POSITIVE));
        String[][] options = { { "a" }, { "a", "b" }, { "a", "b", "c" } };
        // The button that holds the last option: positive with one option, negative with two or
        // three.
        int[] last = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEGATIVE };
        for (int i = 0; i < 3; i++) {
            ScryerJNI.showConfirm(6, "t", "m", options[i], 1);
            AlertDialog confirm = dialog();
            assertEquals(options[i][i], confirm.getButton(last[i]).getText());
            // Clicking the button for option i answers i, so with options a, b, c the negative
            // button returns 2.
            assertEquals("6 " + i, click(confirm, last[i]));
        }
        ScryerJNI.showConfirm(6, "t", "m", options[2], 2);
        // With three options the neutral button holds the middle one, index 1.
        assertEquals("6 1", click(dialog(), DialogInterface.BUTTON_NEUTRAL));
        ScryerJNI.showConfirm(6, "t", "m", options[2], 2);
        // Cancelling answers with the last argument, here 2.
        assertEquals("6 2", click(dialog(), 0));
    }

    @Test
    public void browsersOpenNavigateAndClose() throws Exception {
        Activity activity = TestApp.start().get();
        ScryerJNI.openBrowser("http://127.0.0.1/page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        // openBrowser hands the URL to another app through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/page", view.getAction() + " " + view.getData());
        ScryerJNI.openInnerBrowser("http://127.0.0.1/a", 10, 20, 300, 200, 0xff112233, true);
        int count = ScryerWindowManager.mainLayout.getChildCount();
        // The inner browser stacks three children on the main layout: the web view layer, then a
        // loading view, then the close-button layer.
        AbsoluteLayout webLayer = (AbsoluteLayout) ScryerWindowManager.mainLayout.getChildAt(count - 3);
        WebView web = (WebView) webLayer.getChildAt(0);
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
        // The web view is placed at the given x, y, width and height and takes the given ARGB
        // background colour.
        assertEquals("10 20 300 200", at.x + " " + at.y + " " + at.width + " " + at.height);
        assertEquals(0xff112233, shadowOf(web).getBackgroundColor());
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
        ScryerJNI.setInnerBrowserURL("https://127.0.0.1/b");
        assertEquals("https://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());
        View loading = ScryerWindowManager.mainLayout.getChildAt(count - 2);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://127.0.0.1/b");
        // A finished page hides the loading view.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // A javascript: URL is loaded in the same web view and makes the loading view visible
        // again.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "javascript:go()"));
        assertEquals("javascript:go()", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "game://shop");
        assertEquals("20001 game://shop", TestApp.engine("sendEvent"));
        shadowOf(web).setCanGoBack(true);
        InnerBrowserImpl.instance.onBack();
        // Back goes through the web view's history when it can go back.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        Button close = (Button) ((AbsoluteLayout) ScryerWindowManager.mainLayout.getChildAt(count - 1)).getChildAt(0);
        close.performClick();
        assertNull(InnerBrowserImpl.instance);
        // Closing removes all three layers and clears InnerBrowserImpl.instance.
        assertEquals(count - 3, ScryerWindowManager.mainLayout.getChildCount());
        ScryerJNI.openInnerBrowser("http://127.0.0.1/a", 0, 0, 30, 20, 0, false);
        // With the last argument false only two layers are added; closeInnerBrowser removes them
        // again.
        assertEquals(count - 1, ScryerWindowManager.mainLayout.getChildCount());
        ScryerJNI.closeInnerBrowser();
        assertNull(InnerBrowserImpl.instance);
        assertEquals(count - 3, ScryerWindowManager.mainLayout.getChildCount());
    }

    @Test
    public void smsIsSentInPartsAndItsReportsReachTheEngine() throws Exception {
        Activity activity = TestApp.start().get();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int[] states = { TelephonyManager.SIM_STATE_READY, TelephonyManager.SIM_STATE_PIN_REQUIRED,
                TelephonyManager.SIM_STATE_PUK_REQUIRED, TelephonyManager.SIM_STATE_NETWORK_LOCKED,
                TelephonyManager.SIM_STATE_ABSENT, TelephonyManager.SIM_STATE_UNKNOWN };
        for (int i = 0; i < states.length; i++) {
            shadowOf(phone).setSimState(states[i]);
            // SIM states READY, PIN_REQUIRED, PUK_REQUIRED and NETWORK_LOCKED allow sending;
            // ABSENT and UNKNOWN do not.
            assertEquals("state " + states[i], i < 4, ScryerJNI.canSendSMS());
        }
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        // Emptying the requested permissions makes canSendSMS false even with a ready SIM.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        assertFalse(ScryerJNI.canSendSMS());
        // The device's SMS service, which Robolectric lacks: GSM messages on subscription 1.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false : new Binder()));
        // 200 characters do not fit one GSM 7-bit message, so they go out in parts of at most 153;
        // the last part sent is the remaining 47.
        String text = new String(new char[200]).replace('\0', 'x');
        ScryerJNI.sendSMS("10086", text);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10086", sent.getDestinationAddress());
        assertEquals(text.substring(153), sent.getText());
        // The sent PendingIntent's saved intent is replayed as an ordered broadcast carrying a
        // chosen result code.
        Intent report = shadowOf(sent.getSentIntent()).getSavedIntent();
        activity.sendOrderedBroadcast(report, null, null, null, Activity.RESULT_OK, null, null);
        idle();
        // RESULT_OK records 20002, an error code records 20003 and the delivery report records
        // 20004, each with a null argument.
        assertEquals("20002 null", TestApp.engine("sendEvent"));
        activity.sendOrderedBroadcast(report, null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        idle();
        assertEquals("20003 null", TestApp.engine("sendEvent"));
        activity.sendBroadcast(shadowOf(sent.getDeliveryIntent()).getSavedIntent());
        idle();
        assertEquals("20004 null", TestApp.engine("sendEvent"));
    }

    @Test
    public void sensorValuesReachTheEngineAndImagesAreSavedToTheAlbum() throws Exception {
        Activity activity = TestApp.start().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ScryerJNI.enableSensor();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[] { 1, -2.5f, 9.75f }).setTimestamp(123456789L).build());
        // The engine gets the three axis values and then the event timestamp in nanoseconds.
        assertEquals("1 -2.5 9.75 123456789", TestApp.engine("inputSensorValue"));
        File image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(ScryerJNI.saveImageToAlbum(image.getPath()));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().toString().startsWith("content://media/"));
        // The next insert should receive the following row id; making its output stream throw
        // SecurityException turns the save into false.
        Uri next = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(scan.getData()) + 1);
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(next, () -> {
            throw new SecurityException("storage denied");
        });
        assertFalse(ScryerJNI.saveImageToAlbum(image.getPath()));
        File text = new File(activity.getFilesDir(), "note.txt");
        Utils.saveFileData(text, "no image".getBytes());
        // Once invalid image data is rejected, a text file cannot be decoded and the save returns
        // false.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertFalse(ScryerJNI.saveImageToAlbum(text.getPath()));
    }
}
