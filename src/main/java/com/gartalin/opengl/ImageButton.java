/*
 * Tracks a pressed flag from touch events and draws the normal or pressed image over its bounds on
 * a chosen depth plane. Touches arrive on the UI thread and the flag is read on the GL thread,
 * hence volatile. A click is a down followed by an up inside the button; it hands the actions to
 * the GL queue and the UI thread.
 */
package com.gartalin.opengl;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;

/**
 * A GL button: the image of its state, stretched over its bounds; a tap runs its actions.
 */
public class ImageButton extends GLView {
	private static final int STATE_NORMAL = 0;
	private static final int STATE_PRESSED = 1;

	private final float mZ;
	private final SparseArray<Texture> mImages = new SparseArray<Texture>();
	private volatile boolean mPressed;
	private Runnable mAction;
	private Runnable mUIThreadAction;

	public ImageButton(GLContext glContext) {
		this(glContext, GLCanvas.PIXEL_PLANE_Z);
	}

	public ImageButton(GLContext glContext, float z) {
		super(glContext, 7);
		mZ = z;
	}

	/** state 0 is normal, 1 pressed. */
	public void setImage(int state, int drawableResId) {
		// The texture is only created here; it loads and uploads on its first draw, through
		// bindForce.
		mImages.put(state, new ResourceTexture(drawableResId, true));
		invalidate();
	}

	/** Runs on the GL thread on a click. */
	public void setAction(Runnable action) {
		mAction = action;
	}

	/** Runs on the UI thread on a click. */
	public void setUIThreadAction(Runnable action) {
		mUIThreadAction = action;
	}

	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {
		// When no pressed image is set, the pressed state falls back to the normal image.
		Texture t = mPressed ? mImages.get(STATE_PRESSED, mImages.get(STATE_NORMAL))
				: mImages.get(STATE_NORMAL);
		if (t != null) {
			// Stretched over the bounds; GLCanvas keeps the pixel position and size the same
			// whatever mZ is.
			canvas.draw3D(t, left, top, mZ, getWidth(), getHeight());
		}
	}

	@Override
	protected boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPressed = true;
			break;
		case MotionEvent.ACTION_UP:
			Rect r = new Rect();
			// Event coordinates are in surface pixels, so they are tested against the surface
			// rectangle rather than the relative bounds. Lifting outside the button cancels the
			// click.
			getSurfaceRect(r);
			if (mPressed && r.contains((int) event.getX(), (int) event.getY())) {
				if (mAction != null) {
					// Posted to the GL queue, so the action runs between frames under the render
					// lock.
					glContext().postRunnable(mAction, 0);
				}
				if (mUIThreadAction != null) {
					glContext().postUIThreadRunnable(mUIThreadAction, 0);
				}
			}
			mPressed = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPressed = false;
			break;
		}
		invalidate();
		// Returns true for every action, so GLMainView makes this view the gesture's target at the
		// down event.
		return true;
	}
}
