package com.tordetix.scryer.opengl;

/**
 * Axis-aligned rectangle in top-down screen coordinates, used for clipping.
 */
public class GLRectangle {
	public int x;
	public int y;
	public int width;
	public int height;

	public GLRectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Makes this the intersection of itself and r. Disjoint rectangles leave an empty one
	 * (width or height 0).
	 */
	public void intersect(GLRectangle r) {
		int x1 = Math.max(x, r.x);
		int y1 = Math.max(y, r.y);
		int x2 = Math.min(x + width, r.x + r.width);
		int y2 = Math.min(y + height, r.y + r.height);
		x = x1;
		y = y1;
		width = Math.max(0, x2 - x1);
		height = Math.max(0, y2 - y1);
	}

	public boolean contains(GLRectangle r) {
		return contains(r.x, r.y, r.width, r.height);
	}

	public boolean contains(int x, int y, int w, int h) {
		return x >= this.x && y >= this.y && x + w <= this.x + width && y + h <= this.y + height;
	}

	/**
	 * An empty rectangle intersects nothing.
	 */
	public boolean intersects(int x, int y, int w, int h) {
		return width > 0 && height > 0 && x < this.x + width && x + w > this.x && y < this.y + height && y + h > this.y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GLRectangle)) {
			return false;
		}
		GLRectangle r = (GLRectangle) o;
		return x == r.x && y == r.y && width == r.width && height == r.height;
	}

	@Override
	public int hashCode() {
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}
}
