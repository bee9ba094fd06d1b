/*
 * Edge values set by a view's onGetLayoutParam are turned into a rectangle by resolve during
 * GLView.layoutRoot; a new instance starts out covering the whole parent.
 */
package com.gartalin.opengl;

import android.graphics.Rect;

/**
 * Where a top-level view goes in its parent. Per edge, unit 0 means the value is the edge's
 * absolute pixel position in the parent; unit 1 means the value is a pixel inset from the
 * parent's same edge.
 */
public class LayoutParam {
	public int leftUnit, leftValue;
	public int topUnit, topValue;
	public int rightUnit, rightValue;
	public int bottomUnit, bottomValue;

	public LayoutParam() {
		setFullSize();
	}

	/** Covers the whole parent. */
	public void setFullSize() {
		setUnit(1);
		setValue(0, 0, 0, 0);
	}

	public void setUnit(int unit) {
		leftUnit = topUnit = rightUnit = bottomUnit = unit;
	}

	public void setValue(int left, int top, int right, int bottom) {
		leftValue = left;
		topValue = top;
		rightValue = right;
		bottomValue = bottom;
	}

	/**
	 * Left and top ignore their units, because for those edges an inset from the same edge equals
	 * the absolute position. Example: with a parent of 800x600, all units 1 and values (10, 20,
	 * 30, 40), the result is left 10, top 20, right 770, bottom 560.
	 */
	void resolve(int parentWidth, int parentHeight, Rect out) {
		out.left = leftValue;
		out.top = topValue;
		out.right = rightUnit == 0 ? rightValue : parentWidth - rightValue;
		out.bottom = bottomUnit == 0 ? bottomValue : parentHeight - bottomValue;
	}
}
