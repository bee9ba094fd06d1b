/*
 * Textures reach GL in two ways. prime hands the decode to one background thread, and beginFrame
 * uploads the results over the next frames, up to a quota; bindForce decodes and uploads at once
 * on the calling thread. Uploaded textures are tracked through weak references, so a texture that
 * is garbage collected has its GL name deleted at a later beginFrame. Every GL call needs mGL,
 * which beginFrame sets.
 */
package com.gartalin.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL11;

/**
 * Loads textures (on a loader thread or at once) and uploads and binds them on the GL thread.
 */
public class TextureManager {
	private final GLContext mContext;
	/**
	 * A single daemon thread: loads run one at a time in the order they were primed, and the
	 * thread does not keep the process alive.
	 */
	private final ExecutorService mLoader = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "TextureLoader");
		t.setDaemon(true);
		return t;
	});
	/** Loaded by the loader thread, waiting for upload on the GL thread. */
	private final ArrayList<Texture> mLoaded = new ArrayList<Texture>();
	/** The GL name of each uploaded texture; a texture nobody holds any more gives its name back. */
	private final HashMap<Reference<? extends Texture>, Integer> mUploaded =
			new HashMap<Reference<? extends Texture>, Integer>();
	/**
	 * Receives the weak references of textures that have been garbage collected.
	 */
	private final ReferenceQueue<Texture> mDropped = new ReferenceQueue<Texture>();
	/**
	 * Scratch array for glGenTextures and glDeleteTextures.
	 */
	private final int[] mIds = new int[1];
	private GL11 mGL;
	/**
	 * Unlimited unless setWeightsQuota lowers it for one frame.
	 */
	private int mWeightsQuota = Integer.MAX_VALUE;

	TextureManager(GLContext context) {
		mContext = context;
	}

	/** Queues t for loading; it is uploaded at a later frame. */
	public void prime(final Texture t, boolean b) {
		if (t == null) {
			return;
		}
		// The state is claimed under the texture's lock, so a texture is queued at most once while
		// it is uninited.
		synchronized (t) {
			if (t.mState != Texture.STATE_UNINITED) {
				return;
			}
			t.mState = Texture.STATE_LOADING;
		}
		mLoader.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (t) {
					// Still LOADING means nothing loaded it in the meantime; uploadTexture resets
					// LOADING when it loads the texture itself.
					if (t.mState == Texture.STATE_LOADING) {
						t.mState = Texture.STATE_UNINITED;
						t.loadNow(mContext.uiContext());
					}
				}
				// Read after the lock is released: a texture that failed, or was already uploaded,
				// is not queued.
				if (t.mState == Texture.STATE_LOADED) {
					synchronized (mLoaded) {
						mLoaded.add(t);
					}
				}
				// Always asks for a frame, whether or not the load worked, so waiting views
				// redraw.
				mContext.requestRenderDelay(0);
			}
		});
	}

	/** Binds t if it is uploaded; otherwise starts its loading and returns false. */
	public boolean bind(Texture t) {
		if (t == null) {
			return false;
		}
		// A texture the loader has finished is uploaded right here instead of waiting for
		// beginFrame. A LOADING or ERROR texture just returns false.
		if (t.mState == Texture.STATE_LOADED) {
			upload(t);
		} else if (t.mState == Texture.STATE_UNINITED) {
			prime(t, true);
		}
		if (!t.isUploaded()) {
			return false;
		}
		// mGL comes from beginFrame, so binding works only after a frame has begun.
		mGL.glBindTexture(GL11.GL_TEXTURE_2D, t.mId);
		return true;
	}

	/** Loads and uploads t now if needed, then binds it; false on error. */
	public boolean bindForce(Texture t) {
		if (t == null) {
			return false;
		}
		// The decode happens on this thread, so the frame waits for it. If the loader is partway
		// through the same texture, the lock in uploadTexture waits for it, and loadNow then
		// returns at once.
		uploadTexture(t);
		return bind(t);
	}

	/** Loads and uploads t now if it is not uploaded yet. */
	public void uploadTexture(Texture t) {
		if (t == null || t.isUploaded()) {
			return;
		}
		synchronized (t) {
			// Takes the job back from the loader, which then finds the state changed and skips it.
			if (t.mState == Texture.STATE_LOADING) {
				t.mState = Texture.STATE_UNINITED;
			}
			t.loadNow(mContext.uiContext());
		}
		upload(t);
	}

	/** Most textures the loader may upload per frame. */
	public void setWeightsQuota(int quota) {
		mWeightsQuota = quota;
	}

	// ---- GL thread, from GLMainView

	void beginFrame(GL11 gl) {
		mGL = gl;
		// Frees the GL names of textures garbage collected since the last frame. A null id means
		// onContextLost already dropped that reference.
		for (Reference<? extends Texture> r; (r = mDropped.poll()) != null;) {
			Integer id = mUploaded.remove(r);
			if (id != null) {
				mIds[0] = id;
				gl.glDeleteTextures(1, mIds, 0);
			}
		}
		int quota = mWeightsQuota;
		// The quota lasts for this frame only.
		mWeightsQuota = Integer.MAX_VALUE;
		ArrayList<Texture> ready = new ArrayList<Texture>();
		synchronized (mLoaded) {
			// Example: with a quota of 2 and five textures waiting, two are uploaded now and the
			// other three ask for another frame.
			while (!mLoaded.isEmpty() && ready.size() < quota) {
				ready.add(mLoaded.remove(0));
			}
			if (!mLoaded.isEmpty()) {
				mContext.requestRenderDelay(0);
			}
		}
		for (Texture t : ready) {
			upload(t);
		}
	}

	/** A new GL context has no textures: every texture must be uploaded again. */
	void onContextLost() {
		// The old names belong to the lost context, so they are forgotten rather than deleted.
		for (Reference<? extends Texture> r : mUploaded.keySet()) {
			Texture t = r.get();
			if (t != null) {
				t.mState = Texture.STATE_UNINITED;
				t.mId = 0;
			}
		}
		mUploaded.clear();
		synchronized (mLoaded) {
			// Textures listed here stay LOADED with their bitmaps, so bind uploads them the next
			// time they are drawn.
			mLoaded.clear();
		}
	}

	private void upload(Texture t) {
		Bitmap bitmap;
		synchronized (t) {
			// Only a LOADED texture is uploaded, and its state becomes UPLOADED under the lock, so
			// each load is uploaded once.
			if (t.mState != Texture.STATE_LOADED) {
				return;
			}
			bitmap = t.mBitmap;
			t.mBitmap = null;
			t.mState = Texture.STATE_UPLOADED;
		}
		GL11 gl = mGL;
		int w = 1, h = 1;
		// Sizes round up to powers of two. Example: 300x50 gives 512x64, and the content fills the
		// top-left 300x50.
		while (w < bitmap.getWidth()) {
			w <<= 1;
		}
		while (h < bitmap.getHeight()) {
			h <<= 1;
		}
		gl.glGenTextures(1, mIds, 0);
		t.mId = mIds[0];
		t.mTextureWidth = w;
		t.mTextureHeight = h;
		gl.glBindTexture(GL11.GL_TEXTURE_2D, t.mId);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
		int format = GLUtils.getInternalFormat(bitmap);
		int type = GLUtils.getType(bitmap);
		// Allocates the full power-of-two texture without data, then copies the bitmap into its
		// top-left corner.
		gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format, w, h, 0, format, type, null);
		GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		// A fresh weak reference registered with mDropped ties the GL name to the texture's
		// lifetime.
		mUploaded.put(new WeakReference<Texture>(t, mDropped), t.mId);
	}
}
