/*
 * Per-piece anchor, scale, rotation and color, filled by PieceTransformExtension.
 */
package com.tordetix.scryer.animate;

public class PieceTransform {
	public int anchorx;
	public int anchory;
	public int scalex;
	public int scaley;
	public int rotate;
	public int color;
}
