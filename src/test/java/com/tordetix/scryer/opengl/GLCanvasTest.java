/*
 * Checks the handoff between the thread that calls repaint and serviceRepaints and the GL thread
 * that calls onDrawFrame, with RecordingGL capturing the GL calls as strings. repaint runs paint
 * on the thread that calls it. serviceRepaints blocks until a frame has drawn the pending paint. A
 * frame that begins while paint is still running waits for it to finish. Both tests set
 * Platform.mainActivity and isActive before building the canvas.
 */
package com.tordetix.scryer.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordetix.scryer.Platform;

import gldriver.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GLCanvasTest {
    @Test
    public void repaintIsDrawnOnTheNextFrameThatServiceRepaintsWaitsFor() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Platform.mainActivity = activity;
        Platform.isActive = true;
        final GLCanvas canvas = new GLCanvas() {
            protected void paint(GLGraphics g) {
                g.fillRect(0, 0, 8, 8);
            }
        };
        canvas.initView();
        assertSame(GLSurfaceView.class, canvas.getView().getClass());
        activity.setContentView(canvas.getView());
        RecordingGL r = new RecordingGL();
        canvas.onSurfaceCreated(r.gl, null);
        canvas.onSurfaceChanged(r.gl, 480, 320);
        assertTrue(r.calls.contains("glViewport(0, 0, 480, 320)"));
        // The projection spans y from -320 to 0, which is why recorded vertices carry negated y
        // values.
        assertTrue(r.calls.contains("glOrthof(0.0, 480.0, -320.0, 0.0, 1024.0, -1024.0)"));
        canvas.repaint();
        // With a repaint pending, serviceRepaints on another thread must still be blocked 100 ms
        // later, until onDrawFrame draws that repaint.
        Thread waiting = new Thread(canvas::serviceRepaints);
        waiting.start();
        Thread.sleep(100);
        assertTrue(waiting.isAlive());
        canvas.onDrawFrame(r.gl);
        waiting.join(1000);
        assertFalse(waiting.isAlive());
        // The 8 by 8 fill becomes two triangles with y negated.
        assertEquals("vertices [0,0,0,-8,8,0,0,-8,8,0,8,-8]", r.find("vertices").get(0));
        long start = System.currentTimeMillis();
        // With nothing pending, serviceRepaints still waits at least 270 ms and returns within 2
        // s.
        canvas.serviceRepaints();
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited + " ms", waited >= 270 && waited < 2000);
    }

    @Test
    public void aFrameDrawnWhileTheAppPaintsWaitsForTheWholePaint() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Platform.mainActivity = activity;
        Platform.isActive = true;
        CountDownLatch painting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        GLCanvas canvas = new GLCanvas() {
            protected void paint(GLGraphics g) {
                g.fillRect(0, 0, 8, 8);
                painting.countDown();
                try {
                    // The 5-second limit keeps paint from holding forever if release is never
                    // counted down.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                g.setColor(0xff0000);
                g.fillRect(0, 0, 4, 4);
            }
        };
        canvas.initView();
        activity.setContentView(canvas.getView());
        RecordingGL r = new RecordingGL();
        // repaint runs paint on this thread, which signals painting after the first fill and then
        // holds until release.
        Thread app = new Thread(canvas::repaint);
        app.start();
        painting.await(5, TimeUnit.SECONDS);
        Thread frame = new Thread(() -> canvas.onDrawFrame(r.gl));
        frame.start();
        // Gives the frame 300 ms to start while paint is held halfway.
        frame.join(300);
        release.countDown();
        app.join(5000);
        frame.join(5000);
        // Two vertex lists, one for each fill, show that the frame drew the whole paint.
        assertEquals(2, r.find("vertices").size());
    }
}
