/*
 * Plays a logo animation on a GL surface. The constructor starts a background thread that raises
 * tick every 20 ms while the view is shown and requests a render each time. onDrawFrame draws
 * frame tick of the first animation centred on the display and holds the last frame once the
 * animation ends. close blocks until tick reaches minTick, then stops the thread and removes the
 * view on the event thread.
 */
package com.tordetix.scryer;

import android.content.Context;

import com.tordetix.scryer.animate.PipAnimateSet;
import com.tordetix.scryer.opengl.GLGraphics;
import com.tordetix.scryer.opengl.GLSurfaceView;
import com.tordetix.scryer.opengl.GLTextureManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class LogoView extends GLSurfaceView implements GLSurfaceView.Renderer,Runnable {

    /**
     * Starts at -5, so the first five ticks, about 100 ms, draw only the clear colour.
     */
    protected volatile int tick=-5;
    protected int minTick=200;
    protected volatile boolean active;
    
    protected PipAnimateSet animate;
    public static LogoView instance;
    public LogoView(Context context,String logoAnimateName,int minTick) {
        super(context);
        instance=this;
        this.minTick=minTick;
        setEGLContextClientVersion(1);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        this.active=true;
        // A failed animation load leaves animate null, and frames then show only the black clear
        // colour.
        try {
            animate=new PipAnimateSet(logoAnimateName);
        } catch (Exception e){
        }
        new Thread(this).start();
    }

    public void close(){
        // tick advances only while the view is shown, so the wait lasts minTick+5 shown ticks.
        // With minTick 200 that is about 4.1 seconds.
        while (tick<minTick){
            try {
                Thread.sleep(20);
            } catch (Exception e){
            }
        }
        // Clearing active ends the ticking thread's loop within one 20 ms sleep.
        active=false;
        Platform.invokeAndWait(new Runnable(){
            public void run() {
                ScryerWindowManager.removeWindow(LogoView.this);
            }
        });
        instance=null;
    }

    public void run() {
        while (active){
            if (isShown()){
                tick++;
                requestRender();
            }
            try {
                Thread.sleep(20);
            } catch (Exception e){
            }
        }
    }

    public void onDrawFrame(GL10 gl) {
        try {
            GLTextureManager.update(gl);
            gl.glClearColor(0f, 0f, 0f, 1.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            GLGraphics graphics=new GLGraphics();
            if (animate!=null){
                // pframe reads the volatile tick once, so the checks and the draw use the same
                // value. Past the animation length it stays on the last frame: with length 50,
                // frame 49 shows from tick 49 on.
                int pframe=tick;
                if (pframe>=0){
                    if (pframe>=animate.getAnimateLength(0)){
                        pframe=animate.getAnimateLength(0)-1;
                    }
                    animate.drawAnimateFrame(graphics, 0,pframe,Platform.displayWidth/2,Platform.displayHeight/2);
                }
            }
            graphics.apply(gl);
            graphics.destroy();
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // GLGraphics reads these shared sizes. The projection maps x 0..width and y -height..0 and
        // is rebuilt for each new size.
        GLGraphics.screenWidth=width;
        GLGraphics.screenHeight=height;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, width, -height,0, 1024,-1024);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLGraphics.screenWidth=getWidth();
        GLGraphics.screenHeight=getHeight();
        gl.glViewport(0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0, GLGraphics.screenWidth, -GLGraphics.screenHeight,0, 1024,-1024);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
    }

}
