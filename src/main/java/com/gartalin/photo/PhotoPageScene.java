/*
 * Hosts a GLSingleView over a list of media items and connects it to the action bar, the options
 * menu and the slideshow scene. onCreate takes the list from the media item cache under the key
 * passed in the bundle; when no key is given it builds the view from an external URI and starts at
 * index 0. The view calls back through BarStatusListener to toggle the bar, retitle the bar and
 * retarget sharing as the index moves, cache its own list and start a slideshow. Action bar work
 * is posted to the UI thread, and the scene start is posted to the GL context. On destroy the
 * current index and fit mode are handed back to the caller as the scene result.
 */
package com.gartalin.photo;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import com.gartalin.data.ContentListener;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;

import java.util.ArrayList;

public class PhotoPageScene extends Scene {
	private static final String TAG = "PhotoPageScene";
	private boolean mShowBar = false;
	/**
	 * Callbacks handed to mGLSingleView in onCreate. mShowBar starts false, so the first
	 * onBarStatusChange shows the bar and each later call flips it back.
	 */
	private BarStatusListener mBarStatusListener = new BarStatusListener() {
		public void onBarStatusChange() {
			if (mShowBar) {
				// hide the action bar
				mShowBar = false;
				// The action bar is touched only inside the posted runnable, which
				// postUIThreadRunnable runs on the UI thread, not on the thread calling this
				// listener.
				mGLSingleView.glContext().postUIThreadRunnable(
						new Runnable() {
							@Override
							public void run() {
								mWorkContext.mPhotoActionBar.getActionBar().hide();
							}
						}, 0);
			} else {
				// show the action bar
				mShowBar = true;
				mGLSingleView.glContext().postUIThreadRunnable(
						new Runnable() {
							@Override
							public void run() {
								mWorkContext.mPhotoActionBar.getActionBar().show();
							}
						}, 0);
			}
		}

		public void startSlideShow() {
			final Bundle data = new Bundle();
			// A scene opened from an external URI has no cache key, so the slideshow is told to
			// read PAGE_MEDIA_EXTERNAL_LIST_KEY. storeExternalMediaList fills that entry, so it
			// has to run before the slideshow looks the list up.
			if (mMediaKeyName != null) {
				data.putString(PAGE_MEDIA_CACHE_KEY, mMediaKeyName);
			} else {
				data.putString(PAGE_MEDIA_CACHE_KEY, PAGE_MEDIA_EXTERNAL_LIST_KEY);
			}
			data.putInt(PAGE_MEDIA_IMAGE_INDEX, mIndex);
			data.putBoolean(PhotoSlideShowScene.SLIDE_MEDIA_FIT_WINDOWS,
			        mGLSingleView.getWindowsMode());
			data.putInt(PAGE_MEDIA_DEVICE_KEY, mDevice);
			// The scene switch is posted to the GL context with postRunnable, unlike the bar
			// changes, which go to the UI thread.
			mGLSingleView.glContext().postRunnable(
					new Runnable() {
						@Override
						public void run() {
							// The slideshow's onDestroy result comes back to onSceneResult
							// carrying the index it stopped on.
							mWorkContext.mSceneManager.startSceneForResult(PhotoSlideShowScene.class,
									PhotoSlideShowScene.SLIDE_SHOW_SCENE_REQUEST, data);
						}
					}, 0);
		}

		// The index is stored and the share target updated at once, before the title change is
		// posted. The index must lie inside getMediaItemList, or get throws
		// IndexOutOfBoundsException.
		public void setFileName(final String name, int index) {
			mIndex = index;
			updateShareURI(mGLSingleView.getMediaItemList().get(mIndex).getContentUri());
			mWorkContext.mGlContext.postUIThreadRunnable(
					new Runnable() {
						@Override
						public void run() {
							ActionBar actionBar = mWorkContext.mPhotoActionBar.getActionBar();
							actionBar.setTitle(name);
						}
					}, 0L);
		}

		@Override
		public void storeExternalMediaList() {
			mWorkContext.mMediaItemListCache.put(
					PAGE_MEDIA_EXTERNAL_LIST_KEY, mGLSingleView.getMediaItemList());
		}
	};
	private ContentListener mContentListener = new ContentListener() {
		@Override
		public void onContentDirty() {
			Log.i(TAG,"onContentDirty");
		}
	};
	private GLSingleView mGLSingleView;
	private GLView mRootView;
	private WorkContext mWorkContext;
	private MediaSet mMediaSet;
	private int mIndex;
	private String mMediaKeyName;
	private ShareActionProvider mShareActionProvider;
	public static final String CROP_ACTION = "com.android.camera.action.CROP";
        public static final int PAGE_SCENE_REQUEST = 1;// scene request code, used for the result

	//--------------------input quest key---------------//
	public static final String PAGE_MEDIA_CACHE_KEY = "photo_page_media_catch_key";
        public static final String PAGE_MEDIA_IMAGE_INDEX = "photo_page_media_image_index";
        public static final String PAGE_MEDIA_URI_KEY = "photo_page_media_uri_key";
	public static final String PAGE_MEDIA_DEVICE_KEY = "photo_page_media_device_key";
        public static final String PAGE_MEDIA_EXTERNAL_URI = "photo_page_media_external_uri";
	public static final String PAGE_MEDIA_EXTERNAL_LIST_KEY = "photo_page_media_external_list_key";
	public static final String PAGE_CLICK_ITEM_X = "photo_click_item_x";
	public static final String PAGE_CLICK_ITEM_Y = "photo_click_item_y";
	public static final String PAGE_CLICK_ITEM_WIDTH = "photo_click_item_width";
	public static final String PAGE_CLICK_ITEM_HEIGHT = "photo_click_item_height";

	/**
	 * Stays -1 unless a local bundle sets it, so onMountDevice can match only a real device id for
	 * local media.
	 */
	private int mDevice = -1;

	private boolean mIsShowSyncProgressSpinner;

	@Override
	protected void onCreate(final GLContext glContext, Bundle data, Bundle savedInstanceState) {

		mRootView = glContext.glRootView();
		mWorkContext = ((PhotoMainActivity) mActivity).getWorkContext();

		// With a null bundle no view is created or added.
		if (data != null) {
			mMediaKeyName = data.getString(PAGE_MEDIA_CACHE_KEY);
			if (mMediaKeyName != null) { //this is from local
				mDevice = data.getInt(PAGE_MEDIA_DEVICE_KEY);
				mMediaSet = mWorkContext.mDataManager.getMediaSet(mMediaKeyName);
				mMediaSet.addContentListener(mContentListener);
				// When an "action" extra is present, PAGE_MEDIA_IMAGE_INDEX holds a path string
				// rather than an int. The whole set is cached under its path string, and the index
				// is found by matching that path with getMediaIndex. Otherwise the extra is read
				// as a plain index.
				if (data.getString("action") != null) { //there shows only one picture for check
					final ArrayList<MediaItem> array = new ArrayList<MediaItem>();
					if (mMediaSet != null) {
						ArrayList<MediaItem> list = mMediaSet.getMediaItem(0, mMediaSet.getMediaItemCount());
						mWorkContext.mMediaItemListCache.put(mMediaSet.getPath().toString(), list);
						final Path path = Path.fromString(data.getString(PAGE_MEDIA_IMAGE_INDEX));//it is actually image path that needs to check.
						mIndex = getMediaIndex(path, list);
					}

				} else {
					mIndex = data.getInt(PAGE_MEDIA_IMAGE_INDEX);
				}
				mGLSingleView = new GLSingleView(glContext, mWorkContext.mMediaItemListCache.get(mMediaKeyName),
										 mIndex, mWorkContext, this);
			} else { //this is from other place
				String urlString = data.getString(PAGE_MEDIA_EXTERNAL_URI);
				Uri uri = Uri.parse(urlString);
				mGLSingleView = new GLSingleView(glContext, uri, mWorkContext, this);
				mIndex = 0;
			}
			// The listener is set and the view hidden before it joins the root view.
			// createSubViews runs after the view is attached, and onResume makes it visible.
			mGLSingleView.setBarStatusListener(mBarStatusListener);
			mGLSingleView.setVisibility(false);
			mRootView.addView(mGLSingleView);
			mGLSingleView.createSubViews();
		}
	}

	@Override
	protected void onBackPressed(SceneManager sceneManager) {
		// GLSingleView gets the first chance to consume back; the scene closes only when the view
		// returns false.
		if (!mGLSingleView.onBackPressed())
			super.onBackPressed(sceneManager);
	}


	@Override
	public boolean supportRestore() {
		return false;
	}

	/**
	 * Rereads the list cached under the media set's path string and resets the view to the current
	 * index.
	 */
	public void refreshData() {
		Log.i(TAG, "refreshData()");
		ArrayList<MediaItem> list = mWorkContext.mMediaItemListCache.get(mMediaSet.getPath().toString());
		mGLSingleView.setData(list, mIndex);
	}

	/**
	 * Linear search by Path.equals. A null path, a null or empty list, or no match all give 0, so
	 * an unmatched path opens the first item. Example: a path equal to the third item's path
	 * returns 2.
	 */
	private int getMediaIndex(Path path, ArrayList<MediaItem> list) {
		if (path == null || list == null || list.size() == 0)
			return 0;
		for (int i = 0 ; i < list.size() ; i++) {
			if (path.equals(list.get(i).getPath())) {
				return  i;
			}
		}
		return 0;
	}

	@Override
	protected boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		ActionBar actionBar = mActivity.getActionBar();
		mActivity.getMenuInflater().inflate(R.menu.single_menu, menu);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);

		// The cached list is preferred and the view's list is the fallback. The title and share
		// URI are set only when mIndex lies in [0, size).
		ArrayList<MediaItem> list = mWorkContext.mMediaItemListCache.get(mMediaKeyName);
		if (list == null)
			list = mGLSingleView.getMediaItemList();
		if ((list != null) && (mIndex >= 0) && (mIndex < list.size())) {
			actionBar.setTitle(list.get(mIndex).getName());
		}
		// Cleared first so that updateShareURI does nothing when the inflated menu has no share
		// item.
		mShareActionProvider = null;
		MenuItem shareItem = menu.findItem(R.id.action_share);
		if (shareItem != null) {
			mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
		}
		if ((list != null) && (mIndex >= 0) && (mIndex < list.size())) {
			updateShareURI(list.get(mIndex).getContentUri());
		}

		actionBar.setDisplayShowCustomEnabled(false);
		MenuItem fit_windows = menu.findItem(R.id.action_fit_windows);
		// The titles name what a tap will do. When the view is not in fit mode the item reads
		// fit_windows; when it is, the item reads not_fit_windows.
		if (!mGLSingleView.getWindowsMode()) {
			fit_windows.setTitle(R.string.fit_windows);
		} else {
			fit_windows.setTitle(R.string.not_fit_windows);
		}

		MenuItem attribute = menu.findItem(R.id.action_attribute);
		if (!mGLSingleView.getInfoMode()) {
			attribute.setTitle(R.string.attribute);
		} else {
			attribute.setTitle(R.string.no_attribute);
		}
		return true;
	}


	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_zoomin:
			mGLSingleView.zoomIn();
			break;
		case R.id.action_zoomout:
			mGLSingleView.zoomOut();
			break;
		case R.id.action_doodle:
        {
            // Opens a chooser for ACTION_EDIT on the current item's content URI with read
            // permission granted. A RuntimeException from startActivity is logged and the scene
            // carries on.
            ArrayList<MediaItem> list = mWorkContext.mMediaItemListCache.get(mMediaKeyName);
            if (list == null)
                list = mGLSingleView.getMediaItemList();
            try {
                mWorkContext.mActivity.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_EDIT).
                        setDataAndType(list.get(mIndex).getContentUri(),
                        "image/*").setFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
            } catch (RuntimeException e) {
                Log.w(TAG, "edit failed", e);
            }
        }
		    break;
		case R.id.action_confirm_delete:
			mGLSingleView.deletePhoto();
			break;
		case R.id.action_turn_right:
			mGLSingleView.turnRight();
			break;
		case R.id.action_turn_left:
			mGLSingleView.turnLeft();
			break;
		case R.id.action_clip:{
			Intent intent=new Intent(CROP_ACTION);
			// Crop always uses the view's list, not the cache.
			ArrayList<MediaItem> list = mGLSingleView.getMediaItemList();
			if (list == null)
				list = mGLSingleView.getMediaItemList();
			intent.setDataAndType(list.get(mIndex).getContentUri(), "image/*");
			 mWorkContext.mActivity.startActivity(intent);
		}
		    break;
		case R.id.action_set_picture_as: {
            ArrayList<MediaItem> list = mWorkContext.mMediaItemListCache.get(mMediaKeyName);
		    if (list == null)
		        list = mGLSingleView.getMediaItemList();
		    // Set the bitmap as show photo
		    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
		    intent.setDataAndType(list.get(mIndex).getContentUri(), "image/*");
		    intent.putExtra("mimeType", "image/*");
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    mActivity.startActivity(Intent.createChooser(
		            intent, "Set Picture As"));
			break;
		}
		case R.id.action_fit_windows:
			// The title is chosen from the mode before the toggle, so it names the next action.
			// Example: fit mode true → title fit_windows, then changeWindowsMode turns fit mode
			// off.
			if (mGLSingleView.getWindowsMode()) {
				item.setTitle(R.string.fit_windows);
			} else {
				item.setTitle(R.string.not_fit_windows);
			}
			mGLSingleView.changeWindowsMode();
			break;
		case R.id.action_attribute:
			if (mGLSingleView.getInfoMode()) {
				item.setTitle(R.string.attribute);
			} else {
				item.setTitle(R.string.no_attribute);
			}
			mGLSingleView.changeInfoMode();
			break;
		default:
			break;
		}
		// Returns false for every item, including those handled above.
		return false;
	}

	    @Override
	    protected void onSceneResult(int requestCode, int resultCode, Intent data) {
                // Applies the slideshow's final index to the view and shows the bar. A null intent
                // or null extras leave the view unchanged.
                if(data != null) {
	        Bundle bundle = data.getExtras();
	        if(bundle != null) {
	            int index = bundle.getInt(this.PAGE_MEDIA_IMAGE_INDEX);
	            mGLSingleView.setIndex(index);
                mGLSingleView.glContext().postUIThreadRunnable(
                    new Runnable() {
                        @Override
                        public void run() {
                        mWorkContext.mPhotoActionBar.getActionBar().show();
                        }
                    }, 0);
	        }
                }
        }

        @Override
        protected void onDestroy() {
            Log.d(TAG, "onDestroy()");
            // Returns the index and fit mode under PAGE_SCENE_REQUEST, then detaches the view from
            // the root view.
            Intent data = new Intent("PhotoPageScene Result");
            Bundle mBundle = new Bundle();
            mBundle.putInt(PAGE_MEDIA_IMAGE_INDEX, mIndex);
            mBundle.putBoolean(PhotoSlideShowScene.SLIDE_MEDIA_FIT_WINDOWS,
                    mGLSingleView.getWindowsMode());
            data.putExtras(mBundle);
            setSceneResult(this.PAGE_SCENE_REQUEST, data);
            mRootView.removeView(mGLSingleView);
        }

	@Override
	protected void onResume() {
		mGLSingleView.setVisibility(true);
		mGLSingleView.glContext().postUIThreadRunnable(
				new Runnable() {
					@Override
					public void run() {
						// Restores the bar to the state last set through onBarStatusChange.
						if (mShowBar) {
							mWorkContext.mPhotoActionBar.getActionBar().show();
						} else {
							mWorkContext.mPhotoActionBar.getActionBar().hide();
						}
					}
				}, 0);
	}

    @Override
    protected void onPause(boolean goingToBeDestroyed) {
		mGLSingleView.setVisibility(false);
    }

    /**
     * Finishes the scene only when the unmounted device is the one this scene's media came from.
     */
    protected void onMountDevice(int device, int action) {
		// state 3: the device was unmounted
		if ((mDevice == device) && (action == 3)) {
			Log.v(TAG, "onDeviceUnmount()");
			mWorkContext.mSceneManager.finishScene(PhotoPageScene.this);
		}
	}

    /**
     * Implemented by mBarStatusListener above; GLSingleView receives it through
     * setBarStatusListener.
     */
    public interface BarStatusListener {
        public void onBarStatusChange();
        public void startSlideShow();
        public void setFileName(String filename, int index);
        public void storeExternalMediaList();
    }

	private void updateShareURI(Uri uri) {
		if (mShareActionProvider != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			mShareActionProvider.setShareIntent(intent);
		}
	}
}
