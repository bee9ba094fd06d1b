/*
 * Toasts must be created on the UI thread, so stringShow posts there, shows a short toast and
 * posts its cancel durationMs later.
 */
package com.gartalin.opengl;

import android.widget.Toast;

/**
 * A short message shown over the GL surface, callable from any thread.
 */
public class GLToast {
	private final GLContext mContext;

	GLToast(GLContext context) {
		mContext = context;
	}

	/** Shows the string resource resId for about durationMs. */
	public void stringShow(final int resId, final int durationMs) {
		mContext.postUIThreadRunnable(new Runnable() {
			@Override
			public void run() {
				// Made with LENGTH_SHORT, so a durationMs longer than the short length does not
				// keep the toast up longer; the later cancel can only shorten it.
				final Toast toast = Toast.makeText(mContext.uiContext(), resId,
						Toast.LENGTH_SHORT);
				toast.show();
				mContext.postUIThreadRunnable(new Runnable() {
					@Override
					public void run() {
						toast.cancel();
					}
				}, durationMs);
			}
		}, 0);
	}
}
