/*
 * Abstract base for slideshow transitions: a caller hands over the textures, sizes the buffers
 * with onWinSizeChanged, restarts the clock with startAnimation, then calls show each frame until
 * it returns false.
 */
package com.gartalin.photo;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.Texture;

import java.util.ArrayList;

/**
 * A slideshow transition from the previous picture (texture 0) to the current one (texture 1).
 */
public abstract class SlideEffect {
	/** Draws one frame; true while the transition runs. */
	public abstract boolean show(GLCanvas canvas);

	/**
	 * Takes the list show reads from; only the first getDrawTextureNum entries are used.
	 */
	public abstract void setTexture(ArrayList<Texture> textures);

	/** Restarts the transition clock. */
	public abstract void startAnimation();

	/** Rebuilds the buffers for the window size; runs before show. */
	public abstract void onWinSizeChanged(float width, float height);

	/** Number of textures show reads: the previous and the current picture. */
	public int getDrawTextureNum() {
		return 2;
	}
}
