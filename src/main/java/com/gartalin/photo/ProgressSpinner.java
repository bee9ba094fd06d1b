/*
 * A GLView that, while running, redraws itself every frame. It draws two ring textures over its
 * whole size with one VertexDrawer, turned by opposite angles that come from the time since the
 * start. stopAnimation makes the next frame draw nothing and request no further frame.
 */
package com.gartalin.photo;

import android.os.SystemClock;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;

/**
 * The busy indicator: two rings turning opposite ways over the view's bounds while animating;
 * nothing while stopped.
 */
public class ProgressSpinner extends GLView {
	/** Degrees per millisecond: one turn a second. */
	private static final float SPEED = 0.36f;

	/**
	 * Read by every frame in onRender, and changed by startAnimation and stopAnimation.
	 */
	private volatile boolean mAnimating;
	private long mStartTime;
	private Texture mOuter;
	private Texture mInner;
	private VertexDrawer mDrawer;

	public ProgressSpinner(GLContext glContext) {
		super(glContext, 7);
	}

	/** Cheap when already running: it is called on every frame. */
	public void startAnimation() {
		if (!mAnimating) {
			// The start time is recorded only when the spinner is stopped, so repeated calls do
			// not restart the turn.
			mStartTime = SystemClock.uptimeMillis();
			mAnimating = true;
			invalidate();
		}
	}

	public void stopAnimation() {
		if (mAnimating) {
			mAnimating = false;
			invalidate();
		}
	}

	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {
		if (!mAnimating) {
			return;
		}
		// The textures and the drawer are made on the first running frame and kept afterwards.
		if (mDrawer == null) {
			mOuter = new ResourceTexture(R.drawable.spinner_76_outer_holo, true);
			mInner = new ResourceTexture(R.drawable.spinner_76_inner_holo, true);
			mDrawer = new VertexDrawer(-0.3f, null);
		}
		// Example: 1500 ms after the start gives 540 % 360 = 180 degrees.
		float angle = (SystemClock.uptimeMillis() - mStartTime) * SPEED % 360;
		mDrawer.setDrawSize(getWidth(), getHeight());
		canvas.getTextureManager().bindForce(mOuter);
		mDrawer.setTexture(mOuter);
		mDrawer.setRotate(0, 0, -angle);
		mDrawer.draw(canvas, left, top, 0);
		canvas.getTextureManager().bindForce(mInner);
		mDrawer.setTexture(mInner);
		mDrawer.setRotate(0, 0, angle);
		mDrawer.draw(canvas, left, top, 0);
		// Requests the next frame. Stopping ends the loop because the early return above does not
		// invalidate.
		invalidate();
	}
}
