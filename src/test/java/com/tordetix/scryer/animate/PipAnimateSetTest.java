/*
 * Writes small ctn and pip files into the app's files dir and checks how PipAnimateSet and
 * ImageSet load and draw them. cacheFolder runs before each test: it points ScryerConfig.cachePath
 * at that folder and writes blocks.pip. ctn writes the common layout of images, frames and
 * animations and appends raw bytes after it; sample adds transform blocks, including one of an
 * unknown kind. The draw tests replay GLGraphics onto RecordingGL and compare the recorded vertex
 * and texture coordinate arrays.
 */
package com.tordetix.scryer.animate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordetix.scryer.ScryerConfig;
import com.tordetix.scryer.Utils;
import com.tordetix.scryer.opengl.GLBitmap;
import com.tordetix.scryer.opengl.GLGraphics;
import com.tordetix.scryer.opengl.GLTextureManager;

import gldriver.RecordingGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PipAnimateSetTest {
    static final String LOGO = "piplogo_512.png";
    File cache;

    @Before
    public void cacheFolder() throws IOException {
        cache = RuntimeEnvironment.getApplication().getFilesDir();
        cache.mkdirs();
        ScryerConfig.cachePath = cache.getAbsolutePath();
        GLTextureManager.init(null);
        // One 4x4 block with two frames: 4x2 at 0,0 and 2x2 at 0,2.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // blocks.pip holds an int block count, each block as a GLBitmap, an int frame count and
        // five shorts per frame: block, x, y, width, height.
        d.writeInt(1);
        new GLBitmap(new int[16], 4, 4).save(d);
        d.writeInt(2);
        for (int s : new int[] { 0, 0, 0, 4, 2, 0, 0, 2, 2, 2 }) {
            d.writeShort(s);
        }
        Utils.saveFileData(new File(cache, "blocks.pip"), b.toByteArray());
    }

    /** Pieces are {image, image frame, dx, dy, transition}. */
    static byte[] ctn(String[] images, int[][][] frames, int[][] animations, byte[] blocks) throws IOException {
        // Layout: an int count and UTF name per image; an int frame count, then per frame an int
        // piece count and per piece a byte image, short frame, short dx, short dy and byte
        // transition; an int count and per animation an int length and short frame indices; then
        // the raw block bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(images.length);
        for (String image : images) {
            d.writeUTF(image);
        }
        d.writeInt(frames.length);
        for (int[][] frame : frames) {
            d.writeInt(frame.length);
            for (int[] p : frame) {
                d.writeByte(p[0]);
                d.writeShort(p[1]);
                d.writeShort(p[2]);
                d.writeShort(p[3]);
                d.writeByte(p[4]);
            }
        }
        d.writeInt(animations.length);
        for (int[] animation : animations) {
            d.writeInt(animation.length);
            for (int frame : animation) {
                d.writeShort(frame);
            }
        }
        d.write(blocks);
        return b.toByteArray();
    }

    /** Animation 1 frame 0 is scaled to 200% in grey; frame 2 piece 1 turns 90 degrees around its anchor 1,1. */
    PipAnimateSet sample() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Each block is a four-letter tag, an int payload length and the payload; this unknown
        // block's three bytes must be skipped.
        d.writeBytes("ZZZZ");
        d.writeInt(3);
        d.write(new byte[3]);
        d.writeBytes("AFTF");
        // 27 payload bytes: the int count, the int key and a 19-byte transform made of 1 + 4 + 4 +
        // 2 + 2 + 2 + 4.
        d.writeInt(4 + 4 + 19);
        d.writeInt(1);
        d.writeInt(1 << 16);
        d.writeByte(1);
        d.writeInt(0);
        d.writeInt(0);
        d.writeShort(0);
        d.writeShort(200);
        d.writeShort(200);
        d.writeInt(0xff808080);
        d.writeBytes("PTFM");
        // The length sums the payload written below: three ints, an int pair and 14 bytes of tail.
        d.writeInt(4 + 8 + 4 + 14);
        d.writeInt(1);
        d.writeInt((1 << 16) | 1);
        d.writeInt((1 << 16) | 1);
        d.writeInt(1);
        d.writeInt((2 << 16) | 1);
        d.writeShort(90);
        d.writeShort(100);
        d.writeShort(100);
        d.writeInt(-1);
        // Images are the resource logo and blocks.pip; frame 0 has one piece and frames 1 and 2
        // have two; animation 0 is frames 0 and 1, animation 1 is frame 2.
        Utils.saveFileData(new File(cache, "sample.ctn"), ctn(new String[] { LOGO, "blocks.pip" },
                new int[][][] { { { 0, 0, -32, -32, 0 } }, { { 1, 0, 0, 0, 0 }, { 1, 1, 10, 0, 2 } },
                        { { 1, 0, 0, 0, 0 }, { 1, 1, 5, 5, 0 } } },
                new int[][] { { 0, 1 }, { 2 } }, b.toByteArray()));
        return new PipAnimateSet("sample.ctn");
    }

    @Test
    public void loadsImagesFramesAnimationsAndTheirTransformsSkippingUnknownBlocks() throws IOException {
        PipAnimateSet set = sample();
        assertEquals(2, set.images.length);
        assertEquals(2, set.getAnimateLength(0));
        assertEquals(1, set.getAnimateLength(1));
        // Running piece offsets: frames with 1, 2 and 2 pieces start at 0, 1 and 3, and 5 is the
        // total.
        assertEquals("[0, 1, 3, 5]", Arrays.toString(set.framePos));
        assertEquals(200, set.animateFrameTransform[set.animatePos[1]].scalex);
        // Only animation 1's frame got a transform, so the slot for animation 0 frame 1 stays
        // null.
        assertNull(set.animateFrameTransform[1]);
        PieceTransform turned = set.pieceTransform[set.framePos[2] + 1];
        assertEquals("90 1 1", turned.rotate + " " + turned.anchorx + " " + turned.anchory);
        PieceTransform anchored = set.pieceTransform[set.framePos[1] + 1];
        assertEquals("0 100 -1 1", anchored.rotate + " " + anchored.scalex + " " + anchored.color + " " + anchored.anchory);
        assertNull(set.pieceTransform[set.framePos[1]]);
        PipAnimateFramePiece piece = new PipAnimateFramePiece();
        // Piece index 2 is framePos[1] + 1, the second piece of frame 1, which has a transform.
        set.selectPiece(2, true, piece);
        assertEquals("1 1 10 0 2 true", piece.imageID + " " + piece.iframe + " " + piece.dx + " " + piece.dy + " "
                + piece.transition + " " + piece.transform);
        // Before a cached file exists, the name loads from resources with one image; the two-image
        // file written next to it then takes precedence.
        assertEquals(1, new PipAnimateSet("piplogo_512.ctn").images.length);
        Utils.saveFileData(new File(cache, "piplogo_512.ctn"), ctn(new String[] { LOGO, LOGO }, new int[0][][],
                new int[0][], new byte[0]));
        assertEquals(2, new PipAnimateSet("piplogo_512.ctn").images.length);
    }

    @Test
    public void drawsEveryPieceOfTheFrameWithItsTransforms() throws IOException {
        PipAnimateSet set = sample();
        GLGraphics g = new GLGraphics();
        // Animation 0 frame 1 at 100,100 with y negated: the 4x2 piece spans x 100..104 and y
        // -100..-102; the piece at dx 10 spans 110..112 with its x order reversed by transition 2.
        set.drawAnimateFrame(g, 0, 1, 100, 100);
        RecordingGL r = new RecordingGL();
        g.apply(r.gl);
        // frame 1: a 4x2 piece at the origin, then the 2x2 frame mirrored at 10,0
        assertEquals("vertices [100,-100,100,-102,104,-100,100,-102,104,-100,104,-102,"
                + "112,-100,112,-102,110,-100,112,-102,110,-100,110,-102]", r.find("vertices").get(0));
        g = new GLGraphics();
        // At 200% the 4x2 piece becomes 8x4 (100..108, -100..-104) and the piece at 5,5 moves to
        // 110,110 and spans 4x4.
        set.drawAnimateFrame(g, 1, 0, 100, 100);
        r = new RecordingGL();
        g.apply(r.gl);
        // frame 2 at 200%: the 4x2 piece, then the 2x2 piece at 5,5 turned 90 degrees around 6,6
        assertEquals("vertices [100,-100,100,-104,108,-100,100,-104,108,-100,108,-104,"
                + "114,-110,110,-110,114,-114,110,-110,114,-114,110,-114]", r.find("vertices").get(0));
        // The grey 0x80 channel of 0xff808080 is 128 / 255 = 0.5019608.
        assertTrue(r.calls.contains("glColor4f(0.5019608, 0.5019608, 0.5019608, 1.0)"));
    }

    @Test
    public void imageSetsDrawPngTilesAndPipImageFrames() throws IOException {
        ImageSet png = new ImageSet(Utils.loadResourceData(LOGO));
        // A PNG gives one 64x64 frame and no blocks.
        assertEquals("1 0 64 64", png.getFrameCount() + " " + png.getBlockCount() + " " + png.getFrameWidth(0) + " "
                + png.getFrameHeight(0));
        ImageSet pip = new ImageSet(Utils.loadFileData(new File(cache, "blocks.pip")));
        assertEquals("2 1 2 2", pip.getFrameCount() + " " + pip.getBlockCount() + " " + pip.getFrameWidth(1) + " "
                + pip.getFrameHeight(0));
        png.bindTexture("p", LOGO);
        pip.bindTexture("p", "blocks.pip");
        Object texture = pip.getTexture();
        // Binding the same name a second time keeps the texture object.
        pip.bindTexture("p", "blocks.pip");
        assertSame(texture, pip.getTexture());
        GLGraphics g = new GLGraphics();
        png.drawFrame(g, 0, 100, 100, 0, GLGraphics.HCENTER | GLGraphics.VCENTER);
        pip.drawFrame(g, 1, 10, 10, 0, GLGraphics.RIGHT | GLGraphics.BOTTOM);
        RecordingGL r = new RecordingGL();
        g.apply(r.gl);
        // Centered at 100,100, the 64-pixel logo spans 68..132 on both axes.
        assertEquals("vertices [68,-68,68,-132,132,-68,68,-132,132,-68,132,-132]", r.find("vertices").get(0));
        // Anchored at the right and bottom at 10,10, the 2x2 frame spans 8..10, and its place at
        // 0,2 in the 4x4 bitmap gives u 0..0.5 and v 0.5..1.
        assertEquals("vertices [8,-8,8,-10,10,-8,8,-10,10,-8,10,-10]", r.find("vertices").get(1));
        assertEquals("texcoords [0.0,0.5,0.0,1.0,0.5,0.5,0.0,1.0,0.5,0.5,0.5,1.0]", r.find("texcoords").get(1));
    }

    @Test
    public void aMissingImageOrATruncatedFileThrows() throws IOException {
        Utils.saveFileData(new File(cache, "lost.ctn"), ctn(new String[] { "lost.png" }, new int[0][][], new int[0][],
                new byte[0]));
        try {
            // The listed image "lost.png" does not exist, so loading fails with
            // FileNotFoundException.
            new PipAnimateSet("lost.ctn");
            fail();
        } catch (FileNotFoundException expected) {
        }
        byte[] whole = ctn(new String[] { LOGO }, new int[][][] { { { 0, 0, 0, 0, 0 } } }, new int[][] { { 0 } },
                new byte[] { 'P', 'T', 'F', 'M', 0, 0, 0, 9 });
        // At 30 bytes the cut falls inside the first piece (4 + 17 + 4 + 4 bytes precede it); the
        // whole file ends inside the PTFM payload; both throw EOFException.
        for (int cut : new int[] { 30, whole.length }) {
            Utils.saveFileData(new File(cache, "cut.ctn"), Arrays.copyOf(whole, cut));
            try {
                new PipAnimateSet("cut.ctn");
                fail();
            } catch (EOFException expected) {
            }
        }
    }
}
