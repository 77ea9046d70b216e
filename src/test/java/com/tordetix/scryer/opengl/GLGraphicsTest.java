/*
 * Exercises GLGraphics, which records drawing calls into batches that apply later replays onto a
 * GL; RecordingGL captures those calls as strings. The tests check vertex order with y negated and
 * the order of colours and draws. They also check how translation, scale and clip split or cull
 * batches, and the scissor values that result. Further tests cover text drawn from a GLFontTexture
 * atlas with its string cache, texture packing and upload through GLTextureManager, and replaying
 * another graphics' batches with buffer pooling. The helpers box and landedX reduce recorded calls
 * to bounding boxes and screen x positions. @Before sets the shared static screen size and calls
 * GLTextureManager.init(null).
 */
package com.tordetix.scryer.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import gldriver.RecordingGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLGraphicsTest {
    @Before
    public void screen() {
        // The screen height turns a top-down clip into the bottom-up scissor: a clip at y 100 with
        // height 50 becomes 320 - 100 - 50 = 170.
        GLGraphics.screenWidth = 480;
        GLGraphics.screenHeight = 320;
        GLTextureManager.init(null);
    }

    /**
     * Replays everything g has recorded onto a fresh RecordingGL.
     */
    static RecordingGL apply(GLGraphics g) {
        RecordingGL r = new RecordingGL();
        g.apply(r.gl);
        return r;
    }

    @Test
    public void shapesReachGlInTheirColourWithYTurnedUp() {
        GLGraphics g = new GLGraphics();
        g.setColor(0xff0000);
        g.fillRect(10, 20, 30, 40);
        g.fillTriangle(0, 0, 5, 0, 0, 5);
        g.setColor(0x00ff00);
        g.drawRect(1, 2, 3, 4);
        g.drawLine(1, 2, 3, 4);
        g.setColor(0x0000ff);
        g.fillRoundRect(0, 0, 20, 20, 4, 4);
        g.drawRoundRect(0, 0, 20, 20, 4, 4);
        g.fillArc(50, 50, 20, 20, 0, 90);
        g.drawArc(50, 50, 20, 20, 0, 90);
        RecordingGL r = apply(g);
        List<String> v = r.find("vertices");
        // fillRect(10, 20, 30, 40) gives two triangles over x 10 to 40 and y -20 to -60. The
        // triangle of the same colour joins the same list, making nine vertices in one draw.
        assertEquals("vertices [10,-20,10,-60,40,-20,10,-60,40,-20,40,-60,0,0,5,0,0,-5]", v.get(0));
        assertEquals("vertices [1,-2,1,-5,3,-5,3,-2,0,-2]", v.get(1));
        assertEquals("vertices [1,-2,3,-4]", v.get(2));
        assertTrue(v.get(v.size() - 2).startsWith("vertices [60,-60,70,-60,69,-60,"));
        assertTrue(v.get(v.size() - 1).startsWith("vertices [70,-60,69,-60,"));
        // Counts of the draws in each of the two draw modes used.
        assertEquals(11, r.find("glDrawArrays(3, 0,").size());
        assertEquals(3, r.find("glDrawArrays(4, 0,").size());
        List<String> c = r.calls;
        // Each colour is set before the draws that use it; blue comes only after the line's
        // two-vertex draw.
        assertTrue(c.indexOf("glColor4f(1.0, 0.0, 0.0, 1.0)") < c.indexOf("glDrawArrays(4, 0, 9)"));
        assertTrue(c.indexOf("glColor4f(0.0, 1.0, 0.0, 1.0)") < c.indexOf("glDrawArrays(3, 0, 5)"));
        assertTrue(c.indexOf("glColor4f(0.0, 0.0, 1.0, 1.0)") > c.indexOf("glDrawArrays(3, 0, 2)"));
    }

    @Test
    public void batchesKeepTheirTranslationScaleAndClip() {
        GLGraphics g = new GLGraphics();
        g.fillRect(0, 0, 10, 10);
        g.translate(5, 6);
        g.fillRect(0, 0, 10, 10);
        g.setScale(2);
        g.fillRect(0, 0, 10, 10);
        // Each change of translation or scale starts a new batch, so three fills under three
        // transforms make three batches.
        assertEquals(3, g.getPaintCount());
        g.setScale(1);
        g.translate(-5, -6);
        // Restoring scale and translation opens a fourth batch that is still empty.
        assertEquals(4, g.getPaintCount());
        g.setClip(100, 100, 50, 50);
        g.fillRect(0, 0, 10, 10);
        g.fillRect(120, 120, 10, 10);
        // The fill outside the clip is dropped, and the one wholly inside it goes into the fourth
        // batch without opening another.
        assertEquals(4, g.getPaintCount());
        g.fillRect(140, 140, 20, 20);
        // A fill that crosses the clip edge, spanning 140 to 160 against a clip of 100 to 150,
        // needs a batch of its own.
        assertEquals(5, g.getPaintCount());
        RecordingGL r = apply(g);
        assertEquals(5, r.find("vertices").size());
        List<String> c = r.calls;
        // Translation reaches GL with y negated and before the scale.
        assertTrue(c.indexOf("glTranslatef(5.0, -6.0, 0.0)") < c.indexOf("glScalef(2.0, 2.0, 1.0)"));
        int scissor = c.indexOf("glScissor(100, 170, 50, 50)");
        // Scissoring is enabled just before the single scissor call, and the crossing fill is the
        // vertex list three calls after it.
        assertEquals("glEnable(3089)", c.get(scissor - 1));
        assertEquals("vertices [140,-140,140,-160,160,-140,140,-160,160,-140,160,-160]", c.get(scissor + 3));
        assertEquals(1, r.find("glScissor").size());
    }

    @Test
    public void clipRectIntersectsAndDrawsOutsideAreDropped() {
        GLGraphics g = new GLGraphics();
        g.setClip(0, 0, 100, 100);
        g.clipRect(50, 60, 100, 100);
        assertEquals(50, g.getClipX());
        assertEquals(40, g.getClipHeight());
        g.clipRect(0, 0, 10, 10);
        assertEquals(0, g.getClipWidth());
        g.fillRect(0, 0, 480, 320);
        g.drawRect(50, 60, 5, 5);
        assertTrue(apply(g).find("vertices").isEmpty());
        g.setClip(0, 0, 480, 320);
        g.fillRect(0, 0, 1, 1);
        assertEquals(1, apply(g).find("vertices").size());
    }

    @Test
    public void drawsWithoutTheirOwnBoxCheckStillApplyAPendingClip() {
        GLTextureWrapper w = new GLTextureWrapper(new GLTexture(4, 4, null, null), 1);
        w.defineArea(0, 0, 4, 4);
        GLGraphics g = new GLGraphics();
        g.setClip(0, 0, 100, 100);
        g.fillTriangle(90, 90, 120, 90, 90, 120);
        g.setClip(0, 0, 50, 50);
        g.drawTextureRotate(w, 0, 0, 0, 90, 60, 60);
        g.setClip(0, 0, 40, 40);
        g.drawTextureFree(w, 0, 30, 30, 60, 30, 60, 60, 30, 60, -1);
        // None of these three draws checks its own box, yet each still emits the clip set before
        // it: 320 - 100 = 220, 320 - 50 = 270 and 320 - 40 = 280.
        assertEquals("[glScissor(0, 220, 100, 100), glScissor(0, 270, 50, 50), glScissor(0, 280, 40, 40)]",
                apply(g).find("glScissor").toString());
    }

    static int[] box(String vertices) {
        // Drops the "vertices [" prefix (10 characters) and the closing bracket. The box then
        // holds min x, min y, max x, max y, taking even indices as x and odd ones as y.
        String[] n = vertices.substring(10, vertices.length() - 1).split(",");
        int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
        for (int i = 0; i < n.length; i++) {
            int k = i % 2;
            box[k] = Math.min(box[k], Integer.parseInt(n[i]));
            box[k + 2] = Math.max(box[k + 2], Integer.parseInt(n[i]));
        }
        return box;
    }

    /** The screen x of each draw's leftmost vertex, after the model-view calls that reached GL. */
    static List<Integer> landedX(RecordingGL r) {
        List<Integer> xs = new ArrayList<Integer>();
        // t is the x translation and s the scale: a translate adds its x times the current scale,
        // and a scale multiplies s, as GL composes these calls.
        float t = 0, s = 1;
        for (String c : r.calls) {
            if (c.equals("glLoadIdentity()")) {
                t = 0;
                s = 1;
            } else if (c.startsWith("glTranslatef(")) {
                t += s * Float.parseFloat(c.substring(13, c.indexOf(',')));
            } else if (c.startsWith("glScalef(")) {
                s *= Float.parseFloat(c.substring(9, c.indexOf(',')));
            } else if (c.startsWith("vertices")) {
                xs.add(Math.round(t + s * box(c)[0]));
            }
        }
        return xs;
    }

    @Test
    public void translationIsScaledWithWhatIsDrawn() {
        GLGraphics g = new GLGraphics();
        g.setScale(2);
        g.translate(40, 0);
        g.fillRect(10, 0, 5, 5);
        g.setColor(0xff0000);
        g.fillRect(-30, 0, 5, 5);
        // Translation is scaled along with the fill: 2 * (40 + 10) = 100 and 2 * (40 - 30) = 20.
        assertEquals("[100, 20]", landedX(apply(g)).toString());
        g = new GLGraphics();
        g.setScale(2);
        g.drawString("Qz", 10, 20, 0);
        g.drawString("Qz", 30, 20, 0);
        g.fillRect(30, 20, 4, 4);
        g.drawString("Wy", 30, 20, 0);
        // Under scale 2, strings at x 10 and 30 land at 20 and 60, as the fill at 30 does, and
        // each draw is its own vertex list.
        assertEquals("[20, 60, 60, 60]", landedX(apply(g)).toString());
        GLGraphics src = new GLGraphics();
        src.translate(5, 0);
        src.fillRect(1, 0, 4, 4);
        GLGraphics scaled = new GLGraphics();
        scaled.setScale(2);
        scaled.translate(5, 0);
        scaled.fillRect(1, 0, 4, 4);
        g = new GLGraphics();
        g.setScale(2);
        g.translate(10, 0);
        g.drawBatch(src);
        g.drawBatch(scaled);
        // src's batch lands at 2 * (10 + 5 + 1) = 32. scaled carries its own scale of 2, giving 2
        // * 10 + 2 * 2 * (5 + 1) = 44.
        assertEquals("[32, 44]", landedX(apply(g)).toString());
    }

    @Test
    public void textIsDrawnFromTheAtlasAtItsAnchorAndReused() {
        GLFontTexture font = GLTextureManager.registerFont(Typeface.DEFAULT, 18);
        // Fonts are kept by typeface and size: the same pair returns the same texture, and another
        // size returns a new one.
        assertSame(font, GLTextureManager.registerFont(Typeface.DEFAULT, 18));
        assertNotSame(font, GLTextureManager.registerFont(Typeface.DEFAULT, 20));
        int h = font.getFontHeight(18);
        String[] texts = { "Hi", "Ho", "Hu" };
        int[] anchors = { 0, GLGraphics.HCENTER | GLGraphics.VCENTER, GLGraphics.RIGHT | GLGraphics.BOTTOM };
        // Expected top-left corners for the anchor point 100, 50: unchanged for 0, shifted by half
        // the width and height when centred, and by the whole width and height for right and
        // bottom.
        int[][] corners = { { 100, 50 }, { 100 - font.stringWidth("Ho", 18) / 2, 50 - h / 2 },
                { 100 - font.stringWidth("Hu", 18), 50 - h } };
        for (int i = 0; i < 3; i++) {
            GLGraphics g = new GLGraphics();
            g.setColor(0xffff00);
            g.drawString(texts[i], 100, 50, anchors[i]);
            RecordingGL r = apply(g);
            int[] box = box(r.find("vertices").get(0));
            int w = font.stringWidth(texts[i], 18);
            // The box spans x from the corner to the corner plus the width, and y from -(corner +
            // h) to -corner.
            assertEquals(texts[i] + " box", corners[i][0] + "," + -(corners[i][1] + h) + "," + (corners[i][0] + w) + ","
                    + -corners[i][1], box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
            // 24 numbers are twelve vertices, six for each of the two glyphs.
            assertEquals(24, r.find("vertices").get(0).split(",").length);
            assertTrue(r.calls.contains("glColor4f(1.0, 1.0, 0.0, 1.0)"));
        }
        GLFontTexture.DrawTextBufferNode cached = font.bufferSearchTable.get("Hi");
        int atlasX = font.currentX;
        GLGraphics g = new GLGraphics();
        g.draw3DString("Hi", 10, 10, 0, 0x0000ff);
        g.drawSubstring("xHiy", 1, 2, 30, 30, 0);
        // Drawing Hi again with draw3DString and through drawSubstring reuses the cached node and
        // leaves the atlas position unchanged.
        assertSame(cached, font.bufferSearchTable.get("Hi"));
        assertEquals(atlasX, font.currentX);
        RecordingGL r = apply(g);
        // The 3D string's list holds 192 numbers, eight times the 24 of a plain Hi.
        assertEquals(192, r.find("vertices").get(0).split(",").length);
        assertTrue(r.calls.contains("glColor4f(0.0, 0.0, 1.0, 1.0)"));
        assertEquals(3, r.find("vertices").size());
        assertTrue(r.calls.contains("glBindTexture(3553, 1)"));
    }

    @Test
    public void aStringThatFillsTheAtlasIsBuiltAgainFromItsStart() {
        // A 1 by 1 atlas used only to measure b and the line height.
        GLFontTexture probe = new GLFontTexture(Typeface.DEFAULT, 18, 1, 1, 1);
        int w = (int) probe.fontPaint.measureText("b");
        // An atlas two b-widths wide and one line high, which ab fills, so drawing bc must clear
        // it and build it again from the start.
        GLFontTexture font = new GLFontTexture(Typeface.DEFAULT, 18, 2 * w, probe.lineHeight, 1);
        font.drawString(new GLGraphics(), "ab", 0, 0, -1, 18);
        GLGraphics g = new GLGraphics();
        font.drawString(g, "bc", 10, 0, -1, 18);
        int[] box = box(apply(g).find("vertices").get(0));
        // The box spans 10 to 10 + 2w, two glyphs of width w.
        assertEquals(10 + "," + (10 + 2 * w), box[0] + "," + box[2]);
    }

    @Test
    public void texturesArePackedUploadedDrawnAndDeleted() {
        GLBitmap a = new GLBitmap(new int[4 * 2], 4, 2);
        GLBitmap b = new GLBitmap(new int[3 * 3], 3, 3);
        int[][] pos = new int[2][];
        GLTexture t = GLTextureManager.registerDynamicImage("pool", "img", new GLBitmap[] { a, b }, pos);
        // The 4 by 2 and 3 by 3 bitmaps are packed side by side, with b starting at x 4; the same
        // pool and name return the same texture.
        assertEquals("0,0 4,0", pos[0][0] + "," + pos[0][1] + " " + pos[1][0] + "," + pos[1][1]);
        assertSame(t, GLTextureManager.registerDynamicImage("pool", "img", new GLBitmap[] { a, b }, new int[2][]));
        GLTextureWrapper w = new GLTextureWrapper(t, 1);
        // The first area defined gets index 0; it covers 3 by 2 of b at x 4.
        assertEquals(0, w.defineArea(4, 0, 3, 2));
        GLGraphics g = new GLGraphics();
        for (int trans = 0; trans < 8; trans++) {
            // All eight transforms are drawn with colour 0x80ffffff, whose alpha of 128 / 255
            // gives 0.5019608.
            g.drawTexture(w, 0, trans, 10, 20, 0x80ffffff);
        }
        g.drawTexture(w, 0, 0, 10, 20, 6, 4);
        g.drawTextureRotate(w, 0, 0, 0, 90, 100, 100);
        g.drawTextureFree(w, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1);
        int before = GLTextureManager.textureCounter;
        RecordingGL r = apply(g);
        // Applying uploads the texture, which takes one more texture id.
        assertEquals(before + 1, GLTextureManager.textureCounter);
        // The 7 by 3 packing is allocated as 8 by 4, and the bitmaps are copied in by two
        // sub-image uploads, with b at x 4.
        assertEquals("glTexImage2D(3553, 0, 6408, 8, 4, 0, 6408, 5121, null)", r.find("glTexImage2D").get(0));
        assertEquals(2, r.find("glTexSubImage2D(3553, 0, ").size());
        assertTrue(r.calls.contains("glTexSubImage2D(3553, 0, 4, 0, 3, 3, 6408, 5121, buffer)"));
        assertTrue(r.calls.contains("glColor4f(1.0, 1.0, 1.0, 0.5019608)"));
        String[] v = r.find("vertices").get(0).substring(10).split(",");
        // Across, uv 0.5 is 4 / 8 and 0.875 is 7 / 8; down, 0.5 is 2 / 4.
        String[] uv = r.find("texcoords").get(0).substring(11).split(",");
        // Each quad starts at the area's top-left (0.5, 0.0) and ends at its bottom-right: trans 0
        // puts them at the top-left and bottom-right, 2 (mirror) the top-left at the top-right,
        // 5 (turned 90) the top-left at the top-right of a quad as wide as the area is high.
        assertEquals("10 -20 0.5 0.0 13 -22 0.875 0.5", v[0] + " " + v[1] + " " + uv[0] + " " + uv[1] + " " + v[10]
                + " " + v[11] + " " + uv[10] + " " + uv[11]);
        // Each quad is 6 vertices or 12 numbers, so v[24] starts the quad for trans 2 and v[60]
        // the one for trans 5.
        assertEquals("13 -20", v[24] + " " + v[25]);
        // For trans 5 the quad is 2 wide and 3 high: its first vertex is 12, -20 and its sixth is
        // 10, -23.
        assertEquals("12 -20 10 -23", v[60] + " " + v[61] + " " + v[70] + " " + v[71]);
        // The sized draw stretches the area to 6 by 4 at 10, 20, the rotated draw is placed at
        // 100, 100, and the free draw uses the four corners it is given.
        assertEquals("vertices [10,-20,10,-24,16,-20,10,-24,16,-20,16,-24,100,-100,98,-100,100,-103,98,-100,100,-103,"
                + "98,-103,1,-2,7,-8,3,-4,7,-8,3,-4,5,-6]", r.find("vertices").get(1));
        // clear followed by update on GL deletes texture 1 and returns the counter to its value
        // before the upload.
        GLTextureManager.clear();
        GLTextureManager.update(r.gl);
        assertEquals("glDeleteTextures(1, [1], 0)", r.find("glDeleteTextures").get(0));
        assertEquals(before, GLTextureManager.textureCounter);
    }

    @Test
    public void batchesOfAnotherGraphicsAreDrawnAndTheirBuffersPooled() {
        GLGraphics src = new GLGraphics();
        src.translate(10, 0);
        src.setColor(0xff0000);
        src.fillRect(0, 0, 2, 2);
        GLGraphics g = new GLGraphics();
        g.translate(100, 0);
        g.drawBatch(src);
        g.drawBatch(src, 0xff00ff00);
        // drawBatch2 places src's batch at 50, 60 plus src's own translation of 10, not under g's
        // translation of 100.
        g.drawBatch2(src, 50, 60);
        RecordingGL r = apply(g);
        List<String> c = r.calls;
        // All three replays draw src's single vertex list.
        assertEquals(3, r.find("vertices [0,0,0,-2,2,0,0,-2,2,0,2,-2]").size());
        // Plain drawBatch adds g's translation to src's, 100 + 10 = 110, and the green override
        // comes after it.
        assertTrue(c.indexOf("glTranslatef(110.0, -0.0, 0.0)") < c.indexOf("glColor4f(0.0, 1.0, 0.0, 1.0)"));
        assertTrue(c.indexOf("glTranslatef(60.0, -60.0, 0.0)") > c.indexOf("glColor4f(0.0, 1.0, 0.0, 1.0)"));
        assertTrue(apply(src).calls.contains("glTranslatef(10.0, -0.0, 0.0)"));
        GLShortBuffer vertices = src.paints.get(0).atomics.get(0).vertexPointer;
        g.destroy();
        // Destroying g, which only replayed src, leaves src's buffer out of the pool; destroying
        // src returns it for the next allocation of that size.
        assertNotSame(vertices, GLBufferManager.allocShortBuffer(12));
        src.destroy();
        assertSame(vertices, GLBufferManager.allocShortBuffer(12));
    }
}
