package com.tordetix.scryer.animate;

import com.tordetix.scryer.opengl.GLBitmap;
import com.tordetix.scryer.opengl.GLGraphics;
import com.tordetix.scryer.opengl.GLTextureManager;
import com.tordetix.scryer.opengl.GLTextureWrapper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frames cut from bitmap blocks. Data layout (big-endian, as DataInputStream reads):
 * int blockCount, then each block as GLBitmap.load reads it; int frameCount, then per frame
 * short block, short x, short y, short width, short height (the frame's rectangle in its block).
 */
public class PipImage {
	protected GLBitmap[] blocks;
	protected short[] frames;
	protected GLTextureWrapper texture;

	public PipImage(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		blocks = new GLBitmap[dis.readInt()];
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = GLBitmap.load(dis);
		}
		frames = new short[dis.readInt() * 5];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = dis.readShort();
		}
	}

	public int getFrameCount() {
		return frames.length / 5;
	}

	public int getBlockCount() {
		return blocks.length;
	}

	public int getWidth(int frame) {
		return frames[frame * 5 + 3];
	}

	public int getHeight(int frame) {
		return frames[frame * 5 + 4];
	}

	/**
	 * As ImageSet draws a tile: -1 for w or h is the frame's own size, and the anchor places the
	 * drawn size, which trans 4 and above turn.
	 */
	public void draw(GLGraphics g, int fid, int x, int y, int w, int h, int trans, int anchor) {
		if (w == -1) w = getWidth(fid);
		if (h == -1) h = getHeight(fid);
		int sw = trans < 4 ? w : h;
		int sh = trans < 4 ? h : w;
		if ((anchor & GLGraphics.HCENTER) > 0) {
			x -= sw / 2;
		} else if ((anchor & GLGraphics.RIGHT) > 0) {
			x -= sw;
		}
		if ((anchor & GLGraphics.VCENTER) > 0) {
			y -= sh / 2;
		} else if ((anchor & GLGraphics.BOTTOM) > 0) {
			y -= sh;
		}
		g.drawTexture(texture, fid, trans, x, y, w, h);
	}

	/**
	 * Registers the blocks as one texture, once, with one area per frame in frame order.
	 */
	public void bindTexture(String pool, String fileName) {
		if (texture == null) {
			int[][] imagePos = new int[blocks.length][];
			GLTextureWrapper wrapper = new GLTextureWrapper(
					GLTextureManager.registerDynamicImage(pool, fileName, blocks, imagePos), getFrameCount());
			for (int i = 0; i < frames.length; i += 5) {
				int[] pos = imagePos[frames[i]];
				wrapper.defineArea(pos[0] + frames[i + 1], pos[1] + frames[i + 2], frames[i + 3], frames[i + 4]);
			}
			texture = wrapper;
		}
	}

	public GLTextureWrapper getTexture() {
		return texture;
	}
}
