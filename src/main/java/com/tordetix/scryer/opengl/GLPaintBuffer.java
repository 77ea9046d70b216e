package com.tordetix.scryer.opengl;

/**
 * Staging area of the batches of one GLGraphics: the vertices of the draw being gathered, before
 * GLPaint copies them into pooled buffers. The capacity counts triangles and grows as needed.
 */
public class GLPaintBuffer {
	protected short[] vertices;
	/** Texture coordinates as float bits, the form GLFloatBuffer.put takes. */
	protected int[] texcoords;

	public GLPaintBuffer(int capacity) {
		capacity = Math.max(capacity, 1);
		vertices = new short[capacity * 6];
		texcoords = new int[capacity * 6];
	}

	/**
	 * Makes room for the given number of vertices, keeping the first used ones.
	 */
	protected void ensure(int vertexCount) {
		if (vertexCount * 2 > vertices.length) {
			int size = Math.max(vertexCount * 2, vertices.length * 2);
			short[] v = new short[size];
			int[] t = new int[size];
			System.arraycopy(vertices, 0, v, 0, vertices.length);
			System.arraycopy(texcoords, 0, t, 0, texcoords.length);
			vertices = v;
			texcoords = t;
		}
	}
}
