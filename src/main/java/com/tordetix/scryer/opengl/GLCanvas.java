/*
 * Base class for a GL-drawn screen that also receives the view's touch and key events. Subclasses
 * implement paint, and repaint records it into one static GLGraphics under the GLCanvas.class
 * lock. onDrawFrame, running on the render thread, takes the same lock to replay those commands
 * and then destroy them. serviceRepaints requests a render and blocks the caller until onDrawFrame
 * signals through glPaintBegin, glPaintOver and notify. initView must run first, because repaint,
 * serviceRepaints, onResume and onPause use canvasView.
 */
package com.tordetix.scryer.opengl;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.tordetix.scryer.Platform;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLCanvas implements View.OnKeyListener, View.OnTouchListener, android.opengl.GLSurfaceView.Renderer, GLSurfaceView.Renderer {
	/**
	 * Chooses between the platform android.opengl.GLSurfaceView and this package's GLSurfaceView.
	 * initView, serviceRepaints and onSurfaceCreated all branch on it, so it must be set before
	 * initView.
	 */
	public static boolean useSystemGLSurfaceView = false;
	public static int GL_VERSION = 2;
	protected static GLGraphics graphics;
	/**
	 * Handshake flags: serviceRepaints clears both, and onDrawFrame sets glPaintBegin when it
	 * starts and glPaintOver when it finishes.
	 */
	public boolean glPaintBegin;
	public boolean glPaintOver;
	protected SurfaceView canvasView;
	
	private boolean firstSurfaceCreated = false;
	protected GLCanvas(){
	}

	protected abstract void paint(GLGraphics g);

	/**
	 * Records the frame on the caller's thread into the shared GLGraphics. It is drawn later by
	 * onDrawFrame on the GL thread, which waits while a frame is being recorded.
	 */
	public void repaint() {
		if (canvasView.isShown() && Platform.isActive) {
			synchronized (GLCanvas.class) {
				if (graphics == null) {
					graphics = new GLGraphics();
				}else{
					graphics.clear();
				}
				
				paint(graphics);
			}
		}
	}
	
	public final void serviceRepaints() 
	{
		// Cleared before requesting the render so that flags left from the previous frame cannot
		// end the wait at once.
		glPaintOver = false;
		glPaintBegin = false;	
		if(useSystemGLSurfaceView){
			((android.opengl.GLSurfaceView)canvasView).requestRender();
		}else{
			((GLSurfaceView)canvasView).requestRender();
		}

		// Waits in 30 ms slices and is woken early by notify in onDrawFrame. If no frame has begun
		// after ten slices (about 300 ms), it gives up. Once glPaintBegin is set, it waits with no
		// limit until the frame ends or the view or platform goes inactive.
		int loop = 0;
		while (!glPaintOver && canvasView.isShown() && Platform.isActive) {
			try {
				synchronized (this) {
					wait(30);
				}
			} catch (Exception e) {
			}
			loop++;
			if (loop == 10) {
				if(!glPaintBegin){
					break;
				}
			}
		}
	}

	protected void keyPressed(int keyCode){
	}
	protected void keyReleased(int keyCode){
	}
	protected void keyRepeated(int keyCode){
	}

	public View getView() {
		return this.canvasView;
	}

	public void initView() {
		if (canvasView == null) {
			// The chooser arguments request 5-6-5 color, no alpha, a 16-bit depth buffer and an
			// 8-bit stencil buffer. Continuous mode makes the render thread call onDrawFrame
			// repeatedly, not only after requestRender.
			if(useSystemGLSurfaceView){
				 this.canvasView = new android.opengl.GLSurfaceView(Platform.mainActivity);
				((android.opengl.GLSurfaceView)canvasView).setEGLContextClientVersion(GL_VERSION);
				((android.opengl.GLSurfaceView)canvasView).setEGLConfigChooser(5, 6, 5, 0, 16, 8);
				((android.opengl.GLSurfaceView)canvasView).setRenderer(this);
				((android.opengl.GLSurfaceView)canvasView).setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}else{
				this.canvasView = new GLSurfaceView(Platform.mainActivity);
				((GLSurfaceView)canvasView).setEGLContextClientVersion(GL_VERSION);
				((GLSurfaceView)canvasView).setEGLConfigChooser(5, 6, 5, 0, 16, 8);
				((GLSurfaceView)canvasView).setRenderer(this);
				((GLSurfaceView)canvasView).setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
			canvasView.setFocusable(true);
			canvasView.setFocusableInTouchMode(true);
			canvasView.setOnKeyListener(this);
			canvasView.setOnTouchListener(this);
		}
		this.canvasView.requestFocus();
   	}

	@Override
    public  boolean onKey(View v, int keyCode, KeyEvent event){
		// Returning false leaves key events unconsumed; nothing here calls keyPressed, keyReleased
		// or keyRepeated.
		return false;
	}
	
	protected void pointerPressed(int[] id, float[] x, float[] y){
	}
	
	protected void pointerReleased(int[] id, float[] x, float[] y){
	}
	
	protected void pointerDragged(int[] id, float[] x, float[] y){
	}

	protected void handleActionCancel(int[] id, float[] x, float[] y){
	}
	
    @Override
    public boolean onTouch(View v, MotionEvent me) {
		// determine pointer downs and ups
		// group event kinds together
	    int pc = me.getPointerCount();
	    int[] id = new int[pc];
	    float[] x = new float[pc];
	    float[] y = new float[pc];
	    // Bits 8 to 15 of the action hold the index of the pointer that went down or up. For
	    // example, 0x0105 (pointer down, index 1) masks to 0x0100 and shifts to 1, while a plain
	    // ACTION_DOWN gives 0.
	    int actionIndex = me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK;
	    if (actionIndex > 0) {
	      actionIndex = actionIndex >> 8;
	    }
	    for (int t = 0; t < pc; t++) {
		      id[t] = me.getPointerId(t);
		      x[t] = me.getX(t);
		      y[t] = me.getY(t);
	    }
	    
	    // Down, up and cancel pass one-element arrays for the acting pointer only; move passes
	    // every pointer, since any of them may have moved.
	    switch (me.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerPressed(new int[] { id[actionIndex] },new float[] { x[actionIndex] },new float[] { y[actionIndex] });
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				pointerReleased(new int[] { id[actionIndex] },new float[] { x[actionIndex] },new float[] { y[actionIndex] });
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(id, x, y);
			    break;
			case MotionEvent.ACTION_CANCEL:
		    	handleActionCancel(new int[] { id[actionIndex] },new float[] { x[actionIndex] },new float[] { y[actionIndex] });
		    	break;
	    }
    	// Consuming every event keeps the view receiving the rest of the gesture.
    	return true;
    }

	@Override
	public void onDrawFrame(GL10 gl) {
		// Set before any work so that a waiting serviceRepaints sees the frame has started and
		// drops its timeout.
		glPaintBegin = true;
		try {
			GLTextureManager.update(gl);
			synchronized (GLCanvas.class) {
				if (graphics != null) {
					gl.glClearColor(0, 0, 0, 1);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
					
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);  
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);  
					graphics.apply(gl);
					graphics.destroy();
					gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);  
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);  
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		glPaintOver = true;
		try {
			synchronized (this) {
				notify();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLGraphics.screenWidth = width;
		GLGraphics.screenHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Sets a pixel-sized orthographic projection: x runs from 0 to width, and y runs from
		// -height at the bottom to 0 at the top. For example, an 800-pixel-high surface maps y
		// from -800 to 0, with depth spanning z from -1024 to 1024.
		gl.glOrthof(0, width, -height, 0, 1024, -1024);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLGraphics.screenWidth = this.canvasView.getWidth();
		GLGraphics.screenHeight = this.canvasView.getHeight();
		gl.glViewport(0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, GLGraphics.screenWidth, -GLGraphics.screenHeight, 0, 1024, -1024);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		gl.glClearColor(0, 0, 0, 0.5f);

		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);

		// Really Nice Perspective Calculations
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

		// The platform view reports a new context to GLTextureManager. The package view, on any
		// surface after the first, clears texture state and restarts the platform.
		if(useSystemGLSurfaceView){
			GLTextureManager.onContextChanged(gl);
		}else{
			if(firstSurfaceCreated){
				GLTextureManager.clear();
				Platform.restart();
			}
		}
		firstSurfaceCreated = true;
	}

    
    public void onResume(){
    	if(this.canvasView != null){
	    	if(this.canvasView instanceof android.opengl.GLSurfaceView){
	    		((android.opengl.GLSurfaceView)this.canvasView).onResume();
	    	}
    	}
    	if(this.canvasView != null){
	    	if(this.canvasView instanceof GLSurfaceView){
	    		((GLSurfaceView)this.canvasView).onResume();
	    	}
    	}
   }

    public void onPause(){
    	if(this.canvasView != null){
	    	if(this.canvasView instanceof android.opengl.GLSurfaceView){
	    		((android.opengl.GLSurfaceView)this.canvasView).onPause();
	    	}
    	}
    	if(this.canvasView != null){
	    	if(this.canvasView instanceof GLSurfaceView){
	    		((GLSurfaceView)this.canvasView).onPause();
	    	}
    	}
   }
     

}
