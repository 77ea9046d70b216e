/*
 * Glyph atlas and string cache for drawing text with GL. Characters are rasterized on demand with
 * an Android Paint into small bitmaps placed row by row in the atlas, queued, and uploaded by bind
 * on the GL thread. charIndices maps each char to its area in wrapper. drawString and draw3DString
 * build one batched paint per distinct string, cached in a HashMap and in a circular list kept in
 * use order, and draw it by translating from where it was built. When the atlas fills, every glyph
 * and cached string is discarded and the current string is rebuilt.
 */
package com.tordetix.scryer.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLFontTexture extends GLTexture {
	protected Paint fontPaint;
	/**
	 * Parallel queues of glyph bitmaps and their atlas positions, filled by addChar and drained by
	 * bind. All three are changed only under the pendingBitmap lock.
	 */
	protected List<Bitmap> pendingBitmap = new ArrayList<Bitmap>();
	protected List<Integer> pendingBitmapX = new ArrayList<Integer>();
	protected List<Integer> pendingBitmapY = new ArrayList<Integer>();
	protected transient Canvas canvas = new Canvas();
	protected GLTextureWrapper wrapper;
	/**
	 * One entry per UTF-16 char: -1 means the char is not in the atlas; otherwise the entry is the
	 * area index, read back masked with 0xffff.
	 */
	protected short[] charIndices;
	protected int currentX;
	protected int currentY;
	protected int lineHeight;
	protected int baseline;
	protected int fontSize;
	protected Typeface typeface;
	/**
	 * Extra factor applied to drawn sizes; it also selects linear filtering at 1 or above and
	 * nearest filtering below 1.
	 */
	protected float scale;
	
	protected static class DrawTextBufferNode{
		/**
		 * The position the string was first built at; drawing translates from this point to the
		 * requested position.
		 */
		public int refx;
		public int refy;
		public GLPaint.AtomicPaint paint;
		public GLPaint.AtomicPaint backgroundPaint;
		public DrawTextBufferNode prev;
		public DrawTextBufferNode next;
		public int lastDrawTick;
		public String str;
	}
	
	/**
	 * The most recently used node; its prev is the least recently used node, which is the one
	 * eviction checks.
	 */
	protected DrawTextBufferNode bufferHead = null;
	protected HashMap<String, DrawTextBufferNode> bufferSearchTable = new HashMap<String, DrawTextBufferNode>();
	
	public GLFontTexture(Typeface typeface, int fontSize, int width, int height, float scale) {
		this.width = width;
        this.height = height;
        this.loaded = false;
        
        this.typeface = typeface;
        this.fontSize = fontSize;
        this.scale = scale;
    	this.fontPaint = new Paint();
    	fontPaint.setTypeface(typeface);
    	fontPaint.setAntiAlias(true);
    	fontPaint.setColor(0xFFFFFFFF);
    	fontPaint.setTextSize(fontSize);
    	Paint.FontMetricsInt fm = fontPaint.getFontMetricsInt();
    	// top is negative, so, for example, top -23 and bottom 6 give a lineHeight of 29 and a
    	// baseline of 23, which places a glyph's top at row 0 of its bitmap.
    	lineHeight = fm.bottom - fm.top;
    	baseline = -fm.top;
    	currentX = 0;
    	currentY = 0;
    	charIndices = new short[0x10000];
    	Arrays.fill(charIndices, (short)-1);
    	wrapper = new GLTextureWrapper(this, 100);
	}
	
	public boolean isFont(Typeface typeface, int fontSize){
		return this.typeface == typeface && this.fontSize == fontSize;
	}
	
    protected void clearBuffer(){
    	if(bufferHead != null){
    		DrawTextBufferNode ptr = this.bufferHead;
    		do{
    			GLBufferManager.release(ptr.paint.texturePointer);
    			GLBufferManager.release(ptr.paint.vertexPointer);
    			if(ptr.backgroundPaint != null){
        			GLBufferManager.release(ptr.backgroundPaint.texturePointer);
        			GLBufferManager.release(ptr.backgroundPaint.vertexPointer);
    			}
    			ptr = ptr.next;
    		}while(ptr != this.bufferHead);
    		this.bufferHead = null;
    		this.bufferSearchTable.clear();
    	}
    }
    
    @Override
    public void destroy(GL10 gl) {
        if (loaded && gl != null) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glDeleteTextures(1, new int[] { this.textureID }, 0);
			loaded = false;
			GLTextureManager.textureCounter--;
        }
        
        clearBuffer();
    }

	@Override
	public void bind(GL10 gl) {
        if (!loaded) {
			int[] ids = new int[1];
			gl.glGenTextures(1, ids, 0);
			this.textureID = ids[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			if (scale >= 1) {
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			} else {
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,	GL10.GL_NEAREST);
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			}
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
			
			// Allocates the full atlas with no pixel data; glyphs arrive later through
			// texSubImage2D below.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.width, this.height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
	
			loaded = true;
			GLTextureManager.textureCounter++;
		}
		else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureID);
		}
		
		// Upload glyph bitmaps queued by addChar
		synchronized(pendingBitmap){
			if (pendingBitmap.size() > 0) {
				for (int i = 0; i < pendingBitmap.size(); i++) {
					Bitmap newImg = pendingBitmap.get(i);
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, pendingBitmapX.get(i), pendingBitmapY.get(i), newImg);
				}
				pendingBitmap.clear();
				pendingBitmapX.clear();
				pendingBitmapY.clear();
			}
		}

	}
	
	protected boolean addChar(char ch){
		String charString = "" + ch;
		int charWidth = (int)fontPaint.measureText(charString);
		// Starts a new row when the glyph would pass the right edge. For example, with width 256,
		// currentX 250 and a glyph 10 wide, placement moves to x 0, one lineHeight down.
		if(currentX + charWidth > this.width){
			currentX = 0;
			currentY += this.lineHeight;
		}
		// When the row would pass the bottom, the whole atlas restarts empty and every cached
		// string is dropped, since their areas are now invalid. The glyph is not added, and false
		// tells the caller to rebuild. For example, height 256, lineHeight 29 and currentY 232
		// give 261, which triggers the reset.
		if(currentY + this.lineHeight > this.height){
			currentX = 0;
			currentY = 0;
			Arrays.fill(charIndices, (short)-1);
    		synchronized(pendingBitmap){
    			pendingBitmap.clear();
    			pendingBitmapX.clear();
    			pendingBitmapY.clear();
    		}
			wrapper.clear();
			clearBuffer();
			return false;
		}
		Bitmap bmp = Bitmap.createBitmap(charWidth, this.lineHeight, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bmp);
		canvas.drawText(charString, 0, baseline, fontPaint);
		synchronized(pendingBitmap){
			pendingBitmap.add(bmp);
			pendingBitmapX.add(currentX);
			pendingBitmapY.add(currentY);
		}
		charIndices[ch & 0xFFFF] = (short)wrapper.defineArea(currentX, currentY, charWidth, this.lineHeight);
		currentX += charWidth;
		return true;
	}
	
	public int getFontHeight(int fontSize){
		// Applies the integer ratio first, then the scale, and rounds up. For example, with
		// lineHeight 29, built at size 20, asked for 30, scale 1.5: 29*30/20 = 43, 43*1.5 = 64.5,
		// giving 65.
		int fontHeight = lineHeight * fontSize / this.fontSize;
		float scale2 = fontHeight * this.scale;
		return (int) Math.ceil(scale2);
	}
	
	public int stringWidth(String str, int fontSize){
		int strWidth = (int)fontPaint.measureText(str) * fontSize / this.fontSize;
		float scale2 = strWidth * this.scale;
		return (int) Math.ceil(scale2);
	}
	
	public void draw3DString(GLGraphics target, String str, int x1, int y1, int centerColor, int edgeColor, int fontSize){
		if (str != null && str.length() != 0) {
			// Shifting by one keeps the outline copies drawn at offset -1 from falling left of or
			// above the requested point.
			x1++;
			y1++;
			DrawTextBufferNode node = getBufferedStringPaint(str, x1, y1, true);
			if(fontSize == this.fontSize){
				target.translate(x1 - node.refx, y1 - node.refy);
				target.drawBatch(node.backgroundPaint,  edgeColor);
				target.drawBatch(node.paint, centerColor);
				target.translate(node.refx - x1, node.refy - y1);
			}else{
				float oldScale = target.getScale();
				float newScale = (float)fontSize / (float)(this.fontSize);
				target.translate(x1 - node.refx * newScale, y1 - node.refy * newScale);
				target.setScale(newScale * oldScale);
				target.drawBatch(node.backgroundPaint,  edgeColor);
				target.drawBatch(node.paint, centerColor);
				target.setScale(oldScale);
				target.translate(-x1 + node.refx * newScale, -y1 + node.refy * newScale);
			}
		}
	}
	
	public void drawString(GLGraphics target, String str, int x, int y, int color, int fontSize){
		if (str != null && str.length() != 0) {
			DrawTextBufferNode node = getBufferedStringPaint(str, x, y, false);
			float scale2 = ((float)fontSize / (float)(this.fontSize)) * this.scale;
			if(scale2 < 0.99f || scale2 > 1.01f){
				float oldScale = target.getScale();
				// The offset x - refx*scale2 makes the cached point refx land on x once scaled.
				// For example, refx 10, x 50 and scale 2 give an offset of 30, and 10*2 + 30 = 50.
				// The second translate undoes the offset.
				target.translate(x - node.refx * scale2, y - node.refy * scale2);
				target.setScale(scale2 * oldScale);
				target.drawBatch(node.paint, color);
				target.setScale(oldScale);
				target.translate(-x + node.refx * scale2, -y + node.refy * scale2);
			}else{
				target.translate(x - node.refx, y - node.refy);
				target.drawBatch(node.paint, color);
				target.translate(node.refx - x, node.refy - y);
			}
		}
	}

	protected DrawTextBufferNode getBufferedStringPaint(String str, int x, int y, boolean back) {
    	// The cache is keyed by text alone, so a hit ignores x and y; callers correct for refx and
    	// refy.
    	DrawTextBufferNode ret = this.bufferSearchTable.get(str);
    	if(ret != null){
    		ret.lastDrawTick = GLGraphics.tick;
    		// Moves the hit to the head by unlinking it, then splicing it between the old head's
    		// prev and the old head.
    		if(ret != bufferHead){
    			ret.next.prev = ret.prev;
    			ret.prev.next = ret.next;
    			ret.prev = this.bufferHead.prev;
    			ret.next = this.bufferHead;
    			ret.prev.next = ret;
    			bufferHead.prev = ret;
    			bufferHead = ret;
    		}
			if (back) {
				if (ret.backgroundPaint == null) {
					createBackground(ret);
				}
			}
    	}else{
			int len = str.length();
			GLPaint p = new GLPaint(0, 0, 1, null, new GLPaintBuffer(
					str.length() * 2));
			int xx = x;
			for (int i = 0; i < len; i++) {
				int ch = str.charAt(i) & 0xffff;
				if (charIndices[ch] == (short) -1) {
					if (!addChar((char) ch)) {
						// The atlas was reset, so the string is built again from its first
						// character (i becomes 0 after the increment) in a new paint.
						p = new GLPaint(0, 0, 1, null, new GLPaintBuffer(str.length() * 2));
						xx = x;
						i = -1;
						continue;
					}
				}
				int index = charIndices[ch] & 0xffff;
				p.addDraw(wrapper, index, 0, xx, y, -1);
				xx += wrapper.getAreaWidth(index);
			}
			p.endDraw();
			
			ret = new DrawTextBufferNode();
			ret.str = str;
			ret.refx = x;
			ret.refy = y;
			ret.paint = p.atomics.get(0);
			ret.lastDrawTick = GLGraphics.tick;
			
			bufferSearchTable.put(str, ret);
			// bufferHead is also null here if the atlas was reset during the build, because
			// addChar cleared the ring through clearBuffer.
			if(bufferHead == null){
				ret.next = ret;
				ret.prev = ret;
				bufferHead = ret;
			}else{
				ret.prev = bufferHead.prev;
				ret.next = bufferHead;
				ret.prev.next = ret;
				bufferHead.prev = ret;
				bufferHead = ret;
				// At most one node, the tail, is evicted per new string, and only if it has been
				// unused for more than five ticks. For example, at tick 100 a tail last drawn at
				// 94 is evicted, while one drawn at 95 stays.
				if(bufferHead.prev.lastDrawTick < GLGraphics.tick - 5){
					DrawTextBufferNode remove = bufferHead.prev;
					bufferSearchTable.remove(remove.str);
					remove.prev.next = bufferHead;
					bufferHead.prev = remove.prev;
					GLBufferManager.release(remove.paint.texturePointer);
					GLBufferManager.release(remove.paint.vertexPointer);
					if(remove.backgroundPaint != null){
						GLBufferManager.release(remove.backgroundPaint.texturePointer);
						GLBufferManager.release(remove.backgroundPaint.vertexPointer);
					}
				}
			}
			if (back) {
				createBackground(ret);
			}
    	}
    	return ret;
	}
	
	/**
	 * Draws each glyph at its eight neighbouring offsets, leaving out the center, to form a
	 * one-pixel outline. It reads charIndices unchecked, so the string's chars must already be in
	 * the atlas from building the node's main paint.
	 */
	protected void createBackground(DrawTextBufferNode node){
		int len = node.str.length();
		GLPaint p = new GLPaint(0, 0, 1, null, new GLPaintBuffer(
				len * 16));
		int x = node.refx;
		int y = node.refy;
		for (int i = 0; i < len; i++) {
			int ch = node.str.charAt(i) & 0xffff;
			
			int index = charIndices[ch] & 0xffff;
			p.addDraw(wrapper, index, 0, x -1, y -1, -1);
			p.addDraw(wrapper, index, 0, x, y -1, -1);
			p.addDraw(wrapper, index, 0, x +1, y -1, -1);
			p.addDraw(wrapper, index, 0, x -1, y, -1);
			p.addDraw(wrapper, index, 0, x +1, y, -1);
			p.addDraw(wrapper, index, 0, x -1, y +1, -1);
			p.addDraw(wrapper, index, 0, x, y +1, -1);
			p.addDraw(wrapper, index, 0, x +1, y +1, -1);

			x += wrapper.getAreaWidth(index);
		}
		p.endDraw();
		node.backgroundPaint = p.atomics.get(0);
	}
	
}
