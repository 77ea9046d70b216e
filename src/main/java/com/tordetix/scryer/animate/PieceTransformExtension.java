/*
 * Parses a block of per-piece transforms into the owner's pieceTransform array, which gets one
 * slot per entry of frameData. A first table maps an image-frame key (image ID in the high 16
 * bits, image frame in the low 16) to a packed anchor. Each transform record then looks up its
 * piece through selectPiece to take that anchor, and reads rotate, scale and color from the
 * stream. Pieces with no record whose image frame has an anchor get a default transform.
 */
package com.tordetix.scryer.animate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

public class PieceTransformExtension implements PipAnimateSetExtension {
	protected PipAnimateSet owner;
	public PieceTransformExtension (PipAnimateSet owner) {
		this.owner = owner;
	}
	public String getTypeID () {
		return "PTFM";
	}
	public void fromByteArray (byte[] data) throws Exception {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		int count, i;
		Map<Integer, Integer> imagePieceAnchor = new HashMap<Integer, Integer>();
		count = dis.readInt();
		for (i = 0; i < count; i++) {
			int key = dis.readInt();
			int value = dis.readInt();
			imagePieceAnchor.put(key, value);
		}
		
		count = dis.readInt();
		owner.pieceTransform = new PieceTransform[owner.frameData.length];
		PipAnimateFramePiece piece = new PipAnimateFramePiece();
		for (i = 0; i < count; i++) {
			// 高16位为帧索引，低16位为片段索引
			int key = dis.readInt();
			// framePos gives the frame's first piece; key 0x00020001 targets slot framePos[2] + 1.
			int frameIndex = key >> 16;
			int pieceIndex = key & 0xFFFF;
			int pindex = owner.framePos[frameIndex] + pieceIndex;
			owner.selectPiece(pindex, false, piece);
			int imgid = piece.imageID;
			int imgfr = piece.iframe;
			owner.pieceTransform[pindex] = new PieceTransform();
			int iakey = (imgid << 16) | imgfr;
			if (imagePieceAnchor.containsKey(iakey)) {
				// The anchor packs x in the high 16 bits and y in the low 16, both sign-extended
				// by the short casts.
				int vv = imagePieceAnchor.get(iakey);
				owner.pieceTransform[pindex].anchorx = (short) (vv >> 16);
				owner.pieceTransform[pindex].anchory = (short) vv;
			} else {
				owner.pieceTransform[pindex].anchorx = 0;
				owner.pieceTransform[pindex].anchory = 0;
			}
			owner.pieceTransform[pindex].rotate = dis.readShort();
			owner.pieceTransform[pindex].scalex = dis.readShort();
			owner.pieceTransform[pindex].scaley = dis.readShort();
			owner.pieceTransform[pindex].color = dis.readInt();
		}
		// 没有变换数据但图片帧定义了锚点的片段，使用默认变换
		for (i = 0; i < owner.frameData.length; i++) {
			if (owner.pieceTransform[i] == null) {
				// Pieces with no record whose image frame has no anchor stay null.
				owner.selectPiece(i, false, piece);
				int imgid = piece.imageID;
				int imgfr = piece.iframe;
				int iakey = (imgid << 16) | imgfr;
				if (imagePieceAnchor.containsKey(iakey)) {
					owner.pieceTransform[i] = new PieceTransform();
					int vv = imagePieceAnchor.get(iakey);
					owner.pieceTransform[i].anchorx = (short) (vv >> 16);
					owner.pieceTransform[i].anchory = (short) vv;
					owner.pieceTransform[i].rotate = 0;
					// The defaults are no rotation, scale 100 on both axes and color -1, which has
					// all bits set.
					owner.pieceTransform[i].scalex = 100;
					owner.pieceTransform[i].scaley = 100;
					owner.pieceTransform[i].color = -1;
				}
			}
		}
	}
}
