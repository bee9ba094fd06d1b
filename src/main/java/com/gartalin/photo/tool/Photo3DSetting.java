/*
 * Holds the app's photo settings as static fields shared across the process, backed by the private
 * SharedPreferences file PREFERENCES_NAME. load fills the fields and checks their ranges; save
 * writes all five fields back and returns the result of commit.
 */
package com.gartalin.photo.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gartalin.photo.R;

public final class Photo3DSetting {
	
    private static final String TAG = "Photo3DSetting";

	public static final String PREFERENCES_NAME = "com.gartalin.photo3d.preferences";
	
	public static final int NUMBER = 10;
	
	/**
	 * Set by load and reused by save.
	 */
	public static SharedPreferences        mPreferences;
	
	// SlideshowTimeout
	public static int 	mSlideshowTimeout = 2 * 1000;
	// PhotoFilterSize
	public static float  mPhotoFilterSize = 0;
	public static int    mStgDeviceType      = 0;
	// SlideShowMode
	public static int    mSlideShowMode     = com.gartalin.photo.R.id.classicalMode;
	public static int mSortMode  = 1;

	/**
	 * Each key is read with the current field value as its default. Out-of-range values are reset:
	 * a timeout outside 1000–20000 ms becomes 2000, a filter size outside 0–1024 becomes 50, a
	 * device type other than 0–2 becomes 0, and any mode other than the four layout ids becomes
	 * classicalMode. The sort mode is taken unchecked. A stored value of the wrong type stops
	 * reading at that key and returns false, leaving later fields unchanged.
	 */
	public static boolean load(Context mContext) {
		boolean ret = true;
		mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		
		try {
			mSlideshowTimeout =
				mPreferences.getInt("mSlideshowTimeout", mSlideshowTimeout);
			if (mSlideshowTimeout < 1000 || mSlideshowTimeout > 20000) {
				mSlideshowTimeout = 2 * 1000;
			}
			
			mPhotoFilterSize = mPreferences.getFloat("mPhotoFilterSize", mPhotoFilterSize);
			if (mPhotoFilterSize < 0 || mPhotoFilterSize > 1024) {
				mPhotoFilterSize = 50;
			}
			
			mStgDeviceType = mPreferences.getInt("mStgDeviceType", mStgDeviceType);
			if (mStgDeviceType != 0 && mStgDeviceType != 1 && mStgDeviceType != 2) {
				mStgDeviceType = 0;
			}
			
			mSlideShowMode = mPreferences.getInt("mSlideShowMode", mSlideShowMode);
			if (mSlideShowMode != com.gartalin.photo.R.id.classicalMode && 
					mSlideShowMode != com.gartalin.photo.R.id.floatMode && 
					mSlideShowMode != com.gartalin.photo.R.id.loopMode &&
					mSlideShowMode != com.gartalin.photo.R.id.fadeIn) {
				mSlideShowMode = com.gartalin.photo.R.id.classicalMode;
			}

			mSortMode = mPreferences.getInt("Media_SortMode", mSortMode);
		} catch (ClassCastException e) {
			Log.i(TAG, "ClassCastException");
			ret = false;
		} catch (Exception e) {
			Log.i(TAG, "Exception");
			ret = false;
		}
		return ret;
	}

	public static boolean save(Context mContext) {
		// Loading first also replaces the fields with their stored values, so changes made before
		// any load are lost before writing.
		if (mPreferences == null) {
			load(mContext);
		}
		SharedPreferences.Editor mEditor = mPreferences.edit();

		mEditor.putInt("mSlideshowTimeout", mSlideshowTimeout);
		mEditor.putFloat("mPhotoFilterSize", mPhotoFilterSize);
		mEditor.putInt("mStgDeviceType", mStgDeviceType);
		mEditor.putInt("mSlideShowMode", mSlideShowMode);
		mEditor.putInt("Media_SortMode", mSortMode);
		return mEditor.commit();
	}
}
