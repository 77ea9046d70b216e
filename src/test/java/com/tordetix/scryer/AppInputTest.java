/*
 * Feeds key and touch events into DaSanguoActivity, ScryerApplication and the canvas view, then
 * reads back what reached the engine through TestApp.engine. Back is handled in layers: an open
 * inner browser is closed first, then the partner SDK decides whether to exit, and with no partner
 * listener a confirmation dialog built from engine system properties appears. Touches are
 * forwarded only after onSurfaceCreated has run.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.uc.gamesdk.UCGameSDK;

import com.tordetix.dsg.DaSanguoActivity;
import com.tordetix.scryer.partner.PartnerInterface;

import gldriver.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppInputTest {
    /**
     * Sends a down event for the key to the activity and returns whether it was consumed.
     */
    static boolean down(DaSanguoActivity activity, int key) {
        return activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void keysReachTheEngineAndBackGoesToTheBrowserThenThePartner() throws Exception {
        DaSanguoActivity activity = TestApp.start().get();
        assertTrue(down(activity, KeyEvent.KEYCODE_A));
        // The engine gets the recorded event value followed by the Android key code, 29 for
        // KEYCODE_A; key up records 20006 where key down recorded 20005.
        assertEquals("20005 29", TestApp.engine("sendEvent"));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertEquals("20006 29", TestApp.engine("sendEvent"));
        assertTrue(down(activity, KeyEvent.KEYCODE_MENU));
        // Volume keys are not consumed, even with a null event, so the system still handles them.
        assertFalse(ScryerApplication.instance.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(ScryerApplication.instance.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        ScryerJNI.openInnerBrowser("http://127.0.0.1:9/", 0, 0, 100, 100, 0, false);
        // With the inner browser open, the first Back closes it and clears
        // InnerBrowserImpl.instance instead of exiting.
        assertTrue(down(activity, KeyEvent.KEYCODE_BACK));
        assertNull(InnerBrowserImpl.instance);
        // The next Back goes to the partner SDK; with its default answer the activity stays open
        // after the looper runs.
        assertTrue(down(activity, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // Once the SDK's exit answer is -702, Back finishes the activity, possibly later on the
        // looper, so the test polls with idleUntil.
        UCGameSDK.defaultSDK().setExitAnswer(-702);
        assertTrue(down(activity, KeyEvent.KEYCODE_BACK));
        TestApp.idleUntil(activity::isFinishing);
    }

    @Test
    public void withoutAPartnerBackAsksToConfirmInTheEnginesWords() throws Exception {
        DaSanguoActivity activity = TestApp.start().get();
        // Removing the partner listener makes Back fall through to the built-in exit dialog.
        ScryerApplication.instance.removeListener(PartnerInterface.instance);
        ScryerJNI.setSystemProperty("Platform::ExitText", "Leave?");
        ScryerJNI.setSystemProperty("Platform::CancelText", "Stay");
        assertTrue(down(activity, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title and negative button text come from the two system properties, while the
        // positive label is fixed.
        assertEquals("Leave?", shadowOf(dialog).getTitle());
        assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        down(activity, KeyEvent.KEYCODE_BACK);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchesReachTheEngineOnlyOnceTheWindowIsReady() throws Exception {
        TestApp.start();
        ScryerCanvas canvas = ScryerApplication.instance.canvas;
        View view = canvas.getView();
        // Presets the recorded value to "-" so an unchanged "-" shows that a touch before the
        // surface exists never reached the engine.
        ScryerJNI.setSystemProperty("onMultiTouchEvent", "-");
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals("-", TestApp.engine("onMultiTouchEvent"));
        canvas.onSurfaceCreated(new RecordingGL().gl, null);
        assertEquals("", TestApp.engine("initWindow"));
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL };
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10, 20.5f, 0));
            // A single touch is reported as pointer ids, x values, y values and an action index:
            // down, up, move and cancel map to 0, 1, 2 and 3.
            assertEquals("[0] [10] [20.5] " + i, TestApp.engine("onMultiTouchEvent"));
        }
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[0].id = 0;
        ids[1].id = 5;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[1].x = 30;
        at[1].y = 40;
        // Pointer index 1 sits in the bits above ACTION_POINTER_INDEX_SHIFT (8); only that
        // pointer, id 5 at (30, 40), is sent, with the down action 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals("[5] [30] [40] 0", TestApp.engine("onMultiTouchEvent"));
        // A move carries every pointer: ids 0 and 5, the first still at the default (0, 0).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals("[0,5] [0,30] [0,40] 2", TestApp.engine("onMultiTouchEvent"));
    }
}
