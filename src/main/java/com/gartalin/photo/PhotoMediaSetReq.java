/*
 * Background request that loads the top-level media set of storage device 0, 1 or 2, optionally
 * regrouped by a cluster type, and passes it to a PhotoClusterGridAdapter on the GL thread.
 * cancel() does nothing.
 */
package com.gartalin.photo;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaSet;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.util.WorkReq;

final class PhotoMediaSetReq implements WorkReq {

	@SuppressWarnings("unused")
	private static final String TAG = "PhotoMediaSetReq";

	private WorkContext mWorkContext;

	private PhotoClusterGridAdapter mAdapter;
	private MediaSet mMediaSet = null;
	private int mClusterType;
	private int mDev;

	public PhotoMediaSetReq(WorkContext workContext,
			PhotoClusterGridAdapter adapter, int dev, int clusterType) {
		mAdapter = adapter;
		mClusterType = clusterType;
		mWorkContext = workContext;
		mDev = dev;
	}

	@Override
	public void cancel() {

	}

	@Override
	public void execute() {
		String path = null;
		// The set is loaded only when the device state is 1; otherwise mMediaSet stays null and
		// the adapter receives null. A device outside 0–2 returns without posting anything.
		if (DataManager.getDeviceState(mDev) == 1) {
			switch (mDev) {
			case 0:
				path = mWorkContext.mDataManager
						.getTopSetPath(65);
				break;

			case 1:
				path = mWorkContext.mDataManager
						.getTopSetPath(129);
				break;

			case 2:
				path = mWorkContext.mDataManager
						.getTopSetPath(257);
				break;
			default:
				return;
			}

			// Cluster type 0 keeps the top-set path unchanged.
			if (mClusterType != 0) {
				path = DataManager.switchClusterPath(path, mClusterType);
			}

			mMediaSet = mWorkContext.mDataManager.getMediaSet(path);
			mMediaSet.setFilterSize((int) (Photo3DSetting.mPhotoFilterSize * 1024f));
			mMediaSet.reload();
		}
		// Posted whether or not a set was loaded, so the adapter always gets the device and
		// cluster type back with this request.
		mWorkContext.mGlContext.postRunnable(new Runnable() {

			@Override
			public void run() {
				mAdapter.setResult(PhotoMediaSetReq.this, mMediaSet, mDev,
						mClusterType);
			}
		}, 0);

	}
}
