/*
 * Parses a block of per-frame transform records into the owner's animateFrameTransform array,
 * which gets one slot per entry of animateData. Each record's key picks an animation and a frame
 * within it, and animatePos gives that animation's first slot. Slots without a record stay null.
 */
package com.tordetix.scryer.animate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class AnimateFrameTransformExtension implements PipAnimateSetExtension {
	protected PipAnimateSet owner;
	public AnimateFrameTransformExtension (PipAnimateSet owner) {
		this.owner = owner;
	}
	public String getTypeID () {
		return "AFTF";
	}
	public void fromByteArray (byte[] data) throws Exception {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data)); 
		int count = dis.readInt();
		// The array is sized by animateData, not by count, so it is replaced even when count is
		// zero.
		owner.animateFrameTransform = new AnimateFrameTransform[owner.animateData.length];
		for (int i = 0; i < count; i++) {
			// 高16位为动画索引，低16位为帧索引
			int key = dis.readInt();
			// For key 0x00030002, animation 3 frame 2 lands in slot animatePos[3] + 2.
			int animateIndex = key >> 16;
			int frameIndex = key & 0xFFFF;
			int start = owner.animatePos[animateIndex];
			int findex = start + frameIndex;
			owner.animateFrameTransform[findex] = new AnimateFrameTransform();
			owner.animateFrameTransform[findex].transform = dis.readByte() == 1;
			owner.animateFrameTransform[findex].speedFactor = dis.readInt();
			owner.animateFrameTransform[findex].delay = dis.readInt();
			owner.animateFrameTransform[findex].rotate = dis.readShort();
			owner.animateFrameTransform[findex].scalex = dis.readShort();
			owner.animateFrameTransform[findex].scaley = dis.readShort();
			owner.animateFrameTransform[findex].color = dis.readInt();
		}
	}
}
