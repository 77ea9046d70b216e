package com.tordetix.scryer.opengl;

import android.content.Context;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the font atlases and the images registered for drawing. GL deletes happen only in update,
 * which runs on the GL thread at the start of every frame.
 */
public class GLTextureManager {
	/** Textures that exist in GL now. */
	public static int textureCounter = 0;
	protected static List<GLFontTexture> fonts = new ArrayList<GLFontTexture>();
	protected static Map<String, GLTexture> images = new HashMap<String, GLTexture>();
	/** Textures that clear() let go of, deleted by the next update. */
	protected static List<GLTexture> released = new ArrayList<GLTexture>();

	/**
	 * At the app's start nothing from an earlier start in this process is kept.
	 */
	public static synchronized void init(Context context) {
		fonts.clear();
		images.clear();
		released.clear();
		textureCounter = 0;
	}

	/**
	 * Deletes the textures that clear() let go of. With a null gl they are only forgotten.
	 */
	public static synchronized void update(GL10 gl) {
		for (int i = 0; i < released.size(); i++) {
			released.get(i).destroy(gl);
		}
		released.clear();
	}

	/**
	 * Lets go of every texture; the next update deletes them.
	 */
	public static synchronized void clear() {
		released.addAll(fonts);
		released.addAll(images.values());
		fonts.clear();
		images.clear();
	}

	/**
	 * The old GL context took its textures with it, so they are forgotten without GL deletes.
	 */
	public static synchronized void onContextChanged(GL10 gl) {
		clear();
		for (int i = 0; i < released.size(); i++) {
			released.get(i).loaded = false;
		}
		released.clear();
		textureCounter = 0;
	}

	/**
	 * One atlas per typeface and size, made on first use.
	 */
	public static synchronized GLFontTexture registerFont(Typeface typeface, int size) {
		for (int i = 0; i < fonts.size(); i++) {
			if (fonts.get(i).isFont(typeface, size)) {
				return fonts.get(i);
			}
		}
		int atlas = size > 32 ? 1024 : 512;
		GLFontTexture font = new GLFontTexture(typeface, size, atlas, atlas, 1);
		fonts.add(font);
		return font;
	}

	/**
	 * One texture holding all the bitmaps, placed row by row; imagePos[i] gets the {x, y} of
	 * bmps[i] in it. The same pool and file name give the texture registered first.
	 */
	public static synchronized GLTexture registerDynamicImage(String pool, String fileName, GLBitmap[] bmps,
			int[][] imagePos) {
		int area = 0;
		int width = 1;
		for (int i = 0; i < bmps.length; i++) {
			area += bmps[i].getWidth() * bmps[i].getHeight();
			while (width < bmps[i].getWidth()) {
				width *= 2;
			}
		}
		while (width * width < area) {
			width *= 2;
		}
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < bmps.length; i++) {
			if (x + bmps[i].getWidth() > width) {
				x = 0;
				y += rowHeight;
				rowHeight = 0;
			}
			imagePos[i] = new int[] { x, y };
			x += bmps[i].getWidth();
			rowHeight = Math.max(rowHeight, bmps[i].getHeight());
		}
		int height = 1;
		while (height < y + rowHeight) {
			height *= 2;
		}
		String key = pool + "/" + fileName;
		GLTexture texture = images.get(key);
		if (texture == null) {
			texture = new GLTexture(width, height, bmps, imagePos);
			images.put(key, texture);
		}
		return texture;
	}
}
