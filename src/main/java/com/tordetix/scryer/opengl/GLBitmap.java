/*
 * Holds image data to be copied into a region of the bound GL texture. The data comes from an
 * Android Bitmap with its encoded bytes, from an int pixel array, or from a direct byte buffer.
 * loadToHardware uploads whichever source is set, then drops the bitmap and the pixel array,
 * keeping only the byte buffer. save and load stream the image as type byte 0 with encoded bytes,
 * or type 1 with width, height and raw RGBA bytes. addBorder and fixEdgeColor pad a pixel array
 * before upload.
 */
package com.tordetix.scryer.opengl;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLBitmap {
	protected Bitmap bitmap;
	protected byte[] rawData;
	protected int width;
	protected int height;
	protected int[] pixels;
	protected boolean autoRelease;
	protected ByteBuffer buffer;
	
	/**
	 * 这将采用Android默认Bitmap格式
	 * @param bitmap
	 */
	public GLBitmap(Bitmap bitmap) {
		// Pixels come out as packed ARGB ints and are converted at once so they can be uploaded as
		// GL_RGBA bytes.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		
		this.pixels = pixels;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		
		convertARGB2ABGR();
	}
	
	public void convertARGB2ABGR() {
		for(int i = pixels.length - 1; i >= 0; i --) {
			int x = pixels[i];
			
			// Keeps alpha and green and swaps the red and blue bytes, so 0x11223344 becomes
			// 0x11443322; stored little-endian, that int reads as the bytes R, G, B, A. Masking
			// before the >> 16 keeps the sign bit out of the shift.
			pixels[i] = (x&0xff00ff00) | ((x & 0x000000ff) << 16) | ((x & 0x00ff0000) >> 16); 
		}
	}
	
	public GLBitmap(Bitmap bitmap, byte[] rawData) {
		this(bitmap, rawData, false);
	}
	
	/**
	 * rawData is the encoded image kept for save; with autoRelease set, the bitmap is recycled
	 * after it is uploaded.
	 */
	public GLBitmap(Bitmap bitmap, byte[] rawData, boolean autoRelease) {
		this.bitmap = bitmap;
		this.rawData = rawData;
		
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.autoRelease = autoRelease;
	}
	
	public GLBitmap(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}
	
	public GLBitmap(byte[] rawData, int width, int height) {
		buffer = ByteBuffer.allocateDirect(rawData.length);
		
		buffer.put(rawData);
		// Rewinds the buffer so GL reads from the first byte.
		buffer.position(0);
		
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	} 
	
	public Buffer getBuffer() {
		return buffer != null ? buffer : IntBuffer.wrap(pixels);
	}
	
	public void loadToHardware(GL10 gl, int xOffset, int yOffset) {
		if(bitmap != null) {
			// Bitmap configs that have a matching GL format and type pass them explicitly; for any
			// other config, GLUtils picks them.
			if(bitmap.getConfig() == Config.ARGB_8888) {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);
			} else if(bitmap.getConfig() == Config.ARGB_4444) {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4);
			} else if(bitmap.getConfig() == Config.RGB_565) {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5);
			} else {
				GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, bitmap);
			}
			
			if(autoRelease) {
				bitmap.recycle();
			}
			bitmap = null;
		} else if(pixels != null) {
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, width, height, 
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		} else {
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffset, yOffset, width, height, 
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		}
		
		// The int pixels are released whichever source was used, so a pixel-array image uploads
		// from memory only once.
		pixels = null;
	}
	
	
	/**
	 * 为纹理添加边界
	 */
	public void addBorder() {
		// Works only on the int pixel array; a bitmap or byte-buffer image throws.
		if(pixels == null) throw new IllegalArgumentException();
		
		// Example: a 2x2 image becomes 4x4, with the original placed in rows and columns 1 to 2.
		int[] newBuf = new int[(width + 2) * (height + 2)];
		
		for(int i = 0; i < height; i ++) {
			System.arraycopy(pixels, width * i, newBuf, (i + 1) * (width + 2) + 1, width);
		}
		
		// The left and right border columns copy their nearest inner pixel. This runs before the
		// row copies, so the copied top and bottom rows carry the corner values too.
		for(int i = 1; i < height + 1; i ++) {
			newBuf[(width + 2) * i] = newBuf[(width + 2) * i + 1];
			newBuf[(width + 2) * i + width + 1] = newBuf[(width + 2) * i + width];
		}
		
		System.arraycopy(newBuf, width + 2, newBuf, 0, width + 2);
		System.arraycopy(newBuf, height * (width + 2), newBuf, (height + 1) * (width + 2), width + 2);
		
		pixels = newBuf;
		width += 2;
		height += 2;
		
		fixEdgeColor();
	}

	protected void fixEdgeColor() {
		int[] dirs = new int[8];
		
		dirs[0] = -1;
		dirs[1] = 1;
		dirs[2] = -width;
		dirs[3] = width;
		dirs[4] = -width-1;
		dirs[5] = -width+1;
		dirs[6] = width-1;
		dirs[7] = width+1;
		
		for(int j = 1; j < height - 1; j ++) {
			int baseIndex = j * width;
			for(int i = 1; i < width - 1; i ++) {
				int index = baseIndex + i;
				int val = pixels[index];
				
				// A fully transparent texel takes the RGB of the first neighbour with nonzero
				// alpha (left, right, up, down, then the diagonals) and keeps alpha zero. Filled
				// texels stay transparent and so never feed later ones, which means colour spreads
				// by one texel only. The outer ring is skipped so all eight offsets stay inside
				// the array.
				if((val & 0xff000000) == 0) {
					for(int k = 0; k < 8; k ++) {
						int val2 = pixels[index + dirs[k]];
						
						if((val2 & 0xff000000) != 0) {
							pixels[index] = val2 & 0xffffff;
							break;
						}
					}
				}
			}
		}
	}

	static public GLBitmap load(DataInputStream dis) throws IOException {
		int type = dis.read();
		
		GLBitmap bm;
		if(type == 0) {
			byte[] rawData = new byte[dis.readInt()];
			dis.readFully(rawData);
			
			Options opt = new Options();
			opt.inPreferredConfig = Config.ARGB_8888;
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.length, opt);
			
			// Decoded bitmaps are marked autoRelease, since nothing else holds them.
			bm = new GLBitmap(bitmap, rawData, true);
		} else {
			int width = dis.readInt();
			int height = dis.readInt();
			
			byte[] buff = new byte[dis.readInt()];
			dis.readFully(buff);
			
			bm = new GLBitmap(buff, width, height);
		}
		
		return bm;
	}

	public void save(DataOutputStream dos) throws IOException {
		if(bitmap != null) {
			// The encoded bytes are written rather than decoded pixels, so load decodes them
			// again.
			dos.write(0);
			dos.writeInt(rawData.length);
			dos.write(rawData);
		} else if(pixels != null) {
			dos.write(1);
			dos.writeInt(width);
			dos.writeInt(height);
			
			int count = pixels.length;
			
			dos.writeInt(count * 4);
			
			for(int i = 0; i < count; i ++) {
				int val = pixels[i];
				
				// Writes the low byte first, matching the little-endian layout described in
				// convertARGB2ABGR, so the bytes that load reads into a buffer upload as the same
				// RGBA texels.
				dos.write(val);
				dos.write(val >> 8);
				dos.write(val >> 16);
				dos.write(val >> 24);
			}
		} else if(buffer != null) {
			dos.write(1);
			dos.writeInt(width);
			dos.writeInt(height);
			dos.writeInt(buffer.capacity());
			for(int i = 0; i < buffer.capacity(); i ++) {
				dos.write(buffer.get(i));
			}
		} else
			throw new IllegalArgumentException();
	}
}
