/*
 * Holds a set of image frames in one of two forms: a PNG or JPEG bitmap cut into a grid of tiles,
 * or a parsed PipImage to which most calls are handed on. In the bitmap form each tile's rectangle
 * is packed into one long. bindTexture uploads the bitmap through GLTextureManager, defines one
 * texture area per tile and then drops the bitmap. drawFrame on that path draws with the texture
 * field, which only bindTexture sets. Frame sizes stay readable from tileRects after binding.
 */
package com.tordetix.scryer.animate;

import android.graphics.Bitmap;

import com.tordetix.scryer.Utils;
import com.tordetix.scryer.opengl.GLBitmap;
import com.tordetix.scryer.opengl.GLGraphics;
import com.tordetix.scryer.opengl.GLTextureManager;
import com.tordetix.scryer.opengl.GLTextureWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class ImageSet {
        public Bitmap[] img;
        protected int tileNum;
        
        protected long[] tileRects;
        private GLTextureWrapper texture;
        public PipImage pipImg;

        public ImageSet (byte[] data) throws IOException {
        	// PNG 或 JPEG 头按普通位图加载，否则按 PipImage 解析
        	if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71 || data[0] == -1 && data[1] == -40 && data[2] == -1) {
        		Bitmap img = Utils.loadBitmap(data, 0, data.length);
        		// A plain image is set up as a 1x1 grid, so it has a single frame covering the
        		// whole bitmap.
        		initSimpleFrameSet(img, img.getWidth(), img.getHeight(), 1, 1);
        	} else {
        		pipImg = new PipImage(new ByteArrayInputStream(data));
        	}
        }

        /**
         * Splits the bitmap into rows*cols tiles of fw by fh in row-major order; with cols 4, tile
         * 5 sits at x = fw, y = fh. Each field takes 16 bits, so values must fit in a short.
         * bindTexture reads bits 14-15 of x as an image index, so x must stay below 0x4000 for
         * that index to read 0.
         */
        public void initSimpleFrameSet(Bitmap img, int fw, int fh, int rows, int cols) {
            this.img = new Bitmap[] { img };
            tileNum = rows * cols;
            tileRects = new long[tileNum];
            long tileWidth = fw;
            long tileHeight = fh;
            for ( int i = 0; i < tileNum; ++i) {
                long tileX = (i % cols) * tileWidth;
                long tileY = (i / cols) * tileHeight;
                // 每个16位依次存放 x, y, 宽, 高
                tileRects[i] = (tileX << 48) | (tileY << 32) | (tileWidth << 16) | (tileHeight);
            }
        }

        public void drawFrame (GLGraphics g, int fid, int x, int y) {
            drawFrame (g, fid, x, y, 0, GLGraphics.TOP | GLGraphics.LEFT);
        }

        public void drawFrame (GLGraphics g, int fid, int x, int y, int trans) {
            drawFrame (g, fid, x, y, trans, GLGraphics.TOP | GLGraphics.LEFT);
        }

        /**
         * A mirror is anchored at its top right, which shifts x left by the full width. Otherwise
         * x,y stay the top-left corner.
         */
        public void drawFrame (GLGraphics g, int fid, int x, int y, int trans, boolean isMirror) {
            if (isMirror)
                drawFrame (g, fid, x, y, trans, GLGraphics.TOP | GLGraphics.RIGHT);
            else
                drawFrame (g, fid, x, y, trans, GLGraphics.TOP | GLGraphics.LEFT);
        }
        
        /**
         * Passing -1 for w and h means the frame's own width and height are used.
         */
        public void drawFrame (GLGraphics g, int fid, int x, int y, int trans, int anchor) {
        	drawFrame(g, fid, x, y, -1, -1, trans, anchor);
        }

        /**
         * On the tile path the anchor shifts the top-left corner by the drawn size. For trans 4
         * and above, width and height swap roles in that shift: RIGHT with w 30 and h 10 moves x
         * left by 10.
         */
        public void drawFrame (GLGraphics g, int fid, int x, int y, int w, int h, int trans, int anchor) {
        	int mx = x, my = y;
        	if (pipImg != null) {
        		try {   
        			pipImg.draw(g, fid, x, y, w, h, trans, anchor);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	} else {
        		long rct = tileRects[fid];
        		int fw = (short) (rct >> 16);
        		if (w == -1) w = fw;
        		int fh = (short) rct;
        		if (h == -1) h = fh;
        		if (trans < 4) {
        			 if ((anchor & GLGraphics.HCENTER) > 0) {
        				 mx -= w / 2;
        			 } else if ((anchor & GLGraphics.RIGHT) > 0) {
        				 mx -= w;
        			 }
        			 if ((anchor & GLGraphics.VCENTER) > 0) {
        				 my -= h / 2;
        			 } else if ((anchor & GLGraphics.BOTTOM) > 0) {
        				 my -= h;
        			 }
        		} else {
        			 if ((anchor & GLGraphics.HCENTER) > 0) {
        				 mx -= h / 2;
        			 } else if ((anchor & GLGraphics.RIGHT) > 0) {
        				 mx -= h;
        			 }
        			 if ((anchor & GLGraphics.VCENTER) > 0) {
        				 my -= w / 2;
        			 } else if ((anchor & GLGraphics.BOTTOM) > 0) {
        				 my -= w;
        			 }        			
        		}
        		g.drawTexture(texture, fid, trans, mx, my, w, h);
        	}
        }

        public int getFrameCount () {
        	return pipImg != null ? pipImg.getFrameCount() : tileNum;
        }

        public int getBlockCount() {
        	// A grid-cut bitmap has no blocks.
        	return pipImg != null ? pipImg.getBlockCount() : 0;
        }
        
        public int getFrameWidth (int frame) {
        	// A negative frame gives 0 instead of indexing the array.
        	return frame < 0 ? 0 : pipImg != null ? pipImg.getWidth(frame) : (int) ((tileRects[frame] >> 16) & 0xFFFF);
        }

        public int getFrameHeight (int frame) {
        	return frame < 0 ? 0 : pipImg != null ? pipImg.getHeight(frame) : (int) (tileRects[frame] & 0xFFFF);
        }
        
        public void bindTexture (String pool, String fileName) {
        	if (pipImg != null) {
        		pipImg.bindTexture(pool, fileName);
        	} else {
            	// Binding happens once; later calls find texture set and do nothing, which matters
            	// because img is cleared below.
            	if (texture == null) {
                	// imagePos is passed in empty, and the area offsets below read
                	// imagePos[iid][0] and [1]. So registerDynamicImage must fill it with each
                	// bitmap's placement.
                	int[][] imagePos = new int[img.length][];
            		GLBitmap[] bmps = new GLBitmap[img.length];
            		int i;
            		for (i = 0; i < img.length; i++) {
            			bmps[i] = new GLBitmap (img[i], new byte[0], true);
            		}
            		texture = new GLTextureWrapper(
            				GLTextureManager.registerDynamicImage (pool, fileName, bmps, imagePos),
            				tileRects.length);
            		for (i = 0; i < tileRects.length; i++) {
            			long rct = tileRects[i];
                		int fx = (short) (rct >> 48);
                		int iid = (fx >> 14) & 3;
                		fx &= 0x3FFF;
                		int fy = (short) (rct >> 32);
                		int fw = (short) (rct >> 16);
                		int fh = (short) rct;
                		texture.defineArea(imagePos[iid][0] + fx, imagePos[iid][1] + fy, fw, fh);
            		}
            		// The bitmap is no longer needed once uploaded; the texture check above keeps
            		// a later bind from reading the cleared array.
            		img = null;
            	}
        	}
        }
        
        public GLTextureWrapper getTexture () {
        	return pipImg != null ? pipImg.getTexture() : texture;
        }
}
