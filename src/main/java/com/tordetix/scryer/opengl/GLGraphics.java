/*
 * Emulates MIDP-style 2D drawing on OpenGL ES by recording commands instead of drawing them at
 * once. Commands go into a list of GLPaint batches, each holding the translate, scale and clip in
 * force when it was made. When that state changes, an empty current batch is updated in place and
 * a non-empty one is closed by newBatch and followed by a fresh one. Primitives negate y, write
 * their vertices into the shared static vertexBuffer and pass them to currentPaint with the
 * filtered renderColor. A clip can stay pending until a draw reaches outside it, and apply(GL10)
 * later draws every non-empty batch in list order.
 */
package com.tordetix.scryer.opengl;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * 模拟Microedition的2D绘图功能
 * 
 * 函数参数使用顶部为0、向下增大的坐标，垂直翻转在内部集中处理。
 * 
 * 绘图命令按批次保存，translate、scale、clip变化时可能会新建批次。
 * 
 * 此类并不是线程安全的！
 */
public class GLGraphics {

	/**
	 * Anchor bit flags are combined with |; the drawString methods mask the horizontal group
	 * (HCENTER, LEFT, RIGHT) and the vertical group (TOP, VCENTER, BOTTOM) separately.
	 */
	public static final int VCENTER = 2;

	public static final int HCENTER = 1;

	public static final int BOTTOM = 32;

	public static final int TOP = 16;

	public static final int RIGHT = 8;

	public static final int LEFT = 4;

	//全局变量声明
	public static int screenWidth, screenHeight;

	//变量临时保存，渲染函数使用
	//------------------------------------------------------
	public static int tick = 0;

	/**
	 * Like the other static paint* fields, apply resets this before any batch of a pass is drawn.
	 */
	public static float paintScale = 0;

	public static float paintTransX = 0, paintTransY = 0;

	public static GLTexture paintTexture = null;

	public static int paintColor = 0;

	public static GLRectangle paintClip = null;

	//缓存变量
	//-------------------------------------------------------
	protected static short[] vertexBuffer = new short[24];

	/**
	 * Cache of the last getArcPoints result, valid only for the width, height and angles held in
	 * the next fields.
	 */
	private short[] arcPointsBuffer;

	private int arcPointsWidth, arcPointsHeight, arcPointsStartAngle,
			arcPointsArcAngle;

	/**
	 * Cache of the last getRoundPoints table, keyed by the rx and ry it was built for;
	 * fillRoundRect and drawRoundRect share it.
	 */
	private int roundPointsBuffer[], roundPointsRx, roundPointsRy;

	/**
	 * Receives every draw command; newBatch and drawBatch2 keep it as the last entry of paints.
	 */
	protected GLPaint currentPaint;//当前正在使用的绘图

	/**
	 * When set, the drawBatch overloads taking a GLGraphics throw, and the AtomicPaint overload
	 * marks the added buffers non-recyclable.
	 */
	public boolean permanent = false;//是否是常驻内存的绘图

	/**
	 * Batches in the order apply draws them; destroy only destroys those whose owner is this
	 * instance.
	 */
	protected List<GLPaint> paints = new ArrayList<GLPaint>();

	/**
	 * Each instance makes its own buffer, and every batch that instance's newBatch creates is
	 * built on it.
	 */
	protected GLPaintBuffer paintBuffer;//缓冲区

	//状态变量声明
	//---------------------------------------------------------
	protected float tx, ty;//坐标系统偏移

	/**
	 * Absolute, not cumulative; setClip divides the screen size by it to decide whether a clip
	 * covers the whole screen.
	 */
	protected float scale;//坐标系统尺寸变换

	protected int currentColor;//当前的颜色

	protected int renderColor;//实际应用到渲染的颜色,需要经过filter的修正

	/**
	 * Null means no clipping, and the getClip accessors then report 0, 0, screenWidth,
	 * screenHeight.
	 */
	protected GLRectangle clip;//绘图区域裁剪区域

	/**
	 * -1 means no filter, since filterColor returns the other colour unchanged for -1.
	 */
	protected int colorFilter;//颜色滤镜

	protected Typeface fontFace;

	protected int fontSize;

	/**
	 * False means clip was changed but the current batch still holds an enclosing clip;
	 * checkApplyClip applies it when a draw needs it.
	 */
	protected boolean clipApplyed;//当前批次中是否设置clip了

	/**
	 * clipApplyed starts true because the first batch is created with the current clip, which is
	 * null here.
	 */
	public GLGraphics() {
		setFont(Typeface.DEFAULT, 18);
		currentColor = 0xffffffff;
		renderColor = 0xffffffff;
		tx = ty = 0;
		scale = 1;
		clip = null;
		colorFilter = -1;
		paintBuffer = new GLPaintBuffer(100);
		newBatch();
		clipApplyed = true;
	}

	/**
	 * Copies colour, filter, transform and clip from parent into a fresh, empty batch list; font
	 * is not copied and is reset to the default. The clip is rebuilt as a new rectangle, so a
	 * later change to either object's clip rectangle does not reach the other.
	 */
	public GLGraphics(GLGraphics parent) {
		setFont(Typeface.DEFAULT, 18);
		currentColor = parent.currentColor;
		renderColor = parent.renderColor;
		tx = parent.tx;
		ty = parent.ty;
		scale = parent.scale;
		if (parent.clip != null) {
			clip = new GLRectangle(parent.clip.x, parent.clip.y,
					parent.clip.width, parent.clip.height);
		}
		colorFilter = parent.colorFilter;
		paintBuffer = new GLPaintBuffer(100);
		newBatch();
		clipApplyed = true;
	}

	/**
	 * Closes the previous batch and opens one that captures the current tx, ty, scale and clip;
	 * callers set clipApplyed because the new batch already holds the clip.
	 */
	protected void newBatch() {
		if (currentPaint != null) { // 结束前一个批次
			currentPaint.endDraw();
		}
		currentPaint = new GLPaint(tx, ty, scale, clip, paintBuffer);
		currentPaint.setOwner(this);
		paints.add(currentPaint);
	}

	public int getPaintCount() {
		return paints.size();
	}

	/**
	 * Sums the atomics of all batches, including empty ones.
	 */
	public int getAtomicCount() {
		int ret = 0;
		for (int i = 0; i < paints.size(); i++) {
			ret += paints.get(i).atomics.size();
		}
		return ret;
	}

	/**
	 * Resets the static paint state, disables texturing and sets the full-screen viewport before
	 * drawing. The open batch is ended first so its recorded commands are finished like those of
	 * batches closed by newBatch; empty batches are skipped.
	 */
	public void apply(GL10 gl) {
		tick++;
		paintTexture = null;
		paintColor = 0;
		paintScale = 0;
		paintClip = null;
		paintTransX = 0;
		paintTransY = 0;
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glViewport(0, 0, screenWidth, screenHeight);
		if (currentPaint != null) {
			currentPaint.endDraw();
		}
		int size = paints.size();
		for (int i = 0; i < size; i++) {
			GLPaint gp = paints.get(i);
			if (!gp.isEmpty()) {
				gp.draw(gl);
			}
		}
	}

	public void setFont(Typeface typeface, int size) {
		fontFace = typeface;
		fontSize = size;
	}

	public void translate(int x, int y) {
		translate((float) x, (float) y);
	}

	/**
	 * 并不一定有newBatch效果
	 */
	public void translate(float x, float y) {
		tx += x;
		ty += y;
		if (currentPaint.getTranslateX() != tx
				|| currentPaint.getTranslateY() != ty) {
			if (currentPaint.isEmpty()) {
				currentPaint.setTranslateX(tx);
				currentPaint.setTranslateY(ty);
			} else {
				newBatch();
				clipApplyed = true;
			}
		}
	}

	public int getTranslateX() {
		return (int) tx;
	}

	public int getTranslateY() {
		return (int) ty;
	}

	/**
	 * Sets, not multiplies, the scale, and splits batches the same way translate does.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		if (currentPaint.getScale() != this.scale) {
			if (currentPaint.isEmpty()) {
				currentPaint.setScale(this.scale);
			} else {
				newBatch();
				clipApplyed = true;
			}
		}
	}

	public float getScale() {
		return scale;
	}

	public int getClipX() {
		return clip == null ? 0 : clip.x;
	}

	public int getClipY() {
		return clip == null ? 0 : clip.y;
	}

	public int getClipWidth() {
		return clip == null ? screenWidth : clip.width;
	}

	public int getClipHeight() {
		return clip == null ? screenHeight : clip.height;
	}

	/**
	 * Re-filters the current colour so later draws use the new filter at once.
	 */
	public void setColorFilter(int f) {
		colorFilter = f;
		renderColor = filterColor(currentColor, colorFilter);
	}

	public int getColorFilter() {
		return colorFilter;
	}

	/**
	 * Alpha is stripped; only the RGB bits come back.
	 */
	public int getColor() {
		return currentColor & 0x00ffffff;
	}

	/**
	 * Each component is expected in 0..255; they are shifted without masking, so a larger value
	 * spills into the next channel.
	 */
	public void setColor(int red, int green, int blue) {
		this.currentColor = 0xff000000 | (red << 16) | (green << 8) | blue;
		renderColor = filterColor(currentColor, colorFilter);
	}

	public void setColor(int alpha, int red, int green, int blue) {
		this.currentColor = (alpha << 24) | (red << 16) | (green << 8) | blue;
		renderColor = filterColor(currentColor, colorFilter);
	}

	/**
	 * 如果alpha通道不设置的话，默认为0xff
	 * @param rgb
	 */
	public void setColor(int rgb) {
		// An alpha byte of 0 is read as opaque: 0x00ff0000 becomes 0xffff0000, so a fully
		// transparent colour needs the four-argument form. A negative rgb keeps its top byte
		// unchanged.
		int a = rgb >> 24;
		this.currentColor = a == 0 ? 0xff000000 | rgb : rgb;
		renderColor = filterColor(currentColor, colorFilter);
	}

	public void setGrayScale(int value) {
		// Value 128 gives 0x808080, which setColor(int) then makes opaque.
		setColor((value << 16) | (value << 8) | value);
	}

	public int getRedComponent() {
		return (currentColor >>> 16) & 0xFF;
	}

	public int getGreenComponent() {
		return (currentColor >>> 8) & 0xFF;
	}

	public int getBlueComponent() {
		return (currentColor) & 0xFF;
	}

	public int getGrayScale() {
		// Integer average, so 1, 1, 0 gives 0.
		return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
	}

	/**
	 * The clip rectangle is stored as passed; checkApplyClip compares it with draw boxes shifted
	 * by tx and ty.
	 */
	public void clipRect(int x, int y, int w, int h) {
		if (clip == null) {//当前clip是空的，则直接使用参数clip代替
			setClip(x, y, w, h);
		} else {//当前clip非空，需要进行clip的交集运算
			GLRectangle newClip = new GLRectangle(x, y, w, h);
			newClip.intersect(clip);
			setClip(newClip.x, newClip.y, newClip.width, newClip.height);
		}
	}

	public void setClip(int x, int y, int w, int h) {
		//如果设置的裁剪区域是全屏，则设置为全屏的时候setClip可以引起重置裁剪区域为初始状态的作用
		GLRectangle newClip;
		// With a 480x800 screen and scale 2, any clip at or above and left of 0,0 that reaches
		// 240x400 counts as full screen and is stored as null.
		if (x <= 0 && y <= 0 && x + w >= screenWidth / scale
				&& y + h >= screenHeight / scale) {
			newClip = null;
		} else {
			newClip = new GLRectangle(x, y, w, h);
		}
		//新旧区域都不为null,则判断是否相等，相等则避免一次不需要的newBatch
		if (clip != newClip && (clip == null || newClip == null)
				|| (clip != null && newClip != null && !clip.equals(newClip))) {
			clip = newClip;
			// A clip inside the batch's own clip does not split the batch now; it stays pending
			// until a draw reaches outside it.
			if (isSubset(currentPaint.getClip(), newClip)) {//测试新的Clip是否是currentPaint的Clip的子集，是的话就不执行applyClip了
				clipApplyed = false;
			} else {
				applyClip();
			}
		}
	}

	/**
	 * rect1 null means the batch clips nothing, so every rectangle, including a null one, counts
	 * as inside it.
	 */
	protected boolean isSubset(GLRectangle rect1, GLRectangle rect2) {
		if (rect1 == null) {//当前是全屏裁剪
			return true;
		}
		if (rect2 == null) {//新建是全屏裁剪
			return false;
		}
		//比较rect1和rect2的包含关系，rect2被包含在rect1中返回true
		return rect1.contains(rect2);
	}

	/**
	 * Writes the clip into an empty batch, or closes a non-empty batch so the clip starts a new
	 * one.
	 */
	public void applyClip() {
		if (currentPaint.isEmpty()) {
			currentPaint.setClip(clip);
		} else {//当前Paint不为空则新建
			newBatch();
		}
		clipApplyed = true;
	}

	/**
	 * The box is shifted by tx and ty but not scaled. With clip 0,0,100,100 and tx 50, a 20x20
	 * draw at 60,0 lies at 110,0 and is dropped. One at 40,0 lies at 90,0; it overlaps without
	 * fitting, so a pending clip is applied first.
	 */
	protected boolean checkApplyClip(int x, int y, int width, int height) {
		if (clip == null
				|| clip.intersects((int) (x + tx), (int) (y + ty), width,
						height)) {
			if (!clipApplyed && clip != null
					&& !clip.contains((int) (x + tx), (int) (y + ty), width,
							height)) {
				applyClip();
			}
			return true;
		} else {
			return false;//绘图命令被完全裁剪掉，不进行实际绘图操作了
		}
	}

	/**
	 * Builds two triangles with y negated; x 10, y 20, w 30, h 40 gives (10,-20),(10,-60),(40,-20)
	 * and (10,-60),(40,-20),(40,-60). Casting to short cuts off values beyond ±32767.
	 */
	public void fillRect(int x, int y, int width, int height) {
		if (checkApplyClip(x, y, width, height)) {
			short xsh = (short) x;
			short ysh = (short) -y;
			short wsh = (short) width;
			short hsh = (short) -height;
			//矩形由两个三角形组成
			vertexBuffer[0] = xsh;
			vertexBuffer[1] = ysh;
			vertexBuffer[2] = xsh;
			vertexBuffer[3] = (short) (ysh + hsh);
			vertexBuffer[4] = (short) (xsh + wsh);
			vertexBuffer[5] = ysh;
			vertexBuffer[6] = xsh;
			vertexBuffer[7] = (short) (ysh + hsh);
			vertexBuffer[8] = (short) (xsh + wsh);
			vertexBuffer[9] = ysh;
			vertexBuffer[10] = (short) (xsh + wsh);
			vertexBuffer[11] = (short) (ysh + hsh);
			currentPaint.addDraw(vertexBuffer, 0, 12, renderColor);
		}
	}

	/**
	 * Builds one quarter of the ellipse as x,y offset pairs, one per unit along the larger radius,
	 * both ends included. For rx 2, ry 4 it gives (2,0),(2,1),(2,2),(1,3),(0,4). With rx 0 and ry
	 * 0 it gives the single point (0,0).
	 */
	private int[] getRoundPoints(int rx, int ry) {
		if (roundPointsBuffer == null || roundPointsRx != rx
				|| roundPointsRy != ry) {
			//1/4园必须包含首尾各一个端点，否则fillRoundRect会出现缺失的区域
			float rxx = rx * rx;
			float ryy = ry * ry;
			int[] ret;
			if (rx < ry) {//按照y轴方向取值，值数为Ry
				ret = new int[(ry + 1) * 2];
				ret[0] = rx;
				ret[1] = 0;
				for (int y = 1; y <= ry; y++) {
					ret[y * 2 + 1] = y;
					ret[y * 2] = (int) (Math.round(Math.sqrt((rxx * ryy
							- y * y * rxx)
							/ ryy)));
				}
			} else {//按照x轴方向取值，值数为Rx
				ret = new int[(rx + 1) * 2];
				ret[0] = 0;
				ret[1] = ry;
				for (int x = 1; x <= rx; x++) {
					ret[x * 2] = x;
					ret[x * 2 + 1] = (int) (Math.round(Math.sqrt((rxx * ryy
							- x * x * ryy)
							/ rxx)));
				}
			}
			roundPointsBuffer = ret;
			roundPointsRx = rx;
			roundPointsRy = ry;
		}
		return roundPointsBuffer;
	}

	/**
	 * The top and bottom strips span between the corners and the middle band spans the full width.
	 * Each corner is then filled as a fan of triangles from its centre, with signs mirroring the
	 * table into that quadrant: top-left subtracts both offsets, bottom-right adds both.
	 */
	public void fillRoundRect(int x, int y, int width, int height, int rx,
			int ry) {
		//上下左右四个长方形区域绘制
		fillRect(x + rx, y, width - rx - rx, ry);
		fillRect(x + rx, y + height - ry, width - rx - rx, ry);
		fillRect(x, y + ry, width, height - ry - ry);
		//四个顶点圆弧的绘制
		int[] ptrs = getRoundPoints(rx, ry);
		int count = ptrs.length / 2;
		int bx = x + rx, by = y + ry;
		int i;
		for (i = 0; i < count - 1; i++) {
			int bi = i * 2;
			fillTriangle(bx, by, bx - ptrs[bi], by - ptrs[bi + 1], bx
					- ptrs[bi + 2], by - ptrs[bi + 3]);
		}
		bx = x + width - rx;
		by = y + ry;
		for (i = 0; i < count - 1; i++) {
			int bi = i * 2;
			fillTriangle(bx, by, bx + ptrs[bi], by - ptrs[bi + 1], bx
					+ ptrs[bi + 2], by - ptrs[bi + 3]);
		}
		bx = x + rx;
		by = y + height - ry;
		for (i = 0; i < count - 1; i++) {
			int bi = i * 2;
			fillTriangle(bx, by, bx - ptrs[bi], by + ptrs[bi + 1], bx
					- ptrs[bi + 2], by + ptrs[bi + 3]);
		}
		bx = x + width - rx;
		by = y + height - ry;
		for (i = 0; i < count - 1; i++) {
			int bi = i * 2;
			fillTriangle(bx, by, bx + ptrs[bi], by + ptrs[bi + 1], bx
					+ ptrs[bi + 2], by + ptrs[bi + 3]);
		}
	}

	/**
	 * 直接绘制线段，按全屏区域检查clip。
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		// The result is ignored, so the line is always recorded; the full-screen box only serves
		// to apply a pending clip.
		checkApplyClip(0, 0, screenWidth, screenHeight);
		vertexBuffer[0] = (short) x1;
		vertexBuffer[1] = (short) -y1;
		vertexBuffer[2] = (short) x2;
		vertexBuffer[3] = (short) -y2;
		currentPaint.drawLines(vertexBuffer, 0, 4, renderColor);
	}

	/**
	 * 通过画闭合线来实现此函数，而不是通过其他填充函数间接实现。
	 */
	public void drawRect(int x, int y, int width, int height) {
		if (checkApplyClip(x, y, width, height)) {
			short xsh = (short) x;
			short ysh = (short) -y;
			short wsh = (short) width;
			short hsh = (short) -height;
			vertexBuffer[0] = xsh;
			vertexBuffer[1] = ysh;
			vertexBuffer[2] = xsh;
			// The -1 on x and the +1 on the negated y keep the outline inside width by height. The
			// five points end back at the starting corner.
			vertexBuffer[3] = (short) (ysh + hsh + 1);
			vertexBuffer[4] = (short) (xsh + wsh - 1);
			vertexBuffer[5] = (short) (ysh + hsh + 1);
			vertexBuffer[6] = (short) (xsh + wsh - 1);
			vertexBuffer[7] = ysh;
			vertexBuffer[8] = (short) (xsh - 1);
			vertexBuffer[9] = ysh;
			currentPaint.drawLines(vertexBuffer, 0, 10, renderColor);
		}
	}

	/**
	 * The right and bottom edges sit at width - 1 and height - 1 so the outline stays inside the
	 * box. Each corner sends the shared point table to drawLines on its own, using tmpArr as
	 * scratch, with the centre moved in by one pixel on the right and bottom.
	 */
	public void drawRoundRect(int x, int y, int width, int height, int rx, int ry) {
		if (checkApplyClip(x, y, width, height)) {
			//四条长方形的边
			drawLine(x + rx, y, x + width - rx, y);
			drawLine(x + rx, y + height - 1, x + width - rx, y + height - 1);
			drawLine(x, y + ry, x, y + height - ry);
			drawLine(x + width - 1, y + ry, x + width - 1, y + height - ry);
			//四个顶点圆弧的绘制
			int[] ptrs = getRoundPoints(rx, ry);
			int len = ptrs.length;
			int bx = x + rx, by = y + ry;
			short[] tmpArr = new short[len];
			int i;
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (bx - ptrs[i]);
				tmpArr[i + 1] = (short) (-by + ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, renderColor);
			bx = x + width - rx - 1;
			by = y + ry;
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (ptrs[i] + bx);
				tmpArr[i + 1] = (short) (-by + ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, renderColor);
			bx = x + rx;
			by = y + height - ry - 1;
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (bx - ptrs[i]);
				tmpArr[i + 1] = (short) (-by - ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, renderColor);
			bx = x + width - rx - 1;
			by = y + height - ry - 1;
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (ptrs[i] + bx);
				tmpArr[i + 1] = (short) (-by - ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, renderColor);
		}
	}

	/**
	 * 将绘图的xy对准到字符的左上角或者根据特定方向算出左上角的值
	 * 再由渲染部分函数drawString绘制
	 */
	public void drawString(String str, int x, int y, int anchor) {
		// Horizontal then vertical anchors move x, y to the top-left corner; LEFT and TOP leave
		// them unchanged. HCENTER with string width 60 at x 100 gives x 70. Mixed flags in one
		// group, such as HCENTER | RIGHT, match no case and leave that coordinate as given.
		GLFontTexture fontTexture = GLTextureManager.registerFont(fontFace,
				fontSize);
		if (anchor == 0) {
			anchor = TOP | LEFT;//默认时以左上角作为定位点，和MIDP标准兼容
		}
		//根据文字显示的位置参数调整x和y值
		switch (anchor & (HCENTER | LEFT | RIGHT)) {
		case HCENTER:
			x -= fontTexture.stringWidth(str, fontSize) / 2;
			break;
		case RIGHT:
			x -= fontTexture.stringWidth(str, fontSize);
			break;
		}
		switch (anchor & (TOP | VCENTER | BOTTOM)) {
		case VCENTER:
			y -= fontTexture.getFontHeight(fontSize) / 2;
			break;
		case BOTTOM:
			y -= fontTexture.getFontHeight(fontSize);
			break;
		}
		//clip优化
		if (clip != null) {
			int width = fontTexture.stringWidth(str, fontSize);
			int height = fontTexture.getFontHeight(fontSize);
			if (!checkApplyClip(x, y, width, height)) {
				return;//绘图命令被完全裁剪掉
			}
		}
		fontTexture.drawString(this, str, x, y, renderColor, fontSize);
	}

	/**
	 * Places the string like drawString but allows a 2-pixel margin, so centring subtracts an
	 * extra 1 and right or bottom anchoring an extra 2; the clip box grows by 2 to match.
	 */
	public void draw3DString(String str, int x, int y, int anchor, int bkColor) {
		GLFontTexture fontTexture = GLTextureManager.registerFont(fontFace,
				fontSize);
		if (anchor == 0) {
			anchor = TOP | LEFT;//默认时以左上角作为定位点，和MIDP标准兼容
		}
		//根据文字显示的位置参数调整x和y值
		switch (anchor & (HCENTER | LEFT | RIGHT)) {
		case HCENTER:
			x -= fontTexture.stringWidth(str, fontSize) / 2 + 1;
			break;
		case RIGHT:
			x -= fontTexture.stringWidth(str, fontSize) + 2;
			break;
		}
		switch (anchor & (TOP | VCENTER | BOTTOM)) {
		case VCENTER:
			y -= fontTexture.getFontHeight(fontSize) / 2 + 1;
			break;
		case BOTTOM:
			y -= fontTexture.getFontHeight(fontSize) + 2;
			break;
		}
		//clip优化
		if (clip != null) {
			int width = fontTexture.stringWidth(str, fontSize) + 2;
			int height = fontTexture.getFontHeight(fontSize) + 2;
			if (!checkApplyClip(x, y, width, height)) {
				return;//绘图命令被完全裁剪掉
			}
		}
		// A background colour with zero alpha is made opaque, then filtered like the text colour.
		if ((bkColor & 0xff000000) == 0) {
			bkColor = bkColor | 0xff000000;
		}
		fontTexture.draw3DString(this, str, x, y, renderColor,
				filterColor(bkColor, colorFilter), fontSize);
	}

	public void drawSubstring(String str, int offset, int len, int x, int y,
			int anchor) {
		// len is a count from offset, not an end index.
		drawString(str.substring(offset, offset + len), x, y, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y,
			int anchor) {
		drawString(new String(data, offset, length), x, y, anchor);
	}

	public void drawChar(char character, int x, int y, int anchor) {
		drawString(new String(new char[] { character }), x, y, anchor);
	}

	/**
	 * 按每度一个点分割椭圆弧，startAngle和arcAngle必须是正数
	 */
	public short[] getArcPoints(int width, int height, int startAngle,
			int arcAngle) {
		// Only the last argument set is cached. The array holds arcAngle + 1 points, one per
		// degree, as offsets from the centre of the box, which the caller adds. Width 100 from 0
		// degrees starts at (50, 0), and a negative arcAngle fails on the array size.
		if (arcPointsBuffer != null && arcPointsWidth == width
				&& arcPointsHeight == height
				&& arcPointsStartAngle == startAngle
				&& arcPointsArcAngle == arcAngle) {
			return arcPointsBuffer;
		}
		// Angles wrap modulo 360 and points truncate toward zero. The y offset is h2 times the
		// sine, and callers subtract it from the centre, so 90 degrees lands above the centre and
		// angles run counter-clockwise on screen.
		short[] ret = new short[(arcAngle + 1) * 2];
		int w2 = width / 2;
		int h2 = height / 2;
		for (int angle = 0; angle <= arcAngle; angle++) {
			double a = ((startAngle + angle) % 360) * Math.PI / 180D;
			ret[angle * 2] = (short) (w2 * Math.cos(a));
			ret[angle * 2 + 1] = (short) (h2 * Math.sin(a));
		}
		arcPointsBuffer = ret;
		arcPointsWidth = width;
		arcPointsHeight = height;
		arcPointsStartAngle = startAngle;
		arcPointsArcAngle = arcAngle;
		return arcPointsBuffer;
	}

	/**
	 * 使用线条绘制椭圆弧
	 */
	public void drawArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		// Copies the cached points into a new array before adding the centre, so the cache keeps
		// its centre-relative offsets.
		if (checkApplyClip(x, y, width, height)) {
			short[] pts = getArcPoints(width, height, startAngle, arcAngle);
			short[] newArr = new short[pts.length];
			for (int i = 0; i < newArr.length; i += 2) {
				newArr[i] = (short) (pts[i] + x + width / 2);
				newArr[i + 1] = (short) (-(y + height / 2) + pts[i + 1]);
			}
			currentPaint.drawLines(newArr, 0, newArr.length, renderColor);
		}
	}

	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		// Fills a triangle fan from the box centre. Neighbouring degrees can truncate to the same
		// point on small ellipses, and those zero-area triangles are skipped.
		if (checkApplyClip(x, y, width, height)) {
			short[] pts = getArcPoints(width, height, startAngle, arcAngle);
			int count = pts.length / 2;
			int cx = x + width / 2, cy = y + height / 2;
			for (int i = 0; i < count - 1; i++) {
				int bi = i * 2;
				if (pts[bi] != pts[bi + 2] || pts[bi + 1] != pts[bi + 3]) {
					fillTriangle(cx, cy, cx + pts[bi], cy - pts[bi + 1], cx
							+ pts[bi + 2], cy - pts[bi + 3]);
				}
			}
		}
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y,
			int width, int height, boolean processAlpha) {
		// Always throws; no RGB pixel data can be drawn.
		throw new IllegalArgumentException("this method can't be used.");
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Like drawLine, a whole-screen box only applies a pending clip.
		checkApplyClip(0, 0, screenWidth, screenHeight);
		vertexBuffer[0] = (short) x1;
		vertexBuffer[1] = (short) -y1;
		vertexBuffer[2] = (short) x2;
		vertexBuffer[3] = (short) -y2;
		vertexBuffer[4] = (short) x3;
		vertexBuffer[5] = (short) -y3;
		currentPaint.addDraw(vertexBuffer, 0, 6, renderColor);
	}

	public void setStrokeStyle(int style) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	public int getStrokeStyle() {
		throw new IllegalArgumentException("this method can't be used.");
	}

	/**
	 * 将另一个GLGraphics中的非空批次加入当前批次
	 * @param paint
	 */
	public void drawBatch(GLGraphics paint) {
		if (permanent) {
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		}
		int size = paint.paints.size();
		for (int i = 0; i < size; i++) {
			GLPaint gp = paint.paints.get(i);
			if (!gp.isEmpty()) {
				currentPaint.addDraw(gp);
			}
		}
	}

	/**
	 * 将另一个GLGraphics中的非空批次以指定颜色加入当前批次
	 * @param paint
	 */
	public void drawBatch(GLGraphics paint, int color) {
		if (permanent) {
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		}
		int size = paint.paints.size();
		for (int i = 0; i < size; i++) {
			GLPaint gp = paint.paints.get(i);
			if (!gp.isEmpty()) {
				currentPaint.addDraw(gp, color);
			}
		}
	}

	/**
	 * 以指定颜色绘制一个AtomicPaint，常驻绘图时其缓冲区不可回收。
	 * @param paint
	 */
	public void drawBatch(GLPaint.AtomicPaint paint, int color) {
		// In permanent mode the atomic's vertex and texture buffers are marked non-recyclable
		// before the atomic is added.
		if (permanent) {
			paint.texturePointer.setRecyclable(false);
			paint.vertexPointer.setRecyclable(false);
		}
		currentPaint.addDraw(paint, color);
	}

	/**
	 * Unlike drawBatch, each non-empty batch is cloned as its own entry, given the extra offset
	 * and this object's clip, and appended. An empty current batch is taken out first and put back
	 * after the clones so later commands come after them. A non-empty one stays before them and
	 * newBatch opens a new one at the end.
	 */
	public void drawBatch2(GLGraphics paint, int offsetx, int offsety) {
		if (permanent) {
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		}
		if (currentPaint.isEmpty()) {
			paints.remove(paints.size() - 1);
		}
		int size = paint.paints.size();
		for (int i = 0; i < size; i++) {
			GLPaint gp = paint.paints.get(i);
			if (!gp.isEmpty()) {
				gp = gp.clone();//复制后再设置偏移，不修改原批次
				gp.setTranslateX2(offsetx);
				gp.setTranslateY2(offsety);
				gp.setClip(clip);
				paints.add(gp);
			}
		}
		if (currentPaint.isEmpty()) {
			paints.add(currentPaint);
		} else {
			newBatch();
		}
	}

	/**
	 * 绘制贴图区域，trans大于等于4时宽高互换
	 * @param colorTrans 颜色变换
	 */
	public void drawTexture(GLTextureWrapper texture, int index, int trans,
			int destx, int desty, int colorTrans) {
		if (clip != null) {
			int width, height;
			if (trans >= 4) {
				width = texture.getAreaHeight(index);
				height = texture.getAreaWidth(index);
			} else {
				width = texture.getAreaWidth(index);
				height = texture.getAreaHeight(index);
			}
			if (!checkApplyClip(destx, desty, width, height)) {
				return;
			}
		}
		currentPaint.addDraw(texture, index, trans, destx, desty, colorTrans);
	}

	public void drawTexture(GLTextureWrapper texture, int index, int trans,
			int destx, int desty) {
		drawTexture(texture, index, trans, destx, desty, colorFilter);
	}

	public void drawTextureRotate(GLTextureWrapper texture, int index,
			int anchorx, int anchory, int angle, int destx, int desty) {
		// Rotated bounds are not tested; the full-screen box only applies a pending clip, so the
		// draw is always recorded.
		checkApplyClip(0, 0, screenWidth, screenHeight);
		currentPaint.addDrawRotate(texture, index, anchorx, anchory, angle,
				destx, desty, colorFilter);
	}

	public void drawTextureFree(GLTextureWrapper texture, int index, int x1,
			int y1, int x2, int y2, int x3, int y3, int x4, int y4,
			int colorTrans) {
		checkApplyClip(0, 0, screenWidth, screenHeight);
		currentPaint
				.addDraw(texture, index, x1, y1, x2, y2, x3, y3, x4, y4,
						colorTrans);
	}

	/**
	 * A destw or desth of -1 means the area's own size is used in the clip test.
	 */
	public void drawTexture(GLTextureWrapper texture, int index, int trans,
			int destx, int desty, int destw, int desth, int colorTrans) {
		if (clip != null) {
			int width, height;
			if (trans >= 4) {
				width = desth != -1 ? desth : texture.getAreaHeight(index);
				height = destw != -1 ? destw : texture.getAreaWidth(index);
			} else {
				width = destw != -1 ? destw : texture.getAreaWidth(index);
				height = desth != -1 ? desth : texture.getAreaHeight(index);
			}
			if (!checkApplyClip(destx, desty, width, height)) {
				return;
			}
		}
		currentPaint.addDraw(texture, index, trans, destx, desty, destw, desth,
				colorTrans);
	}

	public void drawTexture(GLTextureWrapper texture, int index, int trans,
			int destx, int desty, int destw, int desth) {
		drawTexture(texture, index, trans, destx, desty, destw, desth,
				colorFilter);
	}

	/**
	 * Batches not owned by this instance are skipped, then the whole list is emptied.
	 */
	public void destroy() {
		int size = paints.size();
		for (int i = 0; i < size; i++) {
			GLPaint gp = paints.get(i);
			if (gp.getOwner() == this) {//被包含的就不再销毁了
				gp.destroy();
			}
		}
		paints.clear();
	}

	public void clear() {
		// Returns to the constructor's state but keeps the existing paintBuffer.
		destroy();
		setFont(Typeface.DEFAULT, 18);
		currentColor = 0xffffffff;
		renderColor = 0xffffffff;
		tx = ty = 0;
		scale = 1;
		clip = null;
		colorFilter = -1;
		newBatch();
		clipApplyed = true;
	}

	/**
	 * Multiplies channel by channel, with -1 as the identity. Colour 0xffff00ff through filter
	 * 0xff00ffff gives alpha 255, red 255*0 = 0, green 0, blue 255*1 = 255, so 0xff0000ff. Results
	 * truncate toward zero.
	 */
	public int filterColor(int color1, int color2) {
		if (color1 == -1) {
			return color2;
		}
		if (color2 == -1) {
			return color1;
		}
		//先转换成浮点数值，然后逐分量相乘实现filter，公式为Cout = Cin * Cf
		float a1 = ((color1 >> 24) & 0xff) / 255f;
		float r1 = ((color1 >> 16) & 0xff) / 255f;
		float g1 = ((color1 >> 8) & 0xff) / 255f;
		float b1 = (color1 & 0xff) / 255f;
		float a2 = ((color2 >> 24) & 0xff) / 255f;
		float r2 = ((color2 >> 16) & 0xff) / 255f;
		float g2 = ((color2 >> 8) & 0xff) / 255f;
		float b2 = (color2 & 0xff) / 255f;
		int a3 = (int) (a1 * a2 * 255);
		int r3 = (int) (r1 * r2 * 255);
		int g3 = (int) (g1 * g2 * 255);
		int b3 = (int) (b1 * b2 * 255);
		return (a3 << 24) | (r3 << 16) | (g3 << 8) | b3;
	}
}
