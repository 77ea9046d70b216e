package com.tordetix.scryer.opengl;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL texture made of one or more bitmaps, each uploaded at its own position on the first bind.
 */
public class GLTexture {
	protected int width;
	protected int height;
	protected int textureID;
	protected boolean loaded;
	protected GLBitmap[] bitmaps;
	protected int[][] positions;

	protected GLTexture() {
	}

	/**
	 * positions[i] is the {x, y} of bitmaps[i] in the width by height texture.
	 */
	public GLTexture(int width, int height, GLBitmap[] bitmaps, int[][] positions) {
		this.width = width;
		this.height = height;
		this.bitmaps = bitmaps;
		this.positions = positions;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The first bind creates the texture and uploads the bitmaps, which are dropped afterwards;
	 * later binds only bind it.
	 */
	public void bind(GL10 gl) {
		if (!loaded) {
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			this.textureID = ids[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
			if (bitmaps != null) {
				for (int i = 0; i < bitmaps.length; i++) {
					bitmaps[i].loadToHardware(gl, positions[i][0], positions[i][1]);
				}
				bitmaps = null;
			}
			loaded = true;
			GLTextureManager.textureCounter++;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		}
	}

	/**
	 * With a null gl nothing is deleted.
	 */
	public void destroy(GL10 gl) {
		if (loaded && gl != null) {
			gl.glDeleteTextures(1, new int[] { textureID }, 0);
			loaded = false;
			GLTextureManager.textureCounter--;
		}
	}
}
