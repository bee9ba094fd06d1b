/*
 * Runs a full-screen slideshow over a cached media list in one of four modes and keeps the screen
 * awake while it runs. onCreate copies the start index, cache key, fit flag and device from the
 * bundle into fields, reads the mode from Photo3DSetting and builds GLShowView. In createSubViews,
 * onLayout and getCurrentIndex, GLShowView switches on that mode to create, size and query the one
 * child view the mode calls for. A touch release or an Enter or D-pad center key finishes the
 * scene, and onDestroy returns the child's current index as the result. onPause and onResume
 * release and retake the wake lock and show or hide the system bars.
 */
package com.gartalin.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.scene.Scene;

public class PhotoSlideShowScene extends Scene {

	private static final String TAG = "PhotoSlideShowScene";
        public static final int SLIDE_SHOW_SCENE_REQUEST = 0;

	public static final String SLIDE_MEDIA_FIT_WINDOWS = "slide_media_fit_windows";

	/**
	 * Static so the static nested GLShowView can read it. The value is therefore shared by every
	 * instance of this scene.
	 */
	private static int mIndex;

	private GLShowView mGLShowView;
	private WorkContext mWorkContext;
	private static String mMediaKeyName;
	private static boolean mIsFitWindows;
	private PowerManager.WakeLock mWakeLock = null;
	private GLView mRootView;

	/**
	 * onCreate overwrites this before createSubViews runs. A mode that matches no case creates no
	 * child, onLayout does nothing and getCurrentIndex returns 0.
	 */
	private static int mSlideShowType = R.id.classicalMode;

	private boolean mIsShowSyncProgressSpinner;
	private int mDevice = -1;

	static class GLShowView extends GLView {
		private GLSlideView mGLSlideView;
		private GLFloatView mGLFloatView;
		private GLLoopView mGLLoopView;
		private GLFadeInView mGLFadeInView;
		private WorkContext mWorkContext;
		private Scene mScene;
		public GLShowView(GLContext glContext, WorkContext workContext, Scene scene) {
			// view flags
			super(glContext, 7);
			mWorkContext = workContext;
			mScene = scene;
		}
		public void createSubViews() {
			GLContext glContext = glContext();
			switch (mSlideShowType) {
			case R.id.classicalMode:
        mGLSlideView = new GLSlideView(glContext, mWorkContext);
				// Classical mode passes the index first and the list second, the reverse of the
				// other three modes. It also registers four transition effects.
				mGLSlideView.setData(mIndex, mWorkContext.mMediaItemListCache.get(mMediaKeyName));
				mGLSlideView.setIsFitWindows(mIsFitWindows);
				mGLSlideView.addShowEffect(new GLColumnShow());
				mGLSlideView.addShowEffect(new GLWindowShow());
				mGLSlideView.addShowEffect(new GLCubeShow());
				mGLSlideView.addShowEffect(new GLPageShow());
				addView(mGLSlideView);
				break;
			case R.id.floatMode:
				mGLFloatView = new GLFloatView(glContext, mWorkContext);
				mGLFloatView.setData(mWorkContext.mMediaItemListCache.get(mMediaKeyName), mIndex);
				addView(mGLFloatView);
				break;
			case R.id.loopMode:
				mGLLoopView = new GLLoopView(mWorkContext);
				mGLLoopView.setData(mWorkContext.mMediaItemListCache.get(mMediaKeyName), mIndex);
				addView(mGLLoopView);
				break;
			case R.id.fadeIn:
				mGLFadeInView = new GLFadeInView(glContext, mWorkContext);
				mGLFadeInView.setData(mWorkContext.mMediaItemListCache.get(mMediaKeyName), mIndex);
				addView(mGLFadeInView);
				break;
			}
		}

		public int getCurrentIndex() {
			int index = 0;
			switch (mSlideShowType) {
			case R.id.classicalMode:
				index = mGLSlideView.getCurrentIndex();
				break;
			case R.id.floatMode:
				index = mGLFloatView.getCurrentIndex();
				break;
			case R.id.loopMode:
				index = mGLLoopView.getCurrentIndex();
				break;
			case R.id.fadeIn:
				index = mGLFadeInView.getCurrentIndex();
				break;
			}
			return index;
		}

		@Override
		protected void onGetLayoutParam(LayoutParam lp) {
			// Fills the whole surface; onLayout then gives the child the full surface width and
			// height.
			lp.setFullSize();
		}

		@Override
		protected void onLayout(boolean changed) {
			switch (mSlideShowType) {
			case R.id.classicalMode:
				mGLSlideView.layoutWH(0, 0, glContext().glCanvas().getSurfaceWidth(),
										glContext().glCanvas().getSurfaceHeight() );
				break;
			case R.id.floatMode:
				mGLFloatView.layoutWH(0, 0, glContext().glCanvas().getSurfaceWidth(),
										glContext().glCanvas().getSurfaceHeight() );
				break;
			case R.id.loopMode:
				mGLLoopView.layoutWH(0, 0, glContext().glCanvas().getSurfaceWidth(),
										glContext().glCanvas().getSurfaceHeight() );
				break;
			case R.id.fadeIn:
				mGLFadeInView.layoutWH(0, 0, glContext().glCanvas().getSurfaceWidth(),
										glContext().glCanvas().getSurfaceHeight() );
				break;
			}
		}

		@Override
	    protected void onRender(GLCanvas canvas, int width, int height) {
			// Invalidates on every render, so a new frame is always requested while the view is
			// shown.
			invalidate();
	    }

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			// Any touch release ends the slideshow, and returning true consumes every touch event.
			case MotionEvent.ACTION_UP:
					setBack();
					break;
			}
			return true;
		}

		@Override
		public boolean onKeyEvent(KeyEvent keyEvent) {
			boolean handled = true;

			// Only the key-up of Enter or D-pad center is handled here; every other key event goes
			// to the superclass.
			if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
				int keyCode = keyEvent.getKeyCode();
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					setBack();
					break;
				default:
					handled = super.onKeyEvent(keyEvent);
				}
			}
			else {
				handled = super.onKeyEvent(keyEvent);
			}
			return handled;
		}

		private void setBack() {
			mWorkContext.mSceneManager.finishScene(mScene);
		}

	}

    @Override
    protected void onCreate(GLContext glContext, Bundle data, Bundle savedInstanceState) {
    	// A null bundle leaves the static fields holding their values from the previous slideshow.
    	if (data != null) {
			mIndex = data.getInt(PhotoPageScene.PAGE_MEDIA_IMAGE_INDEX);
			mMediaKeyName = data.getString(PhotoPageScene.PAGE_MEDIA_CACHE_KEY);
			mIsFitWindows = data.getBoolean(SLIDE_MEDIA_FIT_WINDOWS);
			mDevice = data.getInt(PhotoPageScene.PAGE_MEDIA_DEVICE_KEY);
		}
    	mRootView = glContext.glRootView();
		mWorkContext = ((PhotoMainActivity) mActivity).getWorkContext();
		mGLShowView = new GLShowView(glContext, mWorkContext, this);
                // The mode must be set before createSubViews, which reads it to choose the child.
                mSlideShowType = Photo3DSetting.mSlideShowMode;
        mRootView.addView(mGLShowView);
		mGLShowView.createSubViews();
		// Kept hidden until onResume.
		mGLShowView.setVisibility(false);
		glContext.postUIThreadRunnable(
                        new Runnable() {
                                @Override
                                public void run() {
                                mActivity.getActionBar().hide();
                                }
                        }, 0);

		/* Keep the screen on */
		PowerManager pm = (PowerManager) mWorkContext.mActivity.getSystemService(Context.POWER_SERVICE);
		// Not reference counted, so one release frees it no matter how often acquire ran: onPause
		// releases it and onResume takes it again. FULL_WAKE_LOCK keeps the screen on at full
		// brightness.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
    	if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
    	Intent data = new Intent("PhotoSlideShowScene Result");
        Bundle mBundle = new Bundle();
        // PhotoPageScene.onSceneResult reads this index back under PAGE_MEDIA_IMAGE_INDEX.
        mBundle.putInt(PhotoPageScene.PAGE_MEDIA_IMAGE_INDEX, mGLShowView.getCurrentIndex());
        data.putExtras(mBundle);
        setSceneResult(this.SLIDE_SHOW_SCENE_REQUEST, data);
        mRootView.removeView(mGLShowView);
    }

	@Override
	protected void onResume() {
		// The lock is not reference counted, so acquiring again after onCreate's acquire still
		// needs only one release.
		mWakeLock.acquire();
		mGLShowView.setVisibility(true);
		mWorkContext.mGlContext.postUIThreadRunnable(
				new Runnable() {
					@Override
					public void run() {
						hideStatusBar();
					}
				}, 0);
	}

    @Override
    protected void onPause(boolean goingToBeDestroyed) {
		// A single release frees the lock even if acquire ran more than once.
		mWakeLock.release();
		mGLShowView.setVisibility(false);
		mWorkContext.mGlContext.postUIThreadRunnable(
				new Runnable() {
					@Override
					public void run() {
						showStatusBar();
					}
				}, 0);
    }

    protected void onMountDevice(int device, int action) {
		// state 3: the device was unmounted
		if ((mDevice == device) && (action == 3)) {
			Log.v(TAG, "onDeviceUnmount()");
			mWorkContext.mSceneManager.finishScene(PhotoSlideShowScene.this);
		}
	}

    private void showStatusBar() {
		mWorkContext.mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	private void hideStatusBar() {
		// Hides the status bar and dims the system bars while the slideshow is in front; onPause
		// restores them with SYSTEM_UI_FLAG_VISIBLE.
		mWorkContext.mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LOW_PROFILE); // hide status bar
	}
}
