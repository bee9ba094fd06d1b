package com.gartalin.opengl.grid;

/**
 * Argument of IGLGridAdapter.hitTest.
 */
public class HitTestArgs {
}
