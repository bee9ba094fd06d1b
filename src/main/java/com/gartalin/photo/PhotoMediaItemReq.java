/*
 * Background request that loads media items from a MediaSet, fills the WorkContext caches and
 * reports to a listener on the GL thread. With GRID_ALL it sums all sub-set counts and posts that
 * total as GRID_ALL_COUNTS first. It then loads, sorts and appends each sub set, posting a
 * cumulative snapshot after each one. Every other type reloads the set, loads one clamped range,
 * sorts only for GRID, caches the result by type and notifies once.
 */
package com.gartalin.photo;

import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.util.Match4Req;
import com.gartalin.util.WorkReq;

import java.util.ArrayList;

public class PhotoMediaItemReq implements WorkReq, Match4Req {

	private static final String TAG = "PhotoMediaItemReq";

	public interface IOnMediaItemDoneListener {
		public void onMediaItemLoadDone(PhotoMediaItemReq req, MediaSet set,
				int itemCount, int type);
	}

	/**
	 * The type passed in selects the execute() mode; GRID_ALL_COUNTS is only used as the type
	 * reported with the total count.
	 */
	public static final int MEDIAITEM_CACHE_GRID = 1;
	public static final int MEDIAITEM_CACHE_CLUSTER = 2;
	public static final int MEDIAITEM_CACHE_GRID_ALL = 3;
	public static final int MEDIAITEM_CACHE_GRID_ALL_COUNTS = 4;

	private MediaSet mMediaSet = null;
	private int mStart = 0;
	private int mCount = -1;
	private boolean mIsCancel = false;
	private ArrayList<MediaItem> mList;
	private IOnMediaItemDoneListener mMediaItemDone;
	private int mCacheType;
	private WorkContext mWorkContext;
    private int mTotalCounts=0;

	public PhotoMediaItemReq(WorkContext workContext, MediaSet set, int type) {
		mMediaSet = set;
		mWorkContext = workContext;
		mStart = 0;
		// mCount starts at 0, so execute() loads the whole set unless setMediaItemRange supplies a
		// positive count.
		mCount = 0;
		mCacheType = type;
	}

	public void setMediaItemRange(int start, int count) {
		mStart = start;
		mCount = count;
	}

	public void setCallMediaItemDone(IOnMediaItemDoneListener l) {
		mMediaItemDone = l;
	}

	@Override
	public void cancel() {
		mIsCancel = true;
	}

	@Override
	public boolean matches(WorkReq req) {
		// A null or non-PhotoMediaItemReq argument gives false, with the ClassCastException
		// caught. Otherwise set, context and listener are compared by identity, and type, start
		// and count by value.
		boolean ret = true;

		PhotoMediaItemReq q1 = null;

		try {
			q1 = (PhotoMediaItemReq) req;
		} catch (Exception e) {
			q1 = null;
		}

		if (q1 == null) {
			ret = false;
		} else if (mMediaSet != q1.mMediaSet || mCacheType != q1.mCacheType
				|| mWorkContext != q1.mWorkContext || mStart != q1.mStart
				|| mCount != q1.mCount
				|| mMediaItemDone != q1.mMediaItemDone) {
			ret = false;
		}

		return ret;
	}

	@Override
	public void execute() {
		if (mCacheType == MEDIAITEM_CACHE_GRID_ALL) {
            // The first pass only counts, so the listener learns the total before any items are
            // loaded.
            int subCounts=mMediaSet.getSubMediaSetCount();
			mTotalCounts=0;
			for (int k=0;k<subCounts;k++){
				MediaSet set=mMediaSet.getSubMediaSet(k);
				mTotalCounts+=set.getMediaItemCount();
			}
			
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				@Override
				public void run() {
					if (mMediaItemDone != null) {
						mMediaItemDone.onMediaItemLoadDone(PhotoMediaItemReq.this, mMediaSet, mTotalCounts, MEDIAITEM_CACHE_GRID_ALL_COUNTS);
					}
				}
			}, 0);
			
			mList=new ArrayList<MediaItem>();
			
			// mIsCancel is checked before each sub set, so cancel() stops the loop only between
			// sub sets.
			for (int i = 0; i < subCounts && !mIsCancel; i++) {

				MediaSet set=mMediaSet.getSubMediaSet(i);
				
				if (set!=null){
					ArrayList<MediaItem> alist= mWorkContext.mMediaItemListCache.get(set.getPath().toString());
					
					// mCount is overwritten with each sub set's full count, while mStart keeps the
					// value from setMediaItemRange.
					mCount = set.getMediaItemCount();
					final   ArrayList<MediaItem> list = set.getMediaItem(mStart, mCount);
					mWorkContext.mMediaItemListCache.put(set.getPath().toString(), list);
					
					if (list.size() > 0) {
						MediaItemListManager.sortMediaItem(list,
								Photo3DSetting.mSortMode);
					}

					int size=list.size();
					for (int n=0;n<size;n++){
						mList.add(list.get(n));
					}
					
					// Each posted runnable stores its own copy of mList as it stands after this
					// subset, so the GL thread never reads the list this thread still appends to.
					final ArrayList<MediaItem> sofar = new ArrayList<MediaItem>(mList);
					mWorkContext.mGlContext.postRunnable(new Runnable() {
						@Override
						public void run() {
							// The parent set's key is replaced with the latest snapshot, and the
							// count reported is the items loaded so far. For example, sub sets of
							// 3 and 5 items give callbacks of 3 then 8.
							final String key =mMediaSet.getPath().toString();
							mWorkContext.mMediaItemListCache.remove(key);
							
							mWorkContext.mMediaItemListCache.put(key, sofar);
							if (mMediaItemDone != null) {
								mMediaItemDone.onMediaItemLoadDone(PhotoMediaItemReq.this, mMediaSet, sofar.size(), mCacheType);
							}
						}
						
					}, 0);
				
				}
			}
			
		} else {
			mMediaSet.reload();
			int totalCount = mMediaSet.getMediaItemCount();

			// Clamps the range to the set size. With 40 items, a count of 0 becomes 40, a count of
			// 100 becomes 40, and a count of 10 stays 10. An empty set leaves 0 and logs.
			if (mCount <= 0) {
				mCount = totalCount;
			}

			if (mCount <= 0) {
				Log.d(TAG, "Error : --------------- mCount=" + mCount);
			}

			if (mCount > totalCount){
				mCount = totalCount;
			}

			mList = mMediaSet.getMediaItem(mStart, mCount);
			if (mList.size() > 0 && mCacheType==MEDIAITEM_CACHE_GRID) {
				MediaItemListManager.sortMediaItem(mList,
						Photo3DSetting.mSortMode);
			}


			mWorkContext.mGlContext.postRunnable(new Runnable() {
				@Override
				public void run() {
					// GRID fills the list cache and CLUSTER fills the cluster cache; any other
					// type caches nothing. The listener gets the clamped mCount, not mList.size().
					if (mCacheType == MEDIAITEM_CACHE_GRID) {
						mWorkContext.mMediaItemListCache.put(mMediaSet
								.getPath().toString(), mList);
					} else if (mCacheType == MEDIAITEM_CACHE_CLUSTER) {
						mWorkContext.mMediaItemClusterCache.put(mMediaSet
								.getPath().toString(), mList);
					}

					if (mMediaItemDone != null) {
						mMediaItemDone.onMediaItemLoadDone(PhotoMediaItemReq.this, mMediaSet, mCount, mCacheType);
					}
				}
			}, 0);
		}
	}
}
