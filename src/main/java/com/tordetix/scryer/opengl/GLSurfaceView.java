package com.tordetix.scryer.opengl;

import android.content.Context;

/**
 * The package's own GL view. GLCanvas creates it unless useSystemGLSurfaceView is set.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	public interface Renderer extends android.opengl.GLSurfaceView.Renderer {
	}

	public GLSurfaceView(Context context) {
		super(context);
	}
}
