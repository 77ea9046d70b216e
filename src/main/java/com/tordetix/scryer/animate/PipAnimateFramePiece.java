/*
 * Holds one frame piece's image reference, offset and transform values, as filled by selectPiece.
 */
package com.tordetix.scryer.animate;

public class PipAnimateFramePiece {
	public int imageID;
	public int iframe;
	public int dx;
	public int dy;
	public int transition;
	public int anchorx;
	public int anchory;
	public int scalex;
	public int scaley;
	public int rotate;
	public int color;
	public boolean transform;
}
