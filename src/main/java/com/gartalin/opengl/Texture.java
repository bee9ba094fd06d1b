/*
 * A texture moves through the states UNINITED, LOADING, LOADED and UPLOADED, or to ERROR when load
 * fails; TextureManager drives every step, and onContextLost sends uploaded textures back to
 * UNINITED. Subclasses supply only load. loadNow and the TextureManager steps that check and then
 * change the state hold this object's monitor while doing so.
 */
package com.gartalin.opengl;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Pixels that are decoded on demand (load) and uploaded to a GL texture by the TextureManager.
 * The content sits at the top-left of a power-of-two GL texture.
 */
public abstract class Texture {
	static final int STATE_UNINITED = 0;
	static final int STATE_LOADING = 1;
	static final int STATE_LOADED = 2;
	static final int STATE_UPLOADED = 3;
	static final int STATE_ERROR = 4;

	/** Content size in pixels; 0 until loaded. */
	public int mWidth;
	public int mHeight;

	/**
	 * volatile, because it is set on the loader thread and read without the lock on the GL thread
	 * by isUploaded.
	 */
	volatile int mState = STATE_UNINITED;
	/**
	 * Held only between loading and upload; upload takes the bitmap and clears this field.
	 */
	Bitmap mBitmap;
	/**
	 * The GL texture name, valid only while the state is UPLOADED.
	 */
	int mId;
	/**
	 * Power-of-two sizes of the GL texture, at least the content size; 0 before the first upload.
	 */
	int mTextureWidth;
	int mTextureHeight;

	public Texture() {
	}

	/** Decodes the content; null means it cannot be had. */
	protected abstract Bitmap load(Context context);

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public float getNormalizedWidth() {
		// The fraction of the GL texture that the content covers, or 1 before upload. Example: 100
		// pixels in a 128-wide texture give 0.78125.
		return mTextureWidth == 0 ? 1f : (float) mWidth / mTextureWidth;
	}

	public float getNormalizedHeight() {
		return mTextureHeight == 0 ? 1f : (float) mHeight / mTextureHeight;
	}

	public boolean isUploaded() {
		return mState == STATE_UPLOADED;
	}

	public boolean isError() {
		return mState == STATE_ERROR;
	}

	/** Never primed nor loaded yet. */
	public boolean isUninited() {
		return mState == STATE_UNINITED;
	}

	/** Runs load and keeps the result for upload. */
	final synchronized void loadNow(Context context) {
		// STATE_ERROR is kept: this method returns at once for it, and bind does not prime it
		// again.
		if (mState == STATE_UPLOADED || mState == STATE_LOADED || mState == STATE_ERROR) {
			return;
		}
		Bitmap bitmap = null;
		try {
			bitmap = load(context);
		} catch (RuntimeException e) {
			bitmap = null;
		}
		if (bitmap == null) {
			mState = STATE_ERROR;
			return;
		}
		mBitmap = bitmap;
		mWidth = bitmap.getWidth();
		mHeight = bitmap.getHeight();
		mState = STATE_LOADED;
	}
}
