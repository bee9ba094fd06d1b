/*
 * Background request that loads the media set for a path, regrouped by a cluster type, and hands
 * it to a PhotoGridGroupAdapter. execute() resolves and reloads the set on the calling thread,
 * then posts setResultMediaSet with this request to the GL thread. cancel() does nothing.
 */
package com.gartalin.photo;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaSet;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.util.WorkReq;

final class PhotoMediaGroupReq implements WorkReq {
	private static final String TAG = "PhotoMediaGroupReq";

	private WorkContext mWorkContext;
	private String mPath = null;

	PhotoGridGroupAdapter mPhotoGroupAdapter;
	private MediaSet mMediaSet;
	private int mClusterType;

	public PhotoMediaGroupReq(PhotoGridGroupAdapter adapter,
			WorkContext workContext, String path, int clusterType) {
		mClusterType = clusterType;
		mWorkContext = workContext;
		mPath = path;
		mPhotoGroupAdapter = adapter;

	}

	@Override
	public void cancel() {

	}

	@Override
	public void execute() {
		String path = DataManager.switchClusterPath(mPath, mClusterType);
		mMediaSet = mWorkContext.mDataManager.getMediaSet(path);
		mMediaSet
				.setFilterSize((int) (Photo3DSetting.mPhotoFilterSize * 1024f));
		mMediaSet.reload();

		mWorkContext.mGlContext.postRunnable(new Runnable() {

			@Override
			public void run() {
				mPhotoGroupAdapter.setResultMediaSet(
						PhotoMediaGroupReq.this, mMediaSet);
			}
		}, 0);
	}
}
