/*
 * Tracks media-scanner progress for one chosen storage device and mirrors it as a percentage label
 * and progress bar inside the action bar's custom view. Progress arrives two ways: getSyncProgress
 * reads a per-device content URI once, and a broadcast receiver, added by registerReceiverSync and
 * removed by unregisterReceiverSync, pushes updates. Both paths show "N%" only while the value is
 * 0 to 99 and otherwise hide the indicator. Broadcasts are matched against mCurrentDevice, so
 * setCurrentDevice must run before any update is shown.
 */
package com.gartalin.photo;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartalin.util.Log;

public class MediaSyncManager {

	private static final String TAG = "MediaSyncManager";

	/**
	 * Key names shared by the broadcast intent extras and the scanner cursor columns.
	 */
	private static final String DEVICE_SYNCPROGRESS_KEY = "progress";
	private static final String DEVICE_TYPE_KEY = "volume";
	private static final String PROGRESS_ACTION_KEY = "com.gartalin.scanner.progress";
	/**
	 * Volume names that must pair with device ids 0, 1 and 2 for a row or broadcast to count.
	 */
	private static final String DEVICE_NAME_INTERNAL = "local";
	private static final String DEVICE_NAME_SD = "sdcard";
	private static final String DEVICE_NAME_USB = "udisk";

	/**
	 * One scanner-status URI per device; getSyncProgress picks one by id.
	 */
	private static final String DEVICE_MEDIA_USB = "content://media/udisk/media_scanner";
	private static final String DEVICE_MEDIA_SD = "content://media/sdcard/media_scanner";
	private static final String DEVICE_MEDIA_INTERNAL = "content://media/local/media_scanner";
	private SyncDeviceBroadcastReceiver mSyncDeviceBroadcastReceiver;
	private WorkContext mWorkContext;
	/**
	 * -1 matches no volume, so the receiver ignores every broadcast until setCurrentDevice runs.
	 */
	private int mCurrentDevice = -1;
	private final Context mContext;

	public MediaSyncManager(WorkContext workContext) {
		mWorkContext = workContext;
		mContext = mWorkContext.mGlContext.uiContext();
	}

	public void registerReceiverSync() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PROGRESS_ACTION_KEY);
		mSyncDeviceBroadcastReceiver = new SyncDeviceBroadcastReceiver();
		// The same receiver instance must later be passed to unregisterReceiverSync on this
		// context.
		mContext.registerReceiver(mSyncDeviceBroadcastReceiver, intentFilter);
	}

	public void unregisterReceiverSync() {
		mContext.unregisterReceiver(mSyncDeviceBroadcastReceiver);
	}

	public void setCurrentDevice(int device) {
		mCurrentDevice = device;
		// Reads the stored progress at once so the indicator is correct before the next broadcast
		// arrives.
		String progress = getSyncProgress(device);
		if (progress != null) {
			// A non-numeric value throws NumberFormatException here.
			int i = Integer.valueOf(progress);
			// Example: "42" shows "42%", while "100" or a negative value hides the indicator.
			if (i < 100 && i >= 0) {
				setProgress(progress+"%");
			}else {
				showProgress(false);
			}
		}else {
			// An unknown id, no row or a mismatched volume all leave nothing to show.
			showProgress(false);
		}
	}

	public void showProgress(boolean bVisibility) {
		ActionBar actionBar = mWorkContext.mActivity.getActionBar();
		// View.findViewById also matches the view itself, so this works whether the custom view is
		// progress_layout itself or contains it.
		LinearLayout progressLayout = (LinearLayout) actionBar.getCustomView()
				.findViewById(R.id.progress_layout);
		ProgressBar progress = (ProgressBar) progressLayout
				.findViewById(R.id.sync_progress);
		TextView textview = (TextView) progressLayout
				.findViewById(R.id.sync_label);
		if (progress != null && textview != null) {
			if (bVisibility) {
				progress.setVisibility(View.VISIBLE);
				textview.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the widgets' space, so the bar layout does not shift.
				progress.setVisibility(View.INVISIBLE);
				textview.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setProgress(String text) {
		ActionBar actionBar = mWorkContext.mActivity.getActionBar();
		LinearLayout progressLayout = (LinearLayout) actionBar.getCustomView()
				.findViewById(R.id.progress_layout);
		ProgressBar progress = (ProgressBar) progressLayout
				.findViewById(R.id.sync_progress);
		TextView textview = (TextView) progressLayout
				.findViewById(R.id.sync_label);
		// If either widget is missing, the call changes nothing.
		if (progress != null && textview != null) {
			progress.setVisibility(View.VISIBLE);
			textview.setVisibility(View.VISIBLE);
			textview.setText(text);
		}
	}

	/**
	 * Unlike setCurrentDevice, this leaves mCurrentDevice unchanged and never hides: 100 or an
	 * out-of-range value leaves the indicator as it was.
	 */
	public void setCurrentProgress(int device) {
		if (device == 1 || device == 2 || device == 0) {
			String progress = getSyncProgress(device);
			if (progress != null) {
				int i = Integer.valueOf(progress);
				if (i < 100 && i >= 0) {
					setProgress(progress+"%");
				}
			}
		}
	}

	// Device ids: 0 = internal storage, 1 = SD card, 2 = USB disk
	public String getSyncProgress(int device) {
		String progress = null;
		String result = null;
		String uriString = null;
		if (device == 1) {
			uriString = DEVICE_MEDIA_SD;
		} else if (device == 2) {
			uriString = DEVICE_MEDIA_USB;
		}  else if (device == 0) {
			uriString = DEVICE_MEDIA_INTERNAL;
		} else {
			// An unknown id returns null without any query.
			return result;
		}

		ContentResolver cr = mContext.getContentResolver();
		// A null projection returns all columns; only the first row is read.
		Cursor cur = cr.query(Uri.parse(uriString), null, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				String devName = cur.getString(cur
						.getColumnIndex(DEVICE_TYPE_KEY));
				// The row must name the same volume as the requested id, otherwise the result
				// stays null.
				if ((DEVICE_NAME_SD.equals(devName) && device == 1)
						|| (DEVICE_NAME_USB.equals(devName) && device == 2) 
						|| (DEVICE_NAME_INTERNAL.equals(devName) && device == 0) ){
					progress = cur.getString(cur
							.getColumnIndex(DEVICE_SYNCPROGRESS_KEY));
					Log.d(TAG, "Database syncing progress:" + progress);
					result = progress;
				}
			}
			// The cursor is closed whenever the query returned one, match or not.
			cur.close();
		}
		return result;
	}

	/**
	 * A receiver registered without a handler runs on the main thread, so it may touch the action
	 * bar views directly.
	 */
	private final class SyncDeviceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String devName = intent.getStringExtra(DEVICE_TYPE_KEY);
			String progress = intent.getStringExtra(DEVICE_SYNCPROGRESS_KEY);
			Log.d(TAG, "Syncing device=" + devName + ", progress=" + progress);
			// Broadcasts for any other volume are dropped.
			if ((DEVICE_NAME_SD.equals(devName) && mCurrentDevice == 1)
					|| (DEVICE_NAME_USB.equals(devName) && mCurrentDevice == 2) 
					|| (DEVICE_NAME_INTERNAL.equals(devName) && mCurrentDevice == 0)) {
				int count = Integer.valueOf(progress);
				// Same 0 to 99 rule as setCurrentDevice; "100" hides the indicator.
				if (count < 100 && count >= 0) {
					setProgress(progress+"%");
				}else {
					showProgress(false);
				}
			}
		}
	}
}
