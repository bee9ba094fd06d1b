/*
 * Keeps only the start time and the two endpoints. Every read works out the value from the uptime
 * clock, so nothing has to be stepped each frame.
 */
package com.gartalin.opengl;

import android.os.SystemClock;

/**
 * A float that moves linearly from one value to another over a duration, on the uptime clock.
 */
public class FloatAnim {
	private float mFrom;
	private float mTo;
	private long mStart;
	private long mDuration;

	public FloatAnim() {
	}

	/** Restarts now from 'from'; a zero duration jumps to 'to'. */
	public void animateValue(float from, float to, long durationMs) {
		mFrom = from;
		mTo = to;
		mStart = SystemClock.uptimeMillis();
		// Negative durations become 0, which the reads treat as already finished.
		mDuration = Math.max(0, durationMs);
	}

	public float getCurValue() {
		long elapsed = SystemClock.uptimeMillis() - mStart;
		if (elapsed >= mDuration) {
			return mTo;
		}
		// Example: from 0 to 100 over 200 ms, read 50 ms in, gives 25.
		return mFrom + (mTo - mFrom) * elapsed / mDuration;
	}

	/** True while the duration runs, even when from equals to. */
	public boolean isAnimating() {
		return SystemClock.uptimeMillis() - mStart < mDuration;
	}
}
