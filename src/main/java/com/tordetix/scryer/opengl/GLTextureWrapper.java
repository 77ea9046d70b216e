package com.tordetix.scryer.opengl;

/**
 * Numbered rectangular areas of one texture, each drawn as an image of its own.
 */
public class GLTextureWrapper {
	protected GLTexture texture;
	/** x, y, width and height of each area, four ints per area. */
	protected int[] areas;
	protected int areaCount;

	public GLTextureWrapper(GLTexture texture, int capacity) {
		this.texture = texture;
		this.areas = new int[Math.max(capacity, 1) * 4];
	}

	public GLTexture getTexture() {
		return texture;
	}

	/**
	 * Returns the index of the new area. The capacity grows as needed.
	 */
	public int defineArea(int x, int y, int w, int h) {
		if (areaCount * 4 == areas.length) {
			int[] grown = new int[areas.length * 2];
			System.arraycopy(areas, 0, grown, 0, areas.length);
			areas = grown;
		}
		int i = areaCount * 4;
		areas[i] = x;
		areas[i + 1] = y;
		areas[i + 2] = w;
		areas[i + 3] = h;
		return areaCount++;
	}

	public int getAreaX(int index) {
		return areas[index * 4];
	}

	public int getAreaY(int index) {
		return areas[index * 4 + 1];
	}

	public int getAreaWidth(int index) {
		return areas[index * 4 + 2];
	}

	public int getAreaHeight(int index) {
		return areas[index * 4 + 3];
	}

	public void clear() {
		areaCount = 0;
	}
}
