/*
 * Lets views and helpers reach the surface's threads and shared objects without depending on the
 * surface class. Work that touches GL state goes through postRunnable and runs under the render
 * lock between frames, UI work goes through postUIThreadRunnable, and redraws are requested with
 * requestRenderDelay. Code on another thread that touches the view tree or textures directly can
 * bracket that work with lockRenderThread and unlockRenderThread, always called as a pair.
 */
package com.gartalin.opengl;

import android.content.Context;

/**
 * What the GL views, scenes and adapters need from the surface that hosts them: the two run
 * queues, the canvas, the root view, the texture manager and the render lock.
 */
public interface GLContext {
	/**
	 * Called on the GL thread, under the render lock, after a frame that asked for no other.
	 * Returns true to stay registered, false to be removed.
	 */
	public interface GLIdleListener {
		boolean onGLIdle(GLContext glContext, GLCanvas canvas);
	}

	/** Runs r on the GL thread, between frames, under the render lock, after delayMs. */
	void postRunnable(Runnable r, long delayMs);

	/** Runs r on the UI (main) thread after delayMs. */
	void postUIThreadRunnable(Runnable r, long delayMs);

	/** The hosting Activity. */
	Context uiContext();

	GLCanvas glCanvas();

	/** Root of the GL view tree; it covers the whole surface. */
	GLView glRootView();

	TextureManager getTextureManager();

	void addIdleListener(GLIdleListener listener);

	/** Reentrant; the GL thread holds it for the whole of each frame. */
	void lockRenderThread();

	void unlockRenderThread();

	/** Asks for one frame after ms. */
	void requestRenderDelay(long ms);

	GLToast getToast();
}
