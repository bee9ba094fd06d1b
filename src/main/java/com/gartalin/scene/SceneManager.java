/*
 * Keeps a list of scenes, bottom first, and drives their hooks. Starting a scene pauses the old
 * top, creates the new one and resumes it if the activity is resumed. Finishing a scene pauses and
 * destroys it, hands its result to the scene beneath, and resumes the new top, or finishes the
 * activity when none is left. resume and pause follow the activity, saveToState and
 * restoreFromState carry the stack across recreation, and every change runs through runOnUiThread.
 */
package com.gartalin.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.gartalin.opengl.GLContext;

import java.util.ArrayList;

/**
 * The activity's stack of scenes. Only the top scene is resumed. Scene hooks run on the UI thread
 * under the render lock; a start or finish asked for on another thread is posted to the UI
 * thread, never waited for.
 */
public class SceneManager {
	static final int NO_REQUEST = -1;
	/**
	 * Per-scene keys get the scene's index from the bottom appended, for example KEY_CLASS + 0 for
	 * the bottom scene.
	 */
	private static final String KEY_COUNT = "com.gartalin.scene.count";
	private static final String KEY_CLASS = "com.gartalin.scene.class.";
	private static final String KEY_DATA = "com.gartalin.scene.data.";
	private static final String KEY_REQUEST = "com.gartalin.scene.request.";

	private final Activity mActivity;
	private final GLContext mGlContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Index 0 is the bottom. getTopScene and getStateCount run on the caller's thread without
	 * posting, so every access locks the list itself.
	 */
	private final ArrayList<Scene> mStack = new ArrayList<Scene>();
	/** Follows the activity: set by resume, cleared by pause. */
	private boolean mResumed;

	public SceneManager(Activity activity, GLContext glContext) {
		mActivity = activity;
		mGlContext = glContext;
	}

	public void startScene(Class<? extends Scene> cls, Bundle data) {
		startSceneForResult(cls, NO_REQUEST, data);
	}

	/** When cls finishes, the scene below it gets onSceneResult(requestCode, ...). */
	public void startSceneForResult(final Class<? extends Scene> cls, final int requestCode,
			final Bundle data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Scene prev = getTopScene();
				// Pauses the old top before the new scene is created; the check skips this when an
				// activity pause has already paused it.
				if (prev != null && prev.mResumed) {
					prev.mResumed = false;
					prev.onPause(false);
				}
				Scene scene = newScene(cls);
				scene.mData = data;
				scene.mRequestCode = requestCode;
				// If the new scene's onCreate throws, push removes the scene and the exception
				// leaves run, so resumeTop is not reached.
				push(scene, null);
				resumeTop();
			}
		});
	}

	public void finishScene(final Scene scene) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Finishing a scene twice does nothing the second time: that call finds the scene
				// gone and returns.
				if (indexOf(scene) < 0) {
					return;
				}
				if (scene.mResumed) {
					scene.mResumed = false;
					scene.onPause(true);
				}
				scene.onDestroy();
				Scene below;
				boolean wasTop;
				// Looked up again under the lock, because the hooks above may start or finish
				// scenes, and on the UI thread those run at once, nested inside this call.
				synchronized (mStack) {
					int i = mStack.indexOf(scene);
					if (i < 0) {
						return;
					}
					wasTop = i == mStack.size() - 1;
					mStack.remove(i);
					below = i > 0 ? mStack.get(i - 1) : null;
				}
				// The result goes to the scene directly beneath, whether or not the finished scene
				// was on top: finishing B, started with request 5, in A, B, C gives A
				// onSceneResult(5, ...) while C stays resumed.
				if (scene.mRequestCode != NO_REQUEST && below != null) {
					below.onSceneResult(scene.mRequestCode, scene.mResultCode, scene.mResultData);
				}
				// Only removing the top changes what is shown; removing the last scene finishes
				// the activity.
				if (wasTop) {
					if (below == null) {
						mActivity.finish();
					} else {
						resumeTop();
					}
				}
			}
		});
	}

	/** The top scene, or null. */
	public Scene getTopScene() {
		synchronized (mStack) {
			return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		}
	}

	public int getStateCount() {
		synchronized (mStack) {
			return mStack.size();
		}
	}

	/** Saves the stack bottom-up, up to the first scene that cannot be restored. */
	public void saveToState(Bundle outState) {
		int count = 0;
		synchronized (mStack) {
			for (Scene scene : mStack) {
				if (!scene.supportRestore()) {
					// For A, B, C with B not restorable, only A is saved and the count is 1.
					break;
				}
				outState.putString(KEY_CLASS + count, scene.getClass().getName());
				outState.putBundle(KEY_DATA + count, scene.mData);
				outState.putInt(KEY_REQUEST + count, scene.mRequestCode);
				count++;
			}
		}
		outState.putInt(KEY_COUNT, count);
	}

	/** Recreates the saved scenes, bottom-up; resume() resumes the top later. */
	@SuppressWarnings("unchecked")
	public void restoreFromState(final Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int count = savedInstanceState.getInt(KEY_COUNT, 0);
				for (int i = 0; i < count; i++) {
					Class<? extends Scene> cls;
					try {
						cls = (Class<? extends Scene>) Class.forName(
								savedInstanceState.getString(KEY_CLASS + i), true,
								mActivity.getClassLoader());
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
					Scene scene = newScene(cls);
					scene.mData = savedInstanceState.getBundle(KEY_DATA + i);
					scene.mRequestCode = savedInstanceState.getInt(KEY_REQUEST + i, NO_REQUEST);
					// Restored scenes get null stored state and none is resumed here; their
					// results are not saved, so they start again at 0 and null.
					push(scene, null);
				}
			}
		});
	}

	public void resume() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Set first so that a scene started while the activity runs is resumed by
				// resumeTop.
				mResumed = true;
				Scene top = getTopScene();
				if (top != null && !top.mResumed) {
					top.mResumed = true;
					top.onResume();
				}
			}
		});
	}

	public void pause() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mResumed = false;
				Scene top = getTopScene();
				if (top != null && top.mResumed) {
					top.mResumed = false;
					top.onPause(false);
				}
			}
		});
	}

	/** Destroys every scene, top first, delivering no results. */
	public void destroy() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each pass destroys the top and removes it, so the loop ends when the stack is
				// empty; the activity is not finished here.
				for (Scene scene; (scene = getTopScene()) != null;) {
					if (scene.mResumed) {
						scene.mResumed = false;
						scene.onPause(true);
					}
					scene.onDestroy();
					synchronized (mStack) {
						mStack.remove(scene);
					}
				}
			}
		});
	}

	/** No scene starts activities for result. */
	public void notifyActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Every scene on the stack hears of the device, top first. */
	public void onMountDevice(final int device, final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Scene[] scenes;
				synchronized (mStack) {
					// Copied so that hooks which start or finish scenes do not disturb the loop;
					// scenes removed meanwhile are skipped below.
					scenes = mStack.toArray(new Scene[0]);
				}
				for (int i = scenes.length - 1; i >= 0; i--) {
					if (indexOf(scenes[i]) >= 0) {
						scenes[i].onMountDevice(device, state);
					}
				}
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Unlike the posted calls, this method and the two below run at once on the caller's
		// thread, without the render lock.
		Scene top = getTopScene();
		return top != null && top.onCreateOptionsMenu(menu);
	}

	/** Up (home) that the top scene leaves unhandled acts as back. */
	public boolean onOptionsItemSelected(MenuItem item) {
		Scene top = getTopScene();
		if (top == null) {
			return false;
		}
		if (top.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			top.onBackPressed(this);
			return true;
		}
		return false;
	}

	public void onBackPressed() {
		Scene top = getTopScene();
		if (top == null) {
			mActivity.finish();
		} else {
			top.onBackPressed(this);
		}
	}

	private Scene newScene(Class<? extends Scene> cls) {
		try {
			// Needs an accessible no-argument constructor; any reflective failure becomes a
			// RuntimeException. mActivity is set before onCreate can use it.
			Scene scene = cls.getDeclaredConstructor().newInstance();
			scene.mActivity = mActivity;
			return scene;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Pushes scene and creates it; a scene whose onCreate throws is popped again. */
	private void push(Scene scene, Bundle storedState) {
		synchronized (mStack) {
			// Added before onCreate so that getTopScene inside onCreate already returns the new
			// scene.
			mStack.add(scene);
		}
		try {
			scene.onCreate(mGlContext, scene.mData, storedState);
		} catch (RuntimeException e) {
			synchronized (mStack) {
				mStack.remove(scene);
			}
			throw e;
		}
	}

	/** Resumes the new top when the activity is resumed, and rebuilds the menu for it. */
	private void resumeTop() {
		Scene top = getTopScene();
		if (mResumed && top != null && !top.mResumed) {
			top.mResumed = true;
			top.onResume();
		}
		// Runs even when the activity is paused, so the menu is rebuilt for the new top in either
		// case.
		mActivity.invalidateOptionsMenu();
	}

	private int indexOf(Scene scene) {
		synchronized (mStack) {
			return mStack.indexOf(scene);
		}
	}

	/** On the UI thread: runs r now under the render lock. Elsewhere: posts it there. */
	private void runOnUiThread(final Runnable r) {
		// Off the UI thread the work is posted and the caller returns at once; the posted runnable
		// calls this method again, now on the UI thread, to take the lock. Posted runs keep their
		// posting order.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(r);
				}
			});
			return;
		}
		mGlContext.lockRenderThread();
		try {
			r.run();
		} finally {
			mGlContext.unlockRenderThread();
		}
	}
}
