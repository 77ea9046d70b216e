package com.tordetix.scryer;

import android.view.MotionEvent;

import com.tordetix.scryer.opengl.GLCanvas;
import com.tordetix.scryer.opengl.GLGraphics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ScryerCanvas extends GLCanvas {

	/** 最佳循环间隔 */
	protected int bestCycleInterval = 30;

	/** 最大循环间隔 */
	protected int maxCycleInterval = 1000 / 25;

	/** 当前循环间隔 */
	protected int cycleInterval = bestCycleInterval;

	/** 上次循环开始时间 */
	protected long lastCycleStart = System.currentTimeMillis();

	protected boolean windowReady = false;

	/** 空构造函数 */
	public ScryerCanvas() {
	}

	/**
	 * 默认实现不绘制任何内容.
	 * 
	 * @param g 屏幕绘图建立器.
	 */
	public void paint(GLGraphics g) {
	}

	/**
	 * 通知指针按下. <br>
	 * 
	 * @param x 各指针水平坐标.
	 * @param y 各指针垂直坐标.
	 */
	protected void pointerPressed(int[] id, float x[], float y[]) {
		// Touches are dropped until onSurfaceCreated has called initWindow. The last argument is
		// the MotionEvent action: down, up, move or cancel.
		if (windowReady)
			ScryerJNI.onMultiTouchEvent(id, x, y, MotionEvent.ACTION_DOWN);
	}

	/**
	 * 通知指针放开. <br>
	 * 
	 * @param x 各指针水平坐标.
	 * @param y 各指针垂直坐标.
	 */
	protected void pointerReleased(int[] id, float x[], float y[]) {
		if (windowReady)
			ScryerJNI.onMultiTouchEvent(id, x, y, MotionEvent.ACTION_UP);
	}

	/**
	 * 通知指针拖动. <br>
	 * 
	 * @param x 各指针水平坐标.
	 * @param y 各指针垂直坐标.
	 */
	protected void pointerDragged(int[] id, float x[], float y[]) {
		if (windowReady)
			ScryerJNI.onMultiTouchEvent(id, x, y, MotionEvent.ACTION_MOVE);
	}

	/**
	 * 通知指针取消. <br>
	 * 
	 * @param x 各指针水平坐标.
	 * @param y 各指针垂直坐标.
	 */
	protected void handleActionCancel(int[] id, float x[], float y[]) {
		if (windowReady)
			ScryerJNI.onMultiTouchEvent(id, x, y, MotionEvent.ACTION_CANCEL);
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ScryerJNI.initWindow();
		windowReady = true;
	}

	public void onDrawFrame(GL10 gl) {
		glPaintBegin = true;
		long now = System.currentTimeMillis();
		// 获得实际循环间隔时间
		long elapsed = now - lastCycleStart;
		// 矫正难以相信的 elapsed
		if (elapsed < 0) {
			elapsed = cycleInterval;
			now = System.currentTimeMillis() - elapsed;
		}
		// 矫正 cycleInterval
		if (cycleInterval > elapsed * 5 / 4 && cycleInterval > bestCycleInterval) {
			cycleInterval--;
		} else if (cycleInterval < elapsed && cycleInterval < maxCycleInterval) {
			cycleInterval++;
		}
		long sleep = cycleInterval > elapsed ? cycleInterval - elapsed : 0;
		// 矫正一次醒来
		while (sleep > 0) {
			try {
				Thread.sleep(sleep);
			} catch (Exception e) {
			}
			elapsed = System.currentTimeMillis() - lastCycleStart;
			sleep = cycleInterval > elapsed ? cycleInterval - elapsed : 0;
		}
		// The start time is taken before sleeping, so the next elapsed includes this frame's sleep
		// and update.
		lastCycleStart = now;
		ScryerJNI.update();
		glPaintOver = true;
		try {
			synchronized (this) {
				notify();
			}
		} catch (Exception e) {
		}
	}
}
