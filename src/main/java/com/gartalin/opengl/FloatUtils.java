/*
 * Stateless easing helper: each call moves a value one fixed step nearer its target.
 */
package com.gartalin.opengl;

public final class FloatUtils {
	private FloatUtils() {
	}

	/**
	 * Moves current toward target by at most step; returns exactly target once within step.
	 */
	public static float animate(float current, float target, float step) {
		// Example: animate(0.9, 1, 0.25) returns 1, not 1.15, so repeated calls settle exactly on
		// the target.
		if (current < target) {
			return current + step >= target ? target : current + step;
		}
		return current - step <= target ? target : current - step;
	}
}
