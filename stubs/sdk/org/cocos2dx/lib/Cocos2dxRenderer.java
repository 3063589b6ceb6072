package org.cocos2dx.lib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

/**
 * Stand-in for the cocos2d-x engine's renderer. The game draws in its native library, which is not
 * run here, so there is nothing to draw.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	/**
	 * Empty; cocos2d-x renders natively here.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
