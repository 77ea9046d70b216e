/*
 * Holds a fixed-size, direct, native-order ShortBuffer for GL vertex arrays. put copies values in
 * at the buffer's position and advances it, so refilling from the start needs reset first.
 */
package com.tordetix.scryer.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * One direct, native-order buffer of shorts, pooled by GLBufferManager like GLFloatBuffer.
 */
public class GLShortBuffer {
	protected ShortBuffer shortBuffer;
	protected int capacity;
	protected int capIndex;
	protected boolean recyclable;

	public GLShortBuffer(int capacity, int capIndex) {
		this.capacity = capacity;
		this.capIndex = capIndex;
		// Capacity counts 2-byte elements.
		shortBuffer = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		recyclable = true;
	}

	public int getCapacity() {
		return this.capacity;
	}

	public void reset() {
		((Buffer) shortBuffer).position(0);
	}

	/**
	 * Writing past the capacity throws BufferOverflowException from ShortBuffer.put, and nothing
	 * is written.
	 */
	public void put(short[] arr, int off, int len) {
		shortBuffer.put(arr, off, len);
	}

	public ShortBuffer getBuffer() {
		return shortBuffer;
	}

	public boolean isRecyclable() {
		return recyclable;
	}

	public void setRecyclable(boolean b) {
		recyclable = b;
	}
}
