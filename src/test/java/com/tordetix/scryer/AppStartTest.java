/*
 * Checks the start-up order of DaSanguoActivity: before TestApp.started, the configuration, crash
 * handler and partner SDK are set up and a LogoView is on top while the engine is not ready.
 * Afterwards the engine has been initialised and has loaded the app, and the canvas view has
 * replaced the logo as the only child of the main layout. TestApp.reset runs first because the
 * activity is built here directly rather than through TestApp.start.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import cn.uc.gamesdk.UCGameSDK;

import com.tordetix.dsg.DaSanguoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsThePartnerSdkThenTheEngineThenReplacesTheLogoWithTheCanvas() throws Exception {
        TestApp.reset();
        ActivityController<DaSanguoActivity> controller = Robolectric.buildActivity(DaSanguoActivity.class).setup();
        assertEquals(TestApp.server() + "track", ScryerConfig.userTrackURL);
        // The default uncaught exception handler is a class nested in Platform.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(Platform.class.getName()));
        assertEquals(552194, UCGameSDK.defaultSDK().gameParams.gameId);
        assertFalse(Platform.showingPartnerLogo);
        assertTrue(ScryerWindowManager.getTop() instanceof LogoView);
        assertFalse(ScryerJNI.ready);
        TestApp.started(controller);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertSame(ScryerWindowManager.mainLayout, content.getChildAt(0));
        // The init arguments carry the display size, the APK and cache paths and the device
        // details, in exactly this order and separated by single spaces.
        assertEquals("0 " + Platform.displayWidth + " " + Platform.displayHeight + " " + Platform.getApkPath() + " "
                + ScryerConfig.cachePath + " Android null 1.0.0 " + Platform.getPhoneModel() + " CCCCCPIP PiP "
                + Platform.getDeviceID() + " " + Platform.getMacAddress() + " " + Platform.getPhoneNumber(),
                TestApp.engine("init"));
        assertEquals("35", TestApp.engine("Android::SDKVersion"));
        assertEquals(ScryerConfig.userTrackURL, TestApp.engine("userTrackURL"));
        assertEquals("test", TestApp.engine("startedBy"));
        assertEquals("", TestApp.engine("loadApp"));
        assertTrue(ScryerJNI.ready);
        assertSame(ScryerApplication.instance.canvas.getView(), ScryerWindowManager.getTop());
        // Only the canvas remains: the logo view is removed and LogoView.instance cleared.
        assertEquals(1, ScryerWindowManager.mainLayout.getChildCount());
        assertNull(LogoView.instance);
        // XgDevToken is recorded asynchronously, so the test polls until it appears; its value is
        // 40 lowercase hex digits.
        TestApp.idleUntil(() -> TestApp.engine("XgDevToken") != null);
        assertTrue(TestApp.engine("XgDevToken").matches("[0-9a-f]{40}"));
    }
}
