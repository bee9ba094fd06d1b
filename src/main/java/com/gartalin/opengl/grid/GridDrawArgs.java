/*
 * Carries one cell's draw inputs from the grid's render loop to the adapter's drawItem. The grid
 * reuses a single instance, so every field holds the current cell's value only for that call.
 */
package com.gartalin.opengl.grid;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.TextureManager;

/**
 * One cell to draw, refilled by the grid for every cell. Positions are surface pixels.
 */
public class GridDrawArgs {
	public GLCanvas canvas;
	public TextureManager tm;
	public int itemIndex;
	public float itemWidth;
	public float itemHeight;
	public float itemLeft;
	public float itemTop;
	public float itemCenterX;
	public float itemCenterY;
	/** Depth offset of the cell toward the camera; 0 unless the grid animates it. */
	public float z;
	/** The cell is the selection of a focused grid. */
	public boolean isFocused;
}
