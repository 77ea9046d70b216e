/*
 * Drives ScryerCanvas.onDrawFrame and ScryerWindowManager directly under Robolectric and checks
 * frame pacing, one update log line per frame, window stacking and display-size tracking.
 * TestApp.start must run first in each test so ScryerApplication.instance and the main layout
 * exist, and the frame test redirects standard output to count the engine updates.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import gldriver.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {
    @Test
    public void framesArePacedBetweenTheBestAndLongestIntervalWithOneUpdateEach() throws Exception {
        TestApp.start();
        ScryerCanvas canvas = ScryerApplication.instance.canvas;
        RecordingGL gl = new RecordingGL();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An autoflushing stream captures every "scryerapp: update" line printed during the
        // frames; the finally block restores System.out so a failed assertion cannot leave it
        // redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            // Twelve frames spaced 60 ms apart are slow enough to push the adaptive interval up to
            // its ceiling.
            for (int i = 0; i < 12; i++) {
                Thread.sleep(60);
                canvas.onDrawFrame(gl.gl);
            }
            assertEquals(canvas.maxCycleInterval, canvas.cycleInterval);
            long start = System.currentTimeMillis();
            // Fifteen frames with no pause between them pull the interval back down, and at least
            // seven of them sleep, hence 7 × bestCycleInterval.
            for (int i = 0; i < 15; i++) {
                canvas.onDrawFrame(gl.gl);
            }
            // A frame's start is taken before its sleep, so every other frame sleeps.
            assertTrue(System.currentTimeMillis() - start >= 7 * canvas.bestCycleInterval);
            // After the fast frames the interval sits below the ceiling but never under
            // bestCycleInterval.
            assertTrue(canvas.cycleInterval < canvas.maxCycleInterval && canvas.cycleInterval >= canvas.bestCycleInterval);
        } finally {
            System.setOut(out);
        }
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences: 12 + 15 frames give 27, one update per frame.
        assertEquals(27, printed.toString().split("scryerapp: update", -1).length - 1);
        assertTrue(canvas.glPaintOver);
    }

    @Test
    public void windowsStackAndTheScreenSizeOnlyGrows() throws Exception {
        TestApp.start();
        FrameLayout layout = ScryerWindowManager.mainLayout;
        assertTrue((layout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue((layout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        ScryerWindowManager.removeAllWindow();
        assertNull(ScryerWindowManager.getTop());
        View a = new View(Platform.mainActivity);
        View b = new View(Platform.mainActivity);
        ScryerWindowManager.addWindow(a);
        ScryerWindowManager.addWindow(b);
        assertSame(b, ScryerWindowManager.getTop());
        ScryerWindowManager.bringToTop(a);
        assertSame(a, ScryerWindowManager.getTop());
        ScryerWindowManager.removeWindow(a);
        assertSame(b, ScryerWindowManager.getTop());
        // A 350×450 layout followed by a system UI visibility change raises the recorded size from
        // 300×400; the later 100×100 layout leaves the width at 350, so the size only grows.
        Platform.setScreenSize(300, 400);
        layout.layout(0, 0, 350, 450);
        layout.dispatchSystemUiVisibilityChanged(0);
        assertEquals(350, Platform.displayWidth);
        assertEquals(450, Platform.displayHeight);
        layout.layout(0, 0, 100, 100);
        layout.dispatchSystemUiVisibilityChanged(0);
        assertEquals(350, Platform.displayWidth);
    }
}
