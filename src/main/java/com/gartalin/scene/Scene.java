/*
 * Holds a screen's state for SceneManager: the start data, the request code and result to hand
 * back, and whether it is resumed, all set by the manager through package-private fields.
 * Subclasses override the hooks, and only onCreate is required.
 */
package com.gartalin.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gartalin.opengl.GLContext;

/**
 * One screen of the activity, kept on the SceneManager's stack. The manager creates it by its
 * no-argument constructor and calls the hooks below on the UI thread, under the render lock.
 */
public abstract class Scene {
	/** The hosting activity; set before onCreate. */
	protected Activity mActivity;

	Bundle mData;
	/**
	 * NO_REQUEST unless the scene was started for result; finishScene delivers a result only when
	 * this is set.
	 */
	int mRequestCode = SceneManager.NO_REQUEST;
	/**
	 * 0 and null until setSceneResult is called, and those are what the scene below gets in that
	 * case.
	 */
	int mResultCode;
	Intent mResultData;
	/**
	 * Kept by SceneManager so that onResume and onPause never run twice in a row.
	 */
	boolean mResumed;

	/** The bundle the scene was started with (the one onCreate got); may be null. */
	public Bundle getData() {
		return mData;
	}

	/** The result the scene below gets when this scene, started for result, finishes. */
	public void setSceneResult(int resultCode, Intent data) {
		mResultCode = resultCode;
		mResultData = data;
	}

	/** storedState is null on a fresh start. */
	protected abstract void onCreate(GLContext glContext, Bundle data, Bundle storedState);

	/** The scene is now the visible top. */
	protected void onResume() {
	}

	/**
	 * goingToBeDestroyed is true when onDestroy follows at once, and false when another scene
	 * covers this one or the activity pauses.
	 */
	protected void onPause(boolean goingToBeDestroyed) {
	}

	protected void onDestroy() {
	}

	protected boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	protected boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/** By default back closes the scene. */
	protected void onBackPressed(SceneManager manager) {
		manager.finishScene(this);
	}

	/** A scene this one started for result has finished. */
	protected void onSceneResult(int requestCode, int resultCode, Intent data) {
	}

	/** device: 0 internal, 1 SD card, 2 USB; state: 1 mounted, 3 unmounted. */
	protected void onMountDevice(int device, int state) {
	}

	/** False when the scene cannot be rebuilt from its saved data. */
	public boolean supportRestore() {
		// Returning false also leaves every scene above this one out of the saved state.
		return true;
	}
}
