package com.tordetix.scryer.animate;

/**
 * Per-frame transform, stored by AnimateFrameTransformExtension at animatePos[animation] plus
 * frame index.
 */
public class AnimateFrameTransform {
	/** 可用变换 */
	public boolean transform;
	/** 速度调整 */
	public int speedFactor;
	/** 延时 */
	public int delay;
	/** 旋转角度 */
	public int rotate;
	/** 缩放x */
	public int scalex;
	/** 缩放y */
	public int scaley;
	/** 颜色 */
	public int color;
}
