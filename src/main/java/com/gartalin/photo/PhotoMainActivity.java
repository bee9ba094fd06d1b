/*
 * Hosts the photo viewer and builds the shared WorkContext (GL view, action bar, scene manager,
 * data manager, work thread) before any scene starts. For a viewable URI it opens PhotoPageScene
 * directly; otherwise it restores saved scene state or starts PhotoClusterScene. Lifecycle, menu,
 * back and activity-result callbacks are forwarded to SceneManager between lockRenderThread and
 * unlockRenderThread, with the unlock in a finally block. A broadcast receiver passes storage
 * mount and eject events to the scene manager. The GL idle callback adds the loading spinner to
 * the GL root view once.
 */
package com.gartalin.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLMainView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.scene.SceneManager;
import com.gartalin.util.Utils;
import com.gartalin.util.WmtSetting;
import com.gartalin.util.WorkThread;

import java.util.ArrayList;

public class PhotoMainActivity extends Activity implements
		GLContext.GLIdleListener {
	private static final String TAG = "PhotoMainActivity";
	private static final boolean DEBUG = true;

	/**
	 * Evaluated once when the class loads; the array index of the matching prefix is the volume
	 * index passed to getBucketPathFromFilePath in onCreate.
	 */
	private static String VOLUME_PATHS[] = {
			WmtSetting.getVolumePath(0),
			WmtSetting.getVolumePath(1),
			WmtSetting.getVolumePath(2) };

	private SceneManager mSceneManager;
	private WorkContext mWorkContext;
	private GLMainView mGlMainView;

	/**
	 * Started in onCreate and stopped with exit() in onDestroy; scenes and requests reach it
	 * through mWorkContext.mWorkThread.
	 */
	WorkThread mWorkThread = new WorkThread();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, so these calls
		// must stay above it.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Photo3DSetting.load(this);
		setContentView(R.layout.main);

		mGlMainView = (GLMainView) findViewById(R.id.glmainview);

		// create SceneManager
		mSceneManager = new SceneManager(this, mGlMainView);

		// mWorkContext
		mWorkContext = new WorkContext();

		// Every WorkContext field is set here, before the first startScene call below, so anything
		// that call reaches sees a complete context.
		mWorkContext.mGlContext = mGlMainView;
		mWorkContext.mPhotoActionBar = new PhotoActionBar(this);
		mWorkContext.mSceneManager = mSceneManager;
		mWorkContext.mDataManager = new DataManager(this);
		mWorkContext.mDataManager.initializeSourceMap();
		mWorkContext.mActivity = this;
		mWorkContext.mGlContext.addIdleListener(this);
		mWorkContext.mPhotoStart = WorkContext.START_NORMAL;
		mWorkContext.mWorkThread = mWorkThread;

		// The thread is started before any scene is started or restored below.
		mWorkThread.start();

		Intent intent = getIntent();

		Uri uri = intent.getData();

		// start PhotoPageScene directly
		if (uri != null && !isPickIntent()) {
			if ("file".equals(uri.getScheme())) {
				Bundle data = new Bundle();
				String p = uri.getPath();
				Path path = null;
				// Prefixes are tested in order and the first match wins. For example, a path under
				// VOLUME_PATHS[1] calls getBucketPathFromFilePath(p, 1, 2). A path under none of
				// them leaves path null.
				if (p.startsWith(VOLUME_PATHS[0])) {
					path = mWorkContext.mDataManager.getBucketPathFromFilePath(
							p, 0, 2);
				} else if (p.startsWith(VOLUME_PATHS[1])) {
					path = mWorkContext.mDataManager.getBucketPathFromFilePath(
							p, 1, 2);
				} else if (p.startsWith(VOLUME_PATHS[2])) {
					path = mWorkContext.mDataManager.getBucketPathFromFilePath(
							p, 2, 2);
				}
				if (path != null) {
					MediaSet set = mWorkContext.mDataManager.getMediaSet(path);

					// Filter size 0 is used here. The request classes instead use a size derived
					// from Photo3DSetting.
					set.setFilterSize(0);
					set.reload();

					// The whole bucket is loaded and cached under the set's path string. The scene
					// receives that key and the start index, not the list itself.
					ArrayList<MediaItem> list = set.getMediaItem(0,
							set.getMediaItemCount());
					mWorkContext.mMediaItemListCache.put(
							set.getPath().toString(), list);
					data.putString("photo_page_media_catch_key",
							set.getPath().toString());
					data.putInt("photo_page_media_image_index",
							getMediaIndex(uri.getPath(), list));
					mSceneManager.startScene(PhotoPageScene.class, data);
				} else {
					// When the file is not under a known volume, only the raw URI is passed to the
					// scene.
					data.putString(
							"photo_page_media_external_uri",
							uri.toString());
					mSceneManager.startScene(PhotoPageScene.class, data);
				}
			} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				Bundle data = new Bundle();

				// For content URIs the cache key is the default set of the item. Unlike the file
				// branch, photo_page_media_image_index carries the item's path as a String here,
				// not an int index.
				Path path = mWorkContext.mDataManager.findPathByUri(uri);
				if (path != null) {
					mWorkContext.mDataManager.getMediaObject(path);
					data.putString(
							"photo_page_media_catch_key",
							mWorkContext.mDataManager.getDefaultSetOf(path)
									.toString());
					data.putString("action",
							getIntent().getAction());
					data.putString("photo_page_media_image_index",
							path.toString());
					mSceneManager.startScene(PhotoPageScene.class, data);
				} else {
					data.putString(
							"photo_page_media_external_uri",
							uri.toString());
					mSceneManager.startScene(PhotoPageScene.class, data);
				}
			} else {
				// Any other scheme is handed to the scene as an external URI.
				Bundle data = new Bundle();
				data.putString("photo_page_media_external_uri",
						uri.toString());
				mSceneManager.startScene(PhotoPageScene.class, data);
			}
		} else {
			if (savedInstanceState != null) {
				Log.v(TAG, "savedInstaceState is " + savedInstanceState);
				// restore from previous saved state 
				mSceneManager.restoreFromState(savedInstanceState);
			} else {
				Bundle bundle;
				// The intent extras are copied into a new Bundle, and the intent action is added,
				// before starting the cluster scene.
				if (getIntent().getExtras() != null) {
					bundle = new Bundle(getIntent().getExtras());
				} else {
					bundle = new Bundle();
				}
				bundle.putString("action",
						getIntent().getAction());

				mSceneManager.startScene(PhotoClusterScene.class, bundle);
			}

			// mPhotoStart is changed only after the scene is started or restored. Wallpaper and
			// pick are different actions, so at most one of the two overrides applies.
			String action = getIntent().getAction();
			if (Intent.ACTION_SET_WALLPAPER.equals(action)) {
				mWorkContext.mPhotoStart = WorkContext.START_WALLPAPER;
			}

			if (isPickIntent()) {
				mWorkContext.mPhotoStart = WorkContext.START_PICK;
			}
		}

		// The sync manager is created and its receiver registered only when none exists yet;
		// onDestroy unregisters it.
		initSyncDBProgressSpinner();

		// Broadcast recevier to listener sysytem parition's  mount or unmount event
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addDataScheme("file");
		registerReceiver(mMountReceiver, iFilter);
	}

	/**
	 * True for ACTION_PICK or ACTION_GET_CONTENT.
	 */
	private boolean isPickIntent() {
		return Intent.ACTION_PICK.equals(getIntent().getAction())
				|| Intent.ACTION_GET_CONTENT.equals(getIntent().getAction());
	}

	public WorkContext getWorkContext() {
		return mWorkContext;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			return mSceneManager.onCreateOptionsMenu(menu);
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			return mSceneManager.onOptionsItemSelected(item);
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	public void onBackPressed() {
		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.onBackPressed();
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	public void onDestroy() {
		// Teardown order: destroy scenes under the lock, unregister the mount receiver, save
		// settings, stop the work thread, then unregister the sync receiver.
		super.onDestroy();
		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.destroy();
		} finally {
			mGlMainView.unlockRenderThread();
		}

		unregisterReceiver(mMountReceiver);

		Photo3DSetting.save(this);

		mWorkThread.exit();

		if (mWorkContext.mMediaSyncManager != null) {
			mWorkContext.mMediaSyncManager.unregisterReceiverSync();
		}
	}

	@Override
	protected void onResume() {
		// error is stateCount is zero, finish the activity.
		try {
			// An empty scene stack makes the assertion fail. The failure is logged and finish() is
			// requested, and the resume below still runs.
			int count = mSceneManager.getStateCount();
			Utils.assertTrue(count > 0);
		} catch (AssertionError e) {
			e.printStackTrace();
			finish();
		}

		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.resume();
		} finally {
			mGlMainView.unlockRenderThread();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.pause();
		} finally {
			mGlMainView.unlockRenderThread();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.notifyActivityResult(requestCode, resultCode, data);
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// thread need to lock the render thread
		mGlMainView.lockRenderThread();
		try {
			mSceneManager.saveToState(outState);
		} finally {
			mGlMainView.unlockRenderThread();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs the new orientation; the scene manager is not told.
		Log.v(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v(TAG, "orientation is landscape");
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v(TAG, "orientation is portrait");
		}
	}

	/**
	 * Returns the first index whose item file path is a suffix of path. For example, "/a/b/c.jpg"
	 * against items "x.jpg" and "b/c.jpg" gives 1. It returns 0 for a null path or list, or when
	 * nothing matches.
	 */
	private int getMediaIndex(String path, ArrayList<MediaItem> list) {
		int index = 0;

		if (path == null || list == null) {
			return 0;
		}

		for (int i = 0; i < list.size(); i++) {
			if (path.endsWith(list.get(i).getFilePath())) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Brocast recever, listener de partition's mount and unmount event
	 */
	private BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Exactly "/mnt/sdcard" maps to device 1 and any other path to device 2. Eject calls
			// onMountDevice(dev, 3), mounted calls onMountDevice(dev, 1), and a null path is
			// ignored.
			String recAction = intent.getAction();
			if (recAction.equals(Intent.ACTION_MEDIA_EJECT)
					|| recAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Uri uri = intent.getData();
				String path = uri.getPath();
				if (path != null) {
					int dev = 2;
					if (path.equals("/mnt/sdcard")) {
						dev = 1;
					}
					if (recAction.equals(Intent.ACTION_MEDIA_EJECT)) {
						if (DEBUG)
							Log.v(TAG, "BroadcastReceiver Unmounted storage path=" + path);
						mSceneManager.onMountDevice(dev, 3);
					} else if (recAction.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						if (DEBUG) 
							Log.v(TAG, "BroadcastReceiver mounted storage path=" + path);
						mSceneManager.onMountDevice(dev, 1);	
					}
				}
			}
		}
	};

	// =====================================================
	// ========wait operation to finish it gif spinner============

	private void initSyncDBProgressSpinner() {
		if (mWorkContext.mMediaSyncManager == null){
            mWorkContext.mMediaSyncManager = new MediaSyncManager(mWorkContext);
            mWorkContext.mMediaSyncManager.registerReceiverSync();
        }
	}

	/**
	 * Centres a 76x76 spinner on the GL surface. With an 800x480 surface, left = (800-76)/2 = 362
	 * and top = (480-76)/2 = 202, giving the rect (362, 202, 438, 278).
	 */
	private static final class WaitingProgressSpinner extends ProgressSpinner {
		public GLContext mGlContext;

		public WaitingProgressSpinner(GLContext glContext) {
			super(glContext);
			mGlContext = glContext;

		}

		@Override
		protected void onGetLayoutParam(LayoutParam lp) {
			int height = glContext().glCanvas().getSurfaceHeight();
			int width = glContext().glCanvas().getSurfaceWidth();

			lp.setUnit(0);

			// centre a 76x76 spinner on the surface
			int left = (width - 76) / 2;
			int top = (height - 76) / 2;
			lp.setValue(left, top, left + 76, top
					+ 76);
		}
	}

	@Override
	public boolean onGLIdle(GLContext glContext, GLCanvas glCanvas) {
		if (mWorkContext != null) {
			if (mWorkContext.mLoadingSpinner == null) {
				mWorkContext.mLoadingSpinner = new WaitingProgressSpinner(
						glContext);
				mWorkContext.mLoadingSpinner.stopAnimation();
				mWorkContext.mGlContext.glRootView().addView(
						mWorkContext.mLoadingSpinner);

				Log.d(TAG, "onGLIdle--------------");
			}

			return false;
		}

		return true;
	}

}
