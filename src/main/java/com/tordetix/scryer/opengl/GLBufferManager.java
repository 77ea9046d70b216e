/*
 * Pools GL float and short buffers in capacity classes that double from 12 to 12288 elements.
 * Allocation rounds a request up to its class and reuses the most recently released buffer of that
 * class. Larger requests get an exact-size buffer tagged -1, which release never pools. Release
 * resets a recyclable buffer and returns it to its class list.
 */
package com.tordetix.scryer.opengl;

import java.util.ArrayList;
import java.util.List;

public class GLBufferManager {
	protected static int[] sizes;
	protected static List<GLFloatBuffer>[] floatBufferCache;
	protected static List<GLShortBuffer>[] shortBufferCache;
	
	
	static {
		sizes = new int[]{
				12, 24, 48, 96, 192, 384, 768, 1536, 3072, 6144, 12288
		};
		
		floatBufferCache = new List[sizes.length];
		shortBufferCache = new List[sizes.length];
		
		for(int i = 0; i < sizes.length; i ++) {
			floatBufferCache[i] = new ArrayList<GLFloatBuffer>();
			shortBufferCache[i] = new ArrayList<GLShortBuffer>();
		}
	}
	
	/**
	 * Narrows the table with two comparisons, then scans at most three entries; for example, cap
	 * 100 searches 3..5 and returns index 4 (size 192). Any cap above 12288 gives -1.
	 */
	protected static int getCapIndex(int cap) {
		int start = 0;
		int end = sizes.length;
		
		if(cap <= 384) {		// 0 ~ 5
			if(cap <= 48) {
				end = 3;
			} else {
				start = 3;
				end = 6;
			}
		} else {			// 6 ~ 10
			if(cap <= 3072) {
				start = 6;
				end = 9;
			} else {
				start = 9;
			}
		}
		
		for(int i = start; i < end; i ++) {
			if(sizes[i] >= cap) {
				return i;
			}
		}
		
		return -1;
	}

	public static GLFloatBuffer allocFloatBuffer(int cap) {
		int ind = getCapIndex(cap);
		GLFloatBuffer buf;
		
		if(ind == -1) {
			buf = new GLFloatBuffer(cap, -1);
		} else {
			List<GLFloatBuffer> pool = floatBufferCache[ind];
			
			if(pool.size() > 0) {
				buf = pool.remove(pool.size() - 1);
			} else {
				buf = new GLFloatBuffer(sizes[ind], ind);
			}
		}
		
		return buf;
	}
	
	public static GLShortBuffer allocShortBuffer(int cap) {
		int ind = getCapIndex(cap);
		GLShortBuffer buf;
		
		if(ind == -1) {
			buf = new GLShortBuffer(cap, -1);
		} else {
			List<GLShortBuffer> pool = shortBufferCache[ind];
			
			if(pool.size() > 0) {
				buf = pool.remove(pool.size() - 1);
			} else {
				buf = new GLShortBuffer(sizes[ind], ind);
			}
		}
		
		return buf;
	}
	
	public static void release(GLFloatBuffer buf) {
		if(!buf.isRecyclable()) return;
		
		int ind = buf.capIndex;
		
		if(ind == -1) return;
		
		buf.reset();
		floatBufferCache[ind].add(buf);
	}
	

	public static void release(GLShortBuffer buf) {
		if(!buf.isRecyclable()) return;
		
		int ind = buf.capIndex;
		
		if(ind == -1) return;
		
		buf.reset();
		shortBufferCache[ind].add(buf);
	}
}
