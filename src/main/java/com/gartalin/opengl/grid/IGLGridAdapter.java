/*
 * Supplies a grid's cell count and one fixed cell size, which the grid reads on every layout, hit
 * test and frame, and draws single cells on request.
 */
package com.gartalin.opengl.grid;

/**
 * What a GLGridView shows: the number and size of its cells, and how to draw one.
 */
public interface IGLGridAdapter {
	int getCount();

	/** Cell width in pixels. */
	int getItemWidth();

	int getItemHeight();

	/** Draws one cell on the GL thread; true asks for another frame. */
	boolean drawItem(GridDrawArgs args);

	/** Moves an item; false when reordering is not supported. */
	boolean dragItem(int from, int to);

	int hitTest(HitTestArgs args);
}
