/*
 * Wraps one direct, native-order byte buffer of capacity * 4 bytes, with int and float views over
 * the same memory. Int data written through put can then be handed to GL as a FloatBuffer.
 */
package com.tordetix.scryer.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GLFloatBuffer {
	protected IntBuffer intBuffer;
	protected FloatBuffer floatBuffer;
	protected int capacity;
	protected int capIndex;
	protected ByteBuffer byteBuffer;
	protected boolean recyclable;
	public GLFloatBuffer(int capacity,  int capIndex) {
		this.capacity = capacity;
		this.capIndex = capIndex;
		byteBuffer = ByteBuffer.allocateDirect(capacity * 4)
		.order(ByteOrder.nativeOrder());
		intBuffer = byteBuffer.asIntBuffer();
		floatBuffer =  byteBuffer.asFloatBuffer();
		recyclable = true;
	}
	
	public int getCapacity(){
		return this.capacity;
	}
	
	public void reset(){
		((Buffer) intBuffer).position(0);
		((Buffer) floatBuffer).position(0);
	}
	
	/**
	 * Writes raw int bits, then advances the float view by the same count, since the two views
	 * keep separate positions. For example, putting 8 ints moves both views to position 8.
	 */
	public void put(int[] arr, int off, int len){
		this.intBuffer.put(arr, off, len);
		((Buffer) this.floatBuffer).position(this.floatBuffer.position() + len);
	}
	
	public FloatBuffer getBuffer(){
		return this.floatBuffer;
	}
	public boolean isRecyclable(){
		return recyclable;
	}
	public void setRecyclable(boolean b){
		recyclable = b;
	}
}
