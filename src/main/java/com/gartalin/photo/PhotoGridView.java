/*
 * Shows one media set's items in an OpenGL grid and keeps the grid in step with the set's content.
 * createSubViews builds the grid and adapter and fills them from the shared list cache, or queues
 * a PhotoMediaItemReq on the work thread whose result comes back through onMediaItemLoadDone.
 * Content changes are batched on a UI-thread handler into reLoadMediaItem, which drops the cache
 * entry and loads again on the GL thread. Deletion goes through the SelectedManager: the content
 * listener is detached while it runs, onProgressUpdate removes each deleted item, and
 * onProgressComplete reattaches the listener and then reloads or closes the scene.
 */
package com.gartalin.photo;

import android.app.ActionBar;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartalin.data.ContentListener;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.photo.dialog.WmtProgressDialog;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.scene.Scene;

import java.util.ArrayList;

public class PhotoGridView extends GLView implements WmtProgressDialog.ProgressListener,PhotoMediaItemReq.IOnMediaItemDoneListener{
	private static final String 	TAG = "PhotoGridView";
	public GLGridView					mGridView;
	public PhotoGridAdapter				mPhotoAdapter;
	private WorkContext					mWorkContext;
	private PhotoGridScene				mScene;
	private MediaSet					mMediaSet;
	private int							mMediaType;
	private ContentListener				mContentListener;
	/**
	 * Time of the last content-dirty notice, compared against MIN_REPEAT_TIME to decide whether a
	 * pending reload is replaced.
	 */
	private long						mDelayTime = 0;
	/**
	 * Only this request's result is accepted; reads and writes are guarded by synchronized(this).
	 */
	private PhotoMediaItemReq			mLatestReq;
	/**
	 * Null while only a count is known, such as after a counts-only result.
	 */
	private ArrayList<MediaItem>		mList;
	private int							mTotalCount;
	/**
	 * Created on the UI thread but read by the content listener, hence volatile.
	 */
	private volatile Handler			mHandler;
	private static final int			MIN_REPEAT_TIME = 1000;
	private static final int			ON_CONTENT_DIRTY = 1001;
	private int							mAnimationX;
	private int							mAnimationY;
	private boolean 					mFirstTime;
	private SelectedManager				mSelectedManager;
	private boolean 					mMediaItemAlreadyLoaded;
	private boolean 					mDiffAnimatedOnce;
	public PhotoGridView(WorkContext workContext,Scene scene,MediaSet mediaSet,int mediaType,int animationX,int animationY) {
		super(workContext.mGlContext, 7);
		this.mWorkContext = workContext;
		this.mScene = (PhotoGridScene)scene;
		this.mMediaSet = mediaSet;
		this.mMediaType = mediaType;
		this.mAnimationX = animationX;
		this.mAnimationY = animationY;
		this.mFirstTime = true;
		this.mMediaItemAlreadyLoaded = false;
		this.mDiffAnimatedOnce = false;
	}
	
	/**
	 * The sort mode is a global setting; resorting runs on the GL thread, and the sorted list is
	 * written back to the cache so later cache hits keep the order.
	 */
	public void setSortMode(int mode) {
		if(Photo3DSetting.mSortMode != mode) {
			Photo3DSetting.mSortMode = mode;
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				public void run() {
					// No list yet (still loading, or counts only): nothing to sort.
					if(mList == null) {
						return;
					}
					MediaItemListManager.sortMediaItem(mList,Photo3DSetting.mSortMode);
					mPhotoAdapter.setMediaItem(mList, mList.size());
					mGridView.invalidate();
					mWorkContext.mMediaItemListCache.put(mMediaSet.getPath().toString(), mList);
				}	
			}, 0);
		}
	}
	
	public void onResume() {
		if(mGridView != null) {
			mGridView.requestFocus();
		}
	}
	
	public void createSubViews() {
		GLContext glContext = glContext();
		this.mGridView = new GLGridView(glContext);
		this.mPhotoAdapter = new PhotoGridAdapter(mWorkContext,mScene,mMediaSet,mMediaType,mGridView);
		this.mSelectedManager = new SelectedManager(mWorkContext,this);
		this.mPhotoAdapter.setSelectedManager(mSelectedManager);
		mMediaItemAlreadyLoaded = loadMediaItem();
		mGridView.setScrollMode(0);
		mGridView.setHorizontalScrollBarRes(R.drawable.track_h,R.drawable.thumb_h);
		mGridView.setScrollBarSize(3);
		mGridView.setHorizontalSpace(4);
		mGridView.setVerticalSpace(4);
		mGridView.setGridAdapter(mPhotoAdapter);
		mGridView.setOnItemClickListener(mPhotoAdapter);
		mGridView.setItemLongClickListener(mPhotoAdapter);
		mGridView.setItemChangeListener(mPhotoAdapter);
		mGridView.setSlideMode(2);
		addView(mGridView);
		if(mWorkContext.mLoadingSpinner != null) {
			mWorkContext.mLoadingSpinner.startAnimation();
		}
		
		// Coalesces bursts of content changes into a single delayed reload
		mContentListener = new ContentListener() {
			public void onContentDirty() {
				// Until the UI thread has made the handler, the change follows it there.
				if (mHandler == null) {
					mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
						public void run() {
							onContentDirty();
						}
					}, 0);
					return;
				}
				// Example: two changes 300 ms apart make the second drop the first's pending
				// message and post its own, so one reload runs 1000 ms after the second change.
				if (System.currentTimeMillis() - mDelayTime < MIN_REPEAT_TIME) {
					mHandler.removeMessages(ON_CONTENT_DIRTY);
				}

				mHandler.sendMessageDelayed(mHandler.obtainMessage(ON_CONTENT_DIRTY), MIN_REPEAT_TIME);
				mDelayTime = System.currentTimeMillis();
			}
		};
		
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			public void run() {
				mHandler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case ON_CONTENT_DIRTY:
							reLoadMediaItem();
							break;
						}
					}
				};
			}
		}, 0);
		
		addContentListener();
	}
	
	/**
	 * Removing the cache entry first makes loadMediaItem queue a fresh request instead of reusing
	 * the old list.
	 */
	public void reLoadMediaItem() {
		mWorkContext.mGlContext.postRunnable(new Runnable() {
			public void run() {
				mWorkContext.mMediaItemListCache.remove(mMediaSet.getPath().toString());
				loadMediaItem();
			}	
		}, 0);
	}
	
	/**
	 * Only clears cached lists and does not load; for MEDIA_TYPE_ALL every entry is cleared,
	 * otherwise just this set's.
	 */
	public void rotateReloadMediaItem() {
		mWorkContext.mGlContext.postRunnable(new Runnable() {
			public void run() {
				if(mMediaType == PhotoGridScene.MEDIA_TYPE_ALL) {
					mWorkContext.mMediaItemListCache.clear();
				} else {
					mWorkContext.mMediaItemListCache.remove(mMediaSet.getPath().toString());
				}
			}	
		}, 0);
	}
	
	/**
	 * Returns true on a cache hit, with the adapter already filled; returns false when a request
	 * was queued and the result will arrive through onMediaItemLoadDone.
	 */
	public boolean loadMediaItem() {
		boolean returnValue = true;
		ArrayList<MediaItem> list = mWorkContext.mMediaItemListCache.get(mMediaSet.getPath().toString());
		if(list == null) {
			synchronized(this) {
				if(mLatestReq != null) {
					// Cancelling the older request, together with the check in
					// onMediaItemLoadDone, keeps a stale result from overwriting a newer one.
					mLatestReq.cancel();
				}
				if(mMediaType == PhotoGridScene.MEDIA_TYPE_ALL) {
					mLatestReq = new PhotoMediaItemReq(mWorkContext,mMediaSet,PhotoMediaItemReq.MEDIAITEM_CACHE_GRID_ALL);
				} else {
					mLatestReq = new PhotoMediaItemReq(mWorkContext,mMediaSet,PhotoMediaItemReq.MEDIAITEM_CACHE_GRID);
				}
				mLatestReq.setCallMediaItemDone(this);
				mWorkContext.mWorkThread.addReq(mLatestReq);
			}
			returnValue = false;
		} else {
			mList = list;
			mTotalCount = list.size();
			MediaItemListManager.sortMediaItem(mList,Photo3DSetting.mSortMode);
			mPhotoAdapter.setMediaItem(mList,mTotalCount);
		}
		return returnValue;
	}
	
	/**
	 * Results from any request other than mLatestReq are ignored.
	 */
	public void onMediaItemLoadDone(PhotoMediaItemReq req,MediaSet mediaSet,int count,int cacheType) {
		synchronized(this) {
			if(req != mLatestReq) {
				return;
			}
		}
		if(PhotoMediaItemReq.MEDIAITEM_CACHE_GRID_ALL_COUNTS == cacheType) {
			mTotalCount = count;
			mList = null;
			if(mTotalCount == 0) {
				finishScene();
			}
			// After the first load, a counts-only result updates the count but leaves the adapter
			// and animation untouched.
			if(mFirstTime == false) {
				return;
			}
			Log.d(TAG,"onMediaItemLoadDone() return only mTotalCount="+count);
		} else {
			mList = mWorkContext.mMediaItemListCache.get(mediaSet.getPath().toString());		
			if(mList != null) {
				mTotalCount = mList.size();
				Log.d(TAG,"onMediaItemLoadDone() "+mediaSet.getPath().toString()+",mTotalCount="+mTotalCount);
				for(int i=0;i< mList.size();i++) {
					// Cached thumbnails for each item are dropped so the grid draws them again
					// from the new data.
					mWorkContext.mThumbTextureCache.remove(mList.get(i).getPath().toString());
				}
				// An open page scene on top is told to refresh, since its items may have changed.
				if(mWorkContext.mSceneManager.getTopScene() instanceof PhotoPageScene) {
					final PhotoPageScene pageScene = (PhotoPageScene)mWorkContext.mSceneManager.getTopScene();
					pageScene.refreshData();
				}
			} else {
				mTotalCount = 0;
			}
			if(mTotalCount == 0) {
				finishScene();
			}
		}
		
		mPhotoAdapter.setMediaItem(mList,mTotalCount);
		startDiffAnimation();
	}
	
	/**
	 * Plays the entrance animation at most once, either from the first load result or from
	 * onLayout after a cache hit.
	 */
	synchronized private void startDiffAnimation() {
		if(mDiffAnimatedOnce == false && mFirstTime == true) {
			mFirstTime = false;
			mGridView.startDiffAnimation(mAnimationX, mAnimationY, new float[]{0,10});
			mDiffAnimatedOnce = true;
		}
	}
	
	public boolean deleteSelectedPhoto() {
		// Detached so the deletion's own changes do not trigger reloads; onProgressComplete
		// attaches it again.
		this.removeContentListener();
		mSelectedManager.deleteSelectedPhoto();
		return true;
	}
	
	public SelectedManager getSelectedManager() {
		return mSelectedManager;
	}
	
	public void onProgressUpdate(int index) {
		Log.d(TAG,"onProgressUpdate() "+index);
		// The path is looked up on the calling thread before the removal is posted to the GL
		// thread.
		final Path path = mSelectedManager.getSelectedPath(index);
		mWorkContext.mGlContext.postRunnable(new Runnable() {
			public void run() {
				// Removes the deleted item on the GL thread. The loop stops right after the
				// removal, so the changed size does not disturb the iteration. A list not loaded
				// yet (counts only) has nothing to remove.
				for(int i=0;mList != null && i<mTotalCount;i++) {
					MediaItem item = mList.get(i);
					if(item != null && item.getPath().equals(path)) {
						mList.remove(i);
						mTotalCount = mList.size();
						mPhotoAdapter.setMediaItem(mList,mTotalCount);
						break;
					}
				}
			}	
		}, 0);
	}
	
	public void onProgressComplete(int result) {
		Log.d(TAG,"onProgressComplete() ");
		mSelectedManager.clear();
		mScene.updateSelectedActionBarTitle(mSelectedManager.getCounts());
		mWorkContext.mGlContext.postRunnable(new Runnable() {
			public void run() {
				addContentListener();
				// A count of zero means nothing is left to show, so the scene closes instead of
				// reloading.
				if(mTotalCount == 0) {
					finishScene();
				} else {
					reLoadMediaItem();
				}
			}	
		}, 0);
	}
	
	/**
	 * Sets result code 2 on the scene and finishes it on the UI thread.
	 */
	public void finishScene() {
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
			public void run() {
				mScene.setSceneResult(2, null);
				mWorkContext.mSceneManager.finishScene(mScene);
			}	
		}, 0);
	}
	
	public void removeContentListener() {
		if(mMediaSet != null) {
			mMediaSet.removeContentListener(mContentListener);
		}
	}
	
	public void addContentListener() {
		if(mMediaSet != null) {
			mMediaSet.addContentListener(mContentListener);
		}
	}
	
	public void onClose() {
		if(mMediaSet != null) {
			mMediaSet.removeContentListener(mContentListener);
		}
		// The callback is cleared so a late result cannot reach this closed view, and the field is
		// nulled so nothing cancels it again.
		if(mLatestReq != null) {
			mLatestReq.cancel();
			mLatestReq.setCallMediaItemDone(null);
			mLatestReq = null;
		}
		mSelectedManager.close();
	}
	
	public void startSlideShow(int dev) {
		Bundle data = new Bundle();
		data.putString("photo_page_media_catch_key", mMediaSet.getPath().toString());
		// A negative selected index, meaning nothing is selected, starts the slide show at item 0.
		data.putInt("photo_page_media_image_index",mGridView.getSelectedItem()<0?0:mGridView.getSelectedItem());
		data.putBoolean("slide_media_fit_windows", false);
		data.putInt("photo_page_media_device_key", dev);
		glContext().postRunnable(new Runnable() {
			public void run() {
				mWorkContext.mSceneManager.startScene(PhotoSlideShowScene.class, data);
			}	
		}, 0);
	}
	
	public void setReturnAnimation(boolean fitWindows,int index) {
		float[] coord = new float[2];
		mGridView.setSelectedItem(index);
		// Item coordinates are relative to the grid surface and are turned into screen positions
		// by adding the surface rect's left and top.
		mGridView.findItemXY(index, coord);
		Rect rect = new Rect();
		mGridView.getSurfaceRect(rect);
		mPhotoAdapter.setReturnAnimation(fitWindows,index,coord[0]+rect.left,coord[1]+rect.top);
	}
	
	@Override
	protected void onGetLayoutParam(LayoutParam param) {
		param.setFullSize();
	}
	
	@Override
    protected void onLayout(boolean changeSize) {
        final int padding = 5;
        ActionBar ab = mWorkContext.mActivity.getActionBar();
        int actionBarHeight = ab.getHeight();
        int w = glContext().glCanvas().getSurfaceWidth();
        int h = glContext().glCanvas().getSurfaceHeight();
        Rect rect = mGridView.getPaddingRect();
        // The top padding equals the action bar height so the first row is not drawn under the
        // bar.
        mGridView.setPadding(rect.left, actionBarHeight, rect.right, rect.bottom);
        mGridView.layoutWH(0, 0, w, h);
        // Rows are sized for about 200 px each, at least 1. Example: height 800, action bar 100,
        // padding 5 gives 695 / 200 = 3.475, which rounds to 3 rows; itemHeight = 695 / 3 = 231.
        float rows = (float)(mGridView.getHeight()-padding-actionBarHeight)/ (float)200;
        int row = Math.max(1, Math.round(rows));
        int itemHeight = (mGridView.getHeight()-padding-actionBarHeight)/row;
        // Width equals height, so cells are square; the 4 px taken from each matches the 4 px grid
        // spacing.
        int itemWidth = (int)(((float)128*itemHeight/(float)128));
		mPhotoAdapter.setItemWH(itemWidth-4, itemHeight-4);
		// A cache hit gives no load-done callback, so the entrance animation is started here after
		// layout instead.
		if(mMediaItemAlreadyLoaded == true) {
			startDiffAnimation();
		}
    }
}
