package com.tordetix.scryer.animate;

import com.tordetix.scryer.Platform;
import com.tordetix.scryer.opengl.GLGraphics;
import com.tordetix.scryer.opengl.GLPaint;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Animation set read from a .ctn file. Layout (big-endian, as DataInputStream reads):
 * <ul>
 * <li>int imageCount, then per image a UTF file name; each file is found with
 * Platform.findResource and read as an ImageSet.</li>
 * <li>int frameCount, then per frame int pieceCount and per piece: byte image, short image
 * frame, short dx, short dy, byte transition (MIDP sprite transform 0-7).</li>
 * <li>int animateCount, then per animation int length and length shorts, its frames in
 * order.</li>
 * <li>Up to the end, tagged blocks: 4 ASCII bytes type id, int length, length bytes. A block goes
 * to the extension of that type id (AFTF, PTFM); other tags are skipped.</li>
 * </ul>
 */
public class PipAnimateSet {
	/** Texture pool of the images, so sets that share an image file share its texture. */
	protected static final String POOL = "animate";

	public String[] imageNames;
	public ImageSet[] images;
	/** Every piece of every frame: image (8 bits), transition (8), image frame (16), dx (16), dy (16). */
	public long[] frameData;
	/** The first piece of each frame, then the piece count. */
	public int[] framePos;
	/** The frame of each step of every animation. */
	public int[] animateData;
	/** The first step of each animation, then the step count. */
	public int[] animatePos;
	/** Indexed as animateData; null where a step has no transform. */
	public AnimateFrameTransform[] animateFrameTransform;
	/** Indexed as frameData; null where a piece has no transform. */
	public PieceTransform[] pieceTransform;

	public PipAnimateSet(String name) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(find(name)));
		imageNames = new String[dis.readInt()];
		images = new ImageSet[imageNames.length];
		for (int i = 0; i < images.length; i++) {
			imageNames[i] = dis.readUTF();
			images[i] = new ImageSet(find(imageNames[i]));
		}
		framePos = new int[dis.readInt() + 1];
		frameData = new long[16];
		int pieces = 0;
		for (int f = 0; f + 1 < framePos.length; f++) {
			framePos[f] = pieces;
			int count = dis.readInt();
			for (int i = 0; i < count; i++, pieces++) {
				if (pieces == frameData.length) {
					frameData = Arrays.copyOf(frameData, pieces * 2);
				}
				long image = dis.readUnsignedByte();
				long iframe = dis.readUnsignedShort();
				long dx = dis.readUnsignedShort();
				long dy = dis.readUnsignedShort();
				long transition = dis.readUnsignedByte();
				frameData[pieces] = (image << 56) | (transition << 48) | (iframe << 32) | (dx << 16) | dy;
			}
		}
		framePos[framePos.length - 1] = pieces;
		frameData = Arrays.copyOf(frameData, pieces);
		animatePos = new int[dis.readInt() + 1];
		int steps = 0;
		animateData = new int[0];
		for (int a = 0; a + 1 < animatePos.length; a++) {
			animatePos[a] = steps;
			int length = dis.readInt();
			animateData = Arrays.copyOf(animateData, steps + length);
			for (int i = 0; i < length; i++) {
				animateData[steps++] = dis.readShort();
			}
		}
		animatePos[animatePos.length - 1] = steps;
		PipAnimateSetExtension[] extensions = { new AnimateFrameTransformExtension(this),
				new PieceTransformExtension(this) };
		while (dis.available() > 0) {
			byte[] tag = new byte[4];
			dis.readFully(tag);
			byte[] block = new byte[dis.readInt()];
			dis.readFully(block);
			for (PipAnimateSetExtension extension : extensions) {
				if (extension.getTypeID().equals(new String(tag, "US-ASCII"))) {
					try {
						extension.fromByteArray(block);
					} catch (Exception e) {
						throw new IOException("bad " + extension.getTypeID() + " block", e);
					}
				}
			}
		}
	}

	private static byte[] find(String name) throws FileNotFoundException {
		byte[] data = Platform.findResource(name);
		if (data == null) {
			throw new FileNotFoundException(name);
		}
		return data;
	}

	public int getAnimateLength(int anim) {
		return animatePos[anim + 1] - animatePos[anim];
	}

	/**
	 * Decodes piece index of frameData into out, with its PieceTransform when withTransform is
	 * set (out.transform tells whether it has one).
	 */
	public void selectPiece(int index, boolean withTransform, PipAnimateFramePiece out) {
		long p = frameData[index];
		out.imageID = (int) (p >>> 56);
		out.transition = (int) (p >> 48) & 0xff;
		out.iframe = (int) (p >> 32) & 0xffff;
		out.dx = (short) (p >> 16);
		out.dy = (short) p;
		if (withTransform) {
			PieceTransform t = pieceTransform != null ? pieceTransform[index] : null;
			out.transform = t != null;
			if (t != null) {
				out.anchorx = t.anchorx;
				out.anchory = t.anchory;
				out.scalex = t.scalex;
				out.scaley = t.scaley;
				out.rotate = t.rotate;
				out.color = t.color;
			}
		}
	}

	/**
	 * Draws every piece of the animation's frame with the frame's origin at x, y. A piece with a
	 * transform is scaled (percent) and turned (degrees, clockwise) around its anchor, the frame
	 * transform then turns and scales the whole frame around x, y, and their colours filter it.
	 */
	public void drawAnimateFrame(GLGraphics g, int anim, int frame, int x, int y) {
		int step = animatePos[anim] + frame;
		int f = animateData[step];
		AnimateFrameTransform ft = animateFrameTransform != null ? animateFrameTransform[step] : null;
		if (ft != null && !ft.transform) {
			ft = null;
		}
		PipAnimateFramePiece piece = new PipAnimateFramePiece();
		for (int i = framePos[f]; i < framePos[f + 1]; i++) {
			selectPiece(i, true, piece);
			ImageSet img = images[piece.imageID];
			img.bindTexture(POOL, imageNames[piece.imageID]);
			if (!piece.transform && ft == null) {
				img.drawFrame(g, piece.iframe, x + piece.dx, y + piece.dy, piece.transition);
				continue;
			}
			int w = img.getFrameWidth(piece.iframe);
			int h = img.getFrameHeight(piece.iframe);
			float[] c = piece.transition < 4 ? GLPaint.transCorners(piece.transition, piece.dx, piece.dy, w, h)
					: GLPaint.transCorners(piece.transition, piece.dx, piece.dy, h, w);
			int color = -1;
			if (piece.transform) {
				GLPaint.transform(c, piece.dx + piece.anchorx, piece.dy + piece.anchory, piece.scalex, piece.scaley,
						piece.rotate);
				color = piece.color;
			}
			if (ft != null) {
				GLPaint.transform(c, 0, 0, ft.scalex, ft.scaley, ft.rotate);
				color = g.filterColor(color, ft.color);
			}
			g.drawTextureFree(img.getTexture(), piece.iframe, x + Math.round(c[0]), y + Math.round(c[1]),
					x + Math.round(c[2]), y + Math.round(c[3]), x + Math.round(c[4]), y + Math.round(c[5]),
					x + Math.round(c[6]), y + Math.round(c[7]), g.filterColor(g.getColorFilter(), color));
		}
	}
}
