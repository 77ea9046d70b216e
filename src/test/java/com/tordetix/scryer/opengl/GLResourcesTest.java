/*
 * Checks resources that the GL drawing code shares. GLBufferManager pools buffers by size class,
 * and GLFontTexture forgets all glyphs and cached strings when its atlas fills. GLBitmap is saved
 * in its two forms and read back by load, and addBorder pads it.
 */
package com.tordetix.scryer.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.tordetix.scryer.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

@RunWith(RobolectricTestRunner.class)
public class GLResourcesTest {
    @Test
    public void buffersArePooledBySizeClass() {
        // Capacities at each class edge and one past it; 12289 is beyond the largest class, so it
        // maps to -1.
        int[] caps = { 12, 13, 48, 49, 384, 385, 3072, 3073, 12288, 12289 };
        int[] classes = { 0, 1, 2, 3, 5, 6, 8, 9, 10, -1 };
        for (int i = 0; i < caps.length; i++) {
            assertEquals("cap " + caps[i], classes[i], GLBufferManager.getCapIndex(caps[i]));
        }
        GLFloatBuffer pooled = GLBufferManager.allocFloatBuffer(13);
        // 13 is past class 0, so the buffer gets class 1's capacity of 24.
        assertEquals(24, pooled.getCapacity());
        GLBufferManager.release(pooled);
        // A released buffer serves the next request in its class.
        assertSame(pooled, GLBufferManager.allocFloatBuffer(20));
        GLShortBuffer big = GLBufferManager.allocShortBuffer(20000);
        GLBufferManager.release(big);
        // A buffer too big for any class is not pooled.
        assertNotSame(big, GLBufferManager.allocShortBuffer(20000));
        GLShortBuffer kept = GLBufferManager.allocShortBuffer(12);
        // release does not take back a buffer marked not recyclable.
        kept.setRecyclable(false);
        GLBufferManager.release(kept);
        assertNotSame(kept, GLBufferManager.allocShortBuffer(12));
    }

    @Test
    public void aFullAtlasForgetsEveryGlyphAndCachedString() {
        // A 64 by 48 atlas, small enough to fill with a run of characters.
        GLFontTexture font = new GLFontTexture(Typeface.DEFAULT, 18, 64, 48, 1);
        font.drawString(new GLGraphics(), "ab", 0, 0, -1, 18);
        assertTrue(font.charIndices['a'] != -1);
        int added = 0;
        // addChar returns false once the atlas is full, and by then nothing added before it
        // remains.
        while (font.addChar((char) ('c' + added))) {
            added++;
        }
        assertTrue(added > 0);
        assertEquals(-1, font.charIndices['a']);
        assertEquals(0, font.wrapper.areaCount);
        assertTrue(font.pendingBitmap.isEmpty());
        assertNull(font.bufferHead);
        assertTrue(font.bufferSearchTable.isEmpty());
    }

    @Test
    public void bitmapsSaveAndLoadInBothForms() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Raw pixels are saved as ints and read back as bytes lowest first: 0x11223344 gives 44 33
        // 22 11.
        new GLBitmap(new int[] { 0x11223344, 0x55667788 }, 2, 1).save(new DataOutputStream(out));
        byte[] png = Utils.loadResourceData("piplogo_512.png");
        Bitmap bitmap = Utils.loadBitmap(png, 0, png.length);
        // Saved right after the raw bitmap, so one stream yields both forms in order.
        new GLBitmap(bitmap, png).save(new DataOutputStream(out));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        GLBitmap raw = GLBitmap.load(in);
        byte[] bytes = new byte[8];
        ((ByteBuffer) raw.getBuffer()).get(bytes);
        assertArrayEquals(new byte[] { 0x44, 0x33, 0x22, 0x11, (byte) 0x88, 0x77, 0x66, 0x55 }, bytes);
        GLBitmap decoded = GLBitmap.load(in);
        assertEquals(64, decoded.getWidth());
        assertEquals(0xfff09020, decoded.bitmap.getPixel(32, 32));
    }

    @Test
    public void aBorderRepeatsTheEdgesAndTransparentPixelsTakeANeighboursColour() {
        int a = 0xff000001;
        GLBitmap b = new GLBitmap(new int[] { a, 0 }, 2, 1);
        // Two by one grows to four by three, adding one pixel on each side.
        b.addBorder();
        assertEquals(4, b.getWidth());
        assertEquals(3, b.getHeight());
        int[] row = { a, a, 0x000001, 0 };
        int[] pixels = new int[12];
        ((IntBuffer) b.getBuffer()).get(pixels);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                // The middle row repeats its edges, and the transparent pixel takes its
                // neighbour's colour with alpha 0. The rows above and below copy the middle row,
                // except at x 2, which stays 0.
                assertEquals(x + "," + y, y == 1 || x != 2 ? row[x] : 0, pixels[y * 4 + x]);
            }
        }
    }
}
