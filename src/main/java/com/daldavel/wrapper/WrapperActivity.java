package com.daldavel.wrapper;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * Hosts the game's GLSurfaceView and its WrapperRenderer, and passes the activity's lifecycle and
 * focus changes on to them.
 */
public class WrapperActivity extends Activity {
	public GLSurfaceView wrapperView = null;
	public WrapperRenderer wrapperRenderer = null;
	private GyroManager gyroManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view must exist before the renderer that is built on it.
		gyroManager = new GyroManager(this);
		wrapperView = new GLSurfaceView(this);
		wrapperRenderer = new WrapperRenderer(wrapperView, this);
		// Subclasses add their layouts over the GL view.
		setContentView(wrapperView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The gyro stops before the renderer pauses and starts after it resumes, in mirrored
		// order.
		gyroManager.pause();
		wrapperRenderer.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wrapperRenderer.onResume();
		gyroManager.resume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		WrapperUserDefined.nativeFocusChanged(hasFocus);
	}

	public GyroManager getGyroManager() {
		return gyroManager;
	}
}
