/*
 * Stand-in for the device's GPU, EGL and GLSurfaceView's GL thread, which Robolectric does not
 * have: a Robolectric shadow of android.opengl.GLSurfaceView (registered with shadows= in
 * robolectric.properties). setRenderer keeps the renderer; each requestRender posts one frame to
 * the main looper, at most one per 16 ms (a 60 Hz display); the first frame creates the surface,
 * and a frame reports a new surface size (the one the surface holder emitted, else the view's,
 * else 1280x720) before drawing; a layout that resizes the view asks for a frame. queueEvent
 * posts; onPause / onResume do nothing. The GL it hands to the renderer is GLStub, which draws
 * nothing.
 */
package com.gartalin.stub;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final long FRAME_MS = 16;

	@RealObject
	private GLSurfaceView mRealView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GL10 mGL = GLStub.create();
	private GLSurfaceView.Renderer mRenderer;
	private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean mCreated;
	private boolean mFramePosted;
	private long mLastFrame = -FRAME_MS;
	private int mSurfaceWidth, mSurfaceHeight;
	private int mReportedWidth = -1, mReportedHeight = -1;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		// GLSurfaceView throws IllegalStateException when setRenderer is called a second time.
		// Here the call replaces the renderer and adds another layout listener.
		mRenderer = renderer;
		// The surface follows the view's size, as a window's surface does.
		mRealView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			if (r - l != or - ol || b - t != ob - ot) {
				requestRender();
			}
		});
		requestRender();
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		mRenderMode = renderMode;
		requestRender();
	}

	@Implementation
	protected int getRenderMode() {
		return mRenderMode;
	}

	@Implementation
	protected synchronized void requestRender() {
		if (mFramePosted || mRenderer == null) {
			return;
		}
		mFramePosted = true;
		long delay = Math.max(0, mLastFrame + FRAME_MS - SystemClock.uptimeMillis());
		mHandler.postDelayed(this::drawFrame, delay);
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		mHandler.post(r);
	}

	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void onResume() {
	}

	/** The surface holder reports a new surface size. */
	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		requestRender();
	}

	private void drawFrame() {
		synchronized (this) {
			mFramePosted = false;
			mLastFrame = SystemClock.uptimeMillis();
		}
		if (!mCreated) {
			mCreated = true;
			mRenderer.onSurfaceCreated(mGL, null);
		}
		int w = mSurfaceWidth > 0 ? mSurfaceWidth : mRealView.getWidth() > 0 ? mRealView.getWidth() : 1280;
		int h = mSurfaceHeight > 0 ? mSurfaceHeight : mRealView.getHeight() > 0 ? mRealView.getHeight() : 720;
		if (w != mReportedWidth || h != mReportedHeight) {
			mReportedWidth = w;
			mReportedHeight = h;
			mRenderer.onSurfaceChanged(mGL, w, h);
		}
		mRenderer.onDrawFrame(mGL);
		if (mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
			requestRender();
		}
	}
}
