/*
 * Runs DaSanguoActivity through its lifecycle with an ActivityController and checks that each
 * stage reaches the engine and every registered ApplicationListener. Destroying the main activity
 * ends the process with status 0, empties the font texture cache and unregisters the screen-off
 * receiver. A second activity instance only brings the main one forward and finishes, and low
 * memory finishes the activity only when Platform.isActive is false.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;

import com.tordetix.dsg.DaSanguoActivity;
import com.tordetix.scryer.opengl.GLFontTexture;
import com.tordetix.scryer.opengl.GLTextureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    /**
     * Appends each lifecycle callback name to calls so the order can be compared as one string;
     * Back is never consumed.
     */
    static class Recorder implements ApplicationListener {
        String calls = "";

        public void onActivityCreate() {
            calls += "create ";
        }

        public void onActivityResume() {
            calls += "resume ";
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls += "result" + requestCode + " ";
        }

        public void onActivityPause() {
            calls += "pause ";
        }

        public void onActivityStop() {
            calls += "stop ";
        }

        public void onActivityDestroy() {
            calls += "destroy ";
        }

        public boolean onKeyBackDown() {
            return false;
        }

        public void onRestart() {
            calls += "restart ";
        }
    }

    @Test
    public void lifecycleReachesTheEngineAndListenersAndDestroyEndsTheProcess() throws Exception {
        ActivityController<DaSanguoActivity> c = TestApp.start();
        DaSanguoActivity activity = c.get();
        Recorder recorder = new Recorder();
        ScryerApplication.instance.addListener(recorder);
        // Presets pause and resume to "-" so an empty value afterwards shows the engine was
        // called, with no arguments.
        ScryerJNI.setSystemProperty("pause", "-");
        ScryerJNI.setSystemProperty("resume", "-");
        c.pause();
        assertEquals("", TestApp.engine("pause"));
        c.stop().restart().start().resume();
        assertEquals("", TestApp.engine("resume"));
        activity.onActivityResult(7, 0, null);
        // onActivityResult passes its request code, 7, on to the listeners.
        assertEquals("pause stop restart resume result7 ", recorder.calls);
        activity.onLowMemory();
        // While the activity is active, low memory leaves it running.
        assertFalse(activity.isFinishing());
        c.pause();
        // Focus sets Platform.isActive even after a pause; forcing it false makes the next
        // low-memory call finish the activity.
        activity.onWindowFocusChanged(true);
        assertTrue(Platform.isActive);
        Platform.isActive = false;
        activity.onLowMemory();
        assertTrue(activity.isFinishing());
        // Registered before destroy so the later lookup can show the font cache was emptied.
        GLFontTexture font = GLTextureManager.registerFont(Typeface.DEFAULT, 18);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        ScryerJNI.setSystemProperty("destroy", "-");
        try {
            // An exception thrown while the process exit is recorded is ignored; the recorded
            // status is checked instead.
            c.stop().destroy();
        } catch (RuntimeException exit) {
        }
        assertEquals(Integer.valueOf(0), TestApp.exitStatus);
        assertTrue(recorder.calls.endsWith("stop destroy "));
        assertEquals("", TestApp.engine("destroy"));
        assertNotSame(font, GLTextureManager.registerFont(Typeface.DEFAULT, 18));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void aSecondInstanceBringsTheMainActivityForwardAndDoesNothingElse() throws Exception {
        DaSanguoActivity main = TestApp.start().get();
        // A second launch of the same activity class while the main one is still alive.
        ActivityController<DaSanguoActivity> second = Robolectric.buildActivity(DaSanguoActivity.class).setup();
        Intent forward = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(DaSanguoActivity.class.getName(), forward.getComponent().getClassName());
        // The second instance forwards to the existing activity with REORDER_TO_FRONT, finishes
        // itself and leaves Platform.mainActivity unchanged.
        assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(second.get().isFinishing());
        assertSame(main, Platform.mainActivity);
        ScryerJNI.setSystemProperty("pause", "-");
        ScryerJNI.setSystemProperty("sendEvent", "-");
        second.pause();
        second.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Neither the pause nor the key from the second instance reaches the engine, so both
        // markers stay "-".
        assertEquals("-", TestApp.engine("pause"));
        assertEquals("-", TestApp.engine("sendEvent"));
        second.stop().destroy();
        // Destroying the second instance neither exits the process nor finishes the main activity.
        assertNull(TestApp.exitStatus);
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitGameAndRestartFinishTheMainActivity() throws Exception {
        DaSanguoActivity first = TestApp.start().get();
        // exitGame and Platform.restart each finish the activity that is currently main.
        ScryerJNI.exitGame();
        assertTrue(first.isFinishing());
        DaSanguoActivity second = TestApp.start().get();
        Platform.restart();
        assertTrue(second.isFinishing());
    }
}
