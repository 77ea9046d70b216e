package com.tordetix.scryer.opengl;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * One batch of drawing with its own translation, scale and clip: a point p drawn with translation
 * t and scale s lands at s * (t + p).
 * 
 * Draws are gathered in the GLPaintBuffer; consecutive draws with the same texture, colour and
 * mode become one AtomicPaint, whose vertices are copied into pooled buffers. Vertices are in GL
 * orientation (y already turned up by GLGraphics). A colour of -1 means no filter.
 */
public class GLPaint implements Cloneable {

	/**
	 * One glDrawArrays call, or another batch drawn in its place.
	 */
	public static class AtomicPaint {
		public GLFloatBuffer texturePointer;
		public GLShortBuffer vertexPointer;
		protected GLTexture texture;
		protected int mode;
		protected int color;
		protected int count;
		/** The buffers belong to another paint, so destroy leaves them. */
		protected boolean shared;
		/** A whole batch drawn here, under this paint's translation and scale. */
		protected GLPaint batch;
		/** The batch is drawn in color instead of its own colours. */
		protected boolean recolor;
	}

	/**
	 * Source corner (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left) shown at each
	 * destination corner, in the same order, for the MIDP sprite transforms 0-7.
	 */
	protected static final int[][] TRANS_CORNERS = { { 0, 1, 2, 3 }, { 3, 2, 1, 0 }, { 1, 0, 3, 2 },
			{ 2, 3, 0, 1 }, { 0, 3, 2, 1 }, { 3, 0, 1, 2 }, { 1, 2, 3, 0 }, { 2, 1, 0, 3 } };

	/** GLGraphics.tick of the frame whose GL state the static paint fields describe. */
	protected static int stateTick = -1;

	public List<AtomicPaint> atomics = new ArrayList<AtomicPaint>();
	protected float tx, ty, tx2, ty2, scale;
	protected GLRectangle clip;
	protected GLPaintBuffer buffer;
	protected GLGraphics owner;
	/** A clone shares the atomics of its original and never releases them. */
	protected boolean cloned;
	protected GLTexture pendingTexture;
	protected int pendingColor, pendingMode, pendingCount;

	public GLPaint(float tx, float ty, float scale, GLRectangle clip, GLPaintBuffer buffer) {
		this.tx = tx;
		this.ty = ty;
		this.scale = scale;
		this.clip = clip;
		this.buffer = buffer;
	}

	public void setOwner(GLGraphics owner) {
		this.owner = owner;
	}

	public GLGraphics getOwner() {
		return owner;
	}

	public boolean isEmpty() {
		return pendingCount == 0 && atomics.isEmpty();
	}

	public float getTranslateX() {
		return tx;
	}

	public void setTranslateX(float tx) {
		this.tx = tx;
	}

	public float getTranslateY() {
		return ty;
	}

	public void setTranslateY(float ty) {
		this.ty = ty;
	}

	public void setTranslateX2(float tx2) {
		this.tx2 = tx2;
	}

	public void setTranslateY2(float ty2) {
		this.ty2 = ty2;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public GLRectangle getClip() {
		return clip;
	}

	public void setClip(GLRectangle clip) {
		this.clip = clip;
	}

	/**
	 * Turns what was gathered into an AtomicPaint. Drawing may go on afterwards.
	 */
	public void endDraw() {
		if (pendingCount == 0) {
			return;
		}
		AtomicPaint a = new AtomicPaint();
		a.texture = pendingTexture;
		a.color = pendingColor;
		a.mode = pendingMode;
		a.count = pendingCount;
		a.vertexPointer = GLBufferManager.allocShortBuffer(pendingCount * 2);
		a.vertexPointer.put(buffer.vertices, 0, pendingCount * 2);
		if (pendingTexture != null) {
			a.texturePointer = GLBufferManager.allocFloatBuffer(pendingCount * 2);
			a.texturePointer.put(buffer.texcoords, 0, pendingCount * 2);
		}
		atomics.add(a);
		pendingCount = 0;
	}

	/**
	 * Starts a new AtomicPaint unless the draw continues the gathered one. A line strip is never
	 * continued, or its lines would join.
	 */
	protected void begin(GLTexture texture, int color, int mode, int vertexCount) {
		if (pendingCount > 0 && (texture != pendingTexture || color != pendingColor || mode != pendingMode
				|| mode == GL10.GL_LINE_STRIP)) {
			endDraw();
		}
		pendingTexture = texture;
		pendingColor = color;
		pendingMode = mode;
		buffer.ensure(pendingCount + vertexCount);
	}

	protected void addVertex(float x, float y, float u, float v) {
		int i = pendingCount * 2;
		buffer.vertices[i] = (short) Math.round(x);
		buffer.vertices[i + 1] = (short) Math.round(y);
		buffer.texcoords[i] = Float.floatToRawIntBits(u);
		buffer.texcoords[i + 1] = Float.floatToRawIntBits(v);
		pendingCount++;
	}

	/**
	 * Filled triangles: every three vertices (x, y pairs) make one.
	 */
	public void addDraw(short[] vertexes, int offset, int len, int color) {
		begin(null, color, GL10.GL_TRIANGLES, len / 2);
		for (int i = offset; i < offset + len; i += 2) {
			addVertex(vertexes[i], vertexes[i + 1], 0, 0);
		}
	}

	/**
	 * One connected line through the vertices.
	 */
	public void drawLines(short[] vertexes, int offset, int len, int color) {
		begin(null, color, GL10.GL_LINE_STRIP, len / 2);
		for (int i = offset; i < offset + len; i += 2) {
			addVertex(vertexes[i], vertexes[i + 1], 0, 0);
		}
		endDraw();
	}

	/**
	 * Draws the batch p here with its own colours. What p gathered so far is ended first.
	 */
	public void addDraw(GLPaint p) {
		addBatch(p, false, 0);
	}

	/**
	 * Draws the batch p here, every part of it in color.
	 */
	public void addDraw(GLPaint p, int color) {
		addBatch(p, true, color);
	}

	protected void addBatch(GLPaint p, boolean recolor, int color) {
		endDraw();
		p.endDraw();
		AtomicPaint a = new AtomicPaint();
		a.batch = p;
		a.recolor = recolor;
		a.color = color;
		atomics.add(a);
	}

	/**
	 * Draws another paint's AtomicPaint here in color; its buffers stay with their owner.
	 */
	public void addDraw(AtomicPaint paint, int color) {
		endDraw();
		AtomicPaint a = new AtomicPaint();
		a.texture = paint.texture;
		a.mode = paint.mode;
		a.count = paint.count;
		a.vertexPointer = paint.vertexPointer;
		a.texturePointer = paint.texturePointer;
		a.color = color;
		a.shared = true;
		atomics.add(a);
	}

	/**
	 * The positions of the area's corners (top-left, top-right, bottom-right, bottom-left, as x, y
	 * pairs) when the area, turned by the sprite transform trans, fills the rectangle x, y, w, h.
	 */
	public static float[] transCorners(int trans, float x, float y, float w, float h) {
		float[] dest = { x, y, x + w, y, x + w, y + h, x, y + h };
		float[] corners = new float[8];
		for (int d = 0; d < 4; d++) {
			int s = TRANS_CORNERS[trans][d];
			corners[s * 2] = dest[d * 2];
			corners[s * 2 + 1] = dest[d * 2 + 1];
		}
		return corners;
	}

	/**
	 * Scales the points (percent) and turns them clockwise by degrees around px, py.
	 */
	public static void transform(float[] points, float px, float py, int scalex, int scaley, int degrees) {
		double a = Math.toRadians(degrees);
		float cos = (float) Math.cos(a);
		float sin = (float) Math.sin(a);
		for (int i = 0; i < points.length; i += 2) {
			float dx = (points[i] - px) * scalex / 100f;
			float dy = (points[i + 1] - py) * scaley / 100f;
			points[i] = px + dx * cos - dy * sin;
			points[i + 1] = py + dx * sin + dy * cos;
		}
	}

	/**
	 * The area as two textured triangles; corners are screen positions (y down) of the area's
	 * top-left, top-right, bottom-right and bottom-left.
	 */
	protected void addQuad(GLTextureWrapper texture, int index, float[] corners, int colorTrans) {
		GLTexture t = texture.getTexture();
		float u0 = (float) texture.getAreaX(index) / t.width;
		float v0 = (float) texture.getAreaY(index) / t.height;
		float u1 = (float) (texture.getAreaX(index) + texture.getAreaWidth(index)) / t.width;
		float v1 = (float) (texture.getAreaY(index) + texture.getAreaHeight(index)) / t.height;
		float[] uv = { u0, v0, u1, v0, u1, v1, u0, v1 };
		begin(t, colorTrans, GL10.GL_TRIANGLES, 6);
		// top-left, bottom-left, top-right, then bottom-left, top-right, bottom-right
		int[] order = { 0, 3, 1, 3, 1, 2 };
		for (int c : order) {
			addVertex(corners[c * 2], -corners[c * 2 + 1], uv[c * 2], uv[c * 2 + 1]);
		}
	}

	public void addDraw(GLTextureWrapper texture, int index, int trans, int x, int y, int colorTrans) {
		addDraw(texture, index, trans, x, y, -1, -1, colorTrans);
	}

	/**
	 * A w or h of -1 is the area's own size; with trans 4 and above the drawn width is h.
	 */
	public void addDraw(GLTextureWrapper texture, int index, int trans, int x, int y, int w, int h, int colorTrans) {
		int dw = w == -1 ? texture.getAreaWidth(index) : w;
		int dh = h == -1 ? texture.getAreaHeight(index) : h;
		if (trans >= 4) {
			int swap = dw;
			dw = dh;
			dh = swap;
		}
		addQuad(texture, index, transCorners(trans, x, y, dw, dh), colorTrans);
	}

	/**
	 * The area's top-left, top-right, bottom-right and bottom-left corners go to the four points.
	 */
	public void addDraw(GLTextureWrapper texture, int index, int x1, int y1, int x2, int y2, int x3, int y3,
			int x4, int y4, int colorTrans) {
		addQuad(texture, index, new float[] { x1, y1, x2, y2, x3, y3, x4, y4 }, colorTrans);
	}

	/**
	 * The area turned clockwise by angle degrees around its point anchorx, anchory, which lands on
	 * x, y.
	 */
	public void addDrawRotate(GLTextureWrapper texture, int index, int anchorx, int anchory, int angle, int x,
			int y, int color) {
		int w = texture.getAreaWidth(index);
		int h = texture.getAreaHeight(index);
		float[] corners = transCorners(0, x - anchorx, y - anchory, w, h);
		transform(corners, x, y, 100, 100, angle);
		addQuad(texture, index, corners, color);
	}

	public void draw(GL10 gl) {
		if (stateTick != GLGraphics.tick) {
			// First batch of a frame: GL is put in the state that GLGraphics.apply's reset of the
			// static paint fields describes.
			stateTick = GLGraphics.tick;
			gl.glDisable(GL10.GL_SCISSOR_TEST);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glColor4f(0, 0, 0, 0);
		}
		GLRectangle c = GLGraphics.paintClip;
		if (clip == null ? c != null : !clip.equals(c)) {
			if (clip == null) {
				gl.glDisable(GL10.GL_SCISSOR_TEST);
			} else {
				gl.glEnable(GL10.GL_SCISSOR_TEST);
				gl.glScissor((int) (clip.x * scale), (int) (GLGraphics.screenHeight - (clip.y + clip.height) * scale),
						(int) (clip.width * scale), (int) (clip.height * scale));
			}
			GLGraphics.paintClip = clip;
		}
		drawAtomics(gl, scale * (tx + tx2), scale * (ty + ty2), scale, false, 0);
	}

	protected void drawAtomics(GL10 gl, float x, float y, float s, boolean recolor, int color) {
		for (int i = 0; i < atomics.size(); i++) {
			AtomicPaint a = atomics.get(i);
			if (a.batch != null) {
				GLPaint b = a.batch;
				float bs = s * b.scale;
				b.drawAtomics(gl, x + bs * (b.tx + b.tx2), y + bs * (b.ty + b.ty2), bs, recolor || a.recolor,
						recolor ? color : a.color);
				continue;
			}
			if (x != GLGraphics.paintTransX || y != GLGraphics.paintTransY || s != GLGraphics.paintScale) {
				gl.glLoadIdentity();
				gl.glTranslatef(x, -y, 0);
				gl.glScalef(s, s, 1);
				GLGraphics.paintTransX = x;
				GLGraphics.paintTransY = y;
				GLGraphics.paintScale = s;
			}
			if (a.texture != GLGraphics.paintTexture) {
				if (a.texture == null) {
					gl.glDisable(GL10.GL_TEXTURE_2D);
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				} else {
					if (GLGraphics.paintTexture == null) {
						gl.glEnable(GL10.GL_TEXTURE_2D);
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
					a.texture.bind(gl);
				}
				GLGraphics.paintTexture = a.texture;
			}
			int c = recolor ? color : a.color;
			if (c != GLGraphics.paintColor) {
				gl.glColor4f(((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f,
						((c >> 24) & 0xff) / 255f);
				GLGraphics.paintColor = c;
			}
			((Buffer) a.vertexPointer.getBuffer()).position(0);
			gl.glVertexPointer(2, GL10.GL_SHORT, 0, a.vertexPointer.getBuffer());
			if (a.texturePointer != null) {
				((Buffer) a.texturePointer.getBuffer()).position(0);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, a.texturePointer.getBuffer());
			}
			gl.glDrawArrays(a.mode, 0, a.count);
		}
	}

	@Override
	public GLPaint clone() {
		endDraw();
		try {
			GLPaint p = (GLPaint) super.clone();
			p.atomics = new ArrayList<AtomicPaint>(atomics);
			p.cloned = true;
			return p;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns this paint's own buffers to GLBufferManager.
	 */
	public void destroy() {
		pendingCount = 0;
		if (!cloned) {
			for (int i = 0; i < atomics.size(); i++) {
				AtomicPaint a = atomics.get(i);
				if (a.batch == null && !a.shared) {
					GLBufferManager.release(a.vertexPointer);
					if (a.texturePointer != null) {
						GLBufferManager.release(a.texturePointer);
					}
				}
			}
		}
		atomics.clear();
	}
}
