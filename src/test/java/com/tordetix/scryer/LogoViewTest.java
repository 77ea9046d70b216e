/*
 * Draws one frame of a LogoView for a 480×320 screen through a recording GL and checks the
 * vertices of the logo quad.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import gldriver.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoViewTest {
    @Test
    public void drawsThePackagedLogoAtTheScreenCentre() {
        ScryerConfig.cachePath = null;
        Platform.setScreenSize(480, 320);
        LogoView logo = new LogoView(Robolectric.setupActivity(Activity.class), "piplogo_512.ctn", 0);
        logo.active = false;
        logo.tick = 0;
        RecordingGL r = new RecordingGL();
        logo.onSurfaceChanged(r.gl, 480, 320);
        logo.onDrawFrame(r.gl);
        // The 64-unit quad spans x 208 to 272 around 240, half of 480, and y -128 to -192 around
        // -160, the negated half of 320.
        assertEquals("vertices [208,-128,208,-192,272,-128,208,-192,272,-128,272,-192]", r.find("vertices").get(0));
    }
}
