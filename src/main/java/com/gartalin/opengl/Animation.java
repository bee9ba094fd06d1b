package com.gartalin.opengl;

/**
 * A transform that changes over time, applied to the current modelview before a draw.
 */
public interface Animation {
	/** Applies this frame's transform; the caller pushes and pops the matrix. */
	void updateApply(GLCanvas canvas, long nowMs);

	/** True while the animation still runs. */
	boolean isValid();
}
