/*
 * Runs the photo cluster screen as a scene. onCreate builds a GLClusterView, attaches it to the GL
 * root view, and hooks a ClusterRunner into the photo action bar so that device and cluster-type
 * picks reach the grid adapter. mCurrentDev and mCurrentActionType are the shared state. Every
 * reload of the adapter's media set reads them, whether it comes from the action bar, a mount
 * event, a scene result or the refresh item. mClusterSceneMode switches the options menu between
 * normal and select layouts, and onBackPressed leaves select mode before it lets the scene close.
 */
package com.gartalin.photo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.photo.dialog.OptionsMenu;
import com.gartalin.photo.dialog.SettingDlg;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.res.CommRes;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;

/**
 * Takes clicks from the select-all and delete buttons that sit in the select-mode menu; the
 * option-menu callback has an empty body.
 */
public class PhotoClusterScene extends Scene implements View.OnClickListener,
		OptionsMenu.IOnOptionMenuClickListener {
	private static final String TAG = "PhotoClusterScene";
	private static final boolean DEBUG = true;

	private WorkContext mWorkContext;
	private GLView			mRootView;
	private GLClusterView mGLClusterView;  
	private ClusterRunner mClusterRunner; 

	/* Cluster Mode */
	public static final int CLUSTER_SCENE_NORMAL = 0;
	public static final int CLUSTER_SCENE_SELECT = 1;
	/**
	 * Read by onCreateOptionsMenu to choose the menu resource; the select-album item sets it to
	 * select and onBackPressed sets it back to normal.
	 */
	public int mClusterSceneMode = CLUSTER_SCENE_NORMAL;

	/* Select Totall Mode */
	public static final int NONE_SELECT = 0;
	public static final int SELECT_NORMAL = 1;
	public static final int SELECT_ALL = 2;
	public static final int SELECT_ALLUNSEL = 3;

	/**
	 * Moves between SELECT_ALL and SELECT_ALLUNSEL on each select-all click; no code in this class
	 * assigns SELECT_NORMAL.
	 */
	private int mSelectMode = NONE_SELECT;
	
	/* Current Cluster Type */
	public int mCurrentDev = 1;
	/**
	 * mCurrentDev starts at 1, but onCreate overwrites it from Photo3DSetting and onDestroy writes
	 * it back, so the chosen device carries over to the next instance of the scene.
	 */
	public int mCurrentActionType = 0;
	
	/*Result flag*/
	public static final int RESULT_MEDIASET_CHANGED = 1;
	/**
	 * onSceneResult acts only on RESULT_MEDIASET_EMPTY.
	 */
	public static final int RESULT_MEDIASET_EMPTY = 2;


	protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
		if (DEBUG)Log.d(TAG, "onCreate()");
		mRootView = glContext.glRootView();
		mWorkContext = ((PhotoMainActivity) mActivity).getWorkContext();
		PhotoActionBar actionBar =mWorkContext.mPhotoActionBar;
		
		mGLClusterView = new GLClusterView(mWorkContext,this);
		// Hidden until onResume shows it, so it does not draw while the scene is still being set
		// up.
		mGLClusterView.setVisibility(false); 
		mRootView.addView(mGLClusterView); 
		mGLClusterView.createSubViews();
		
		
		// The runner is given the view's own adapter, so action-bar choices reload the same grid
		// that this scene shows.
		mClusterRunner = new ClusterRunner( mWorkContext, this, mGLClusterView.mPhotoAdapter);
		actionBar.setClusterMenuCallback(mClusterRunner);
		
		// Restores the device that onDestroy saved, before the menu and the first media set are
		// built from it.
		mCurrentDev = Photo3DSetting.mStgDeviceType;
		actionBar.showClusterMenu(mCurrentDev, mCurrentActionType);
		mGLClusterView.mPhotoAdapter.changeMediaSet(mCurrentDev, mCurrentActionType); 
	}

	protected void onDestroy() {
		if(DEBUG) Log.d(TAG, "onDestroy()");
		// Clears every WorkContext cache before the view is removed.
		mWorkContext.mMediaItemClusterCache.clear();
		mWorkContext.mMediaItemListCache.clear();
		mWorkContext.mAlbumsTextureCache.clear();
		mWorkContext.mThumbTextureCache.clear();
		mWorkContext.mThumbCache.clear();
		mWorkContext.mTextureCache.clear();
		mRootView.removeView(mGLClusterView);
		Photo3DSetting.mStgDeviceType = mCurrentDev;
		
		// Pairs with the addContentListener call in onResume.
		mGLClusterView.mPhotoAdapter.removeContentListener();
	}

	// run at first before the new scene gets control
	protected void onPause(boolean goingToBeDestroyed) {
		if (DEBUG) Log.d(TAG, "onPause()");
		mGLClusterView.setVisibility(false);
	}

	// run after the old scene gets control
	protected void onResume() {
		if (DEBUG) Log.d(TAG, "onResume()");
		mGLClusterView.setVisibility(true);
		mGLClusterView.onResume();

		// Action-bar and sync-manager calls are posted to the UI thread; the sync manager is
		// optional and is skipped when it is null.
		mWorkContext.mGlContext.postUIThreadRunnable(new Runnable(){
			public void run() {
				mWorkContext.mPhotoActionBar.showClusterMenu(mCurrentDev, mCurrentActionType);
				if(mWorkContext.mMediaSyncManager !=null)
				 mWorkContext.mMediaSyncManager.setCurrentDevice(mCurrentDev);
			}
		},0);
		// Added on every resume and removed only in onDestroy.
		mGLClusterView.mPhotoAdapter.addContentListener();
		mGLClusterView.mPhotoAdapter.startSlumpAnimation();
	}
	

	protected boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = mActivity.getMenuInflater();
		if (mClusterSceneMode == CLUSTER_SCENE_NORMAL) {
			inflater.inflate(R.menu.main_menu, menu);
			// Hides the offline-use item of the shared main menu in this scene.
			MenuItem actionItem = menu.findItem(R.id.action_allows_offline_use);
			actionItem.setVisible(false);
	
			ActionBar actionBar = mActivity.getActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
						
			actionBar.show();
			
		} else if (mClusterSceneMode == CLUSTER_SCENE_SELECT) {
			inflater.inflate(R.menu.group_menu_select, menu);
			
			// Select-all and delete are custom action views, so their clicks reach onClick here
			// rather than onOptionsItemSelected.
			FrameLayout selLayout = (FrameLayout)menu.findItem(R.id.action_select_all).getActionView();
			ImageButton v = (ImageButton)selLayout.findViewById(R.id.menu_selectall);
			v.setOnClickListener(this);
			
			TextView textview = (TextView) selLayout.findViewById(R.id.menu_sel_label);
			Context context = mWorkContext.mGlContext.uiContext();
			// The label offers unselect-all only right after a select-all; after SELECT_ALLUNSEL
			// or NONE_SELECT it offers select-all.
			if(mSelectMode == SELECT_ALL){
				textview.setText(context.getResources().getString(R.string.menu_unselect_all));
			}else{
				textview.setText(context.getResources().getString(R.string.menu_select_all));
			}
			FrameLayout deleteLayout = (FrameLayout)menu.findItem(R.id.action_delete).getActionView();
			ImageButton delBtn =(ImageButton)deleteLayout.findViewById(R.id.menu_delete);
			delBtn.setOnClickListener(this);
			
			ActionBar actionBar = mActivity.getActionBar();
			// The rebuilt menu's title shows the current selection count.
			updateSelectedActionBarTitle(mGLClusterView.mPhotoAdapter.getSelectedManager().getCounts());
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			
			actionBar.show();
		}

		return true;
	}

	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Home returns true in normal mode; in select mode it falls through to the shared false
		// return.
		case android.R.id.home:{
			if (mClusterSceneMode == CLUSTER_SCENE_NORMAL) {
				return result;
			} 
			break;
		}
		case R.id.action_select_album: {
			// invalidateOptionsMenu makes onCreateOptionsMenu run again, which now builds the
			// select-mode menu.
			mClusterSceneMode = CLUSTER_SCENE_SELECT;
			mActivity.invalidateOptionsMenu();
			mGLClusterView.invalidate();
			break;
		}
		case R.id.action_refresh: {
			refreshMediaData();
			break;
		}
		case R.id.action_settings: {
			SettingDlg settingDlg = new SettingDlg(mWorkContext, this);
			settingDlg.showDialog();
			break;
		}
		case R.id.about: {
			Context context = mWorkContext.mGlContext.uiContext();
			String appName = context.getResources().getString(R.string.app_name);
			CommRes.showAboutDialog(mWorkContext.mGlContext.uiContext(), appName);
			break;
		}
		default: {
			break;
		}
		}

		// Every handled item except home in normal mode ends here with false.
		return false;
	}
	
	@Override
	public void onOptionMenuClick(int position, int typeflag) {
	}
	
	@Override
	public void onClick(View v) {
		Context context = mWorkContext.mGlContext.uiContext();
		final int id = v.getId();
		
		// Delete with nothing selected only shows a toast; select-all is handled whatever the
		// count is.
		if(mGLClusterView.mPhotoAdapter.getSelectedManager().getCounts() <= 0 && id== R.id.menu_delete){
			String msg = context.getResources().getString(R.string.toast_unselect);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		else{
			switch(id){
			case R.id.menu_delete:{

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(R.string.menu_delete);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.dialog_del_msg);
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int which) {
								dialog.dismiss();
								// The deletion is posted with no delay after the dialog is
								// dismissed.
								mWorkContext.mGlContext.postUIThreadRunnable(new Runnable(){
									public void run() {
										mGLClusterView.mPhotoAdapter.deleteSelectedAlbums();
									}
								},0);
							}
						});
				builder.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show(); 
			}break;
			case R.id.menu_selectall: {
				// Toggle: the first click sets SELECT_ALL, the next sets SELECT_ALLUNSEL, then
				// SELECT_ALL again. The posted runnable reads mSelectMode when it runs, not when
				// it is posted.
				synchronized (this) {
					if(mSelectMode!=SELECT_ALL){
						mSelectMode = SELECT_ALL;
					}else{
						mSelectMode = SELECT_ALLUNSEL ;
					}
					mWorkContext.mGlContext.postRunnable(new Runnable() {
						public void run() {
							mGLClusterView.mPhotoAdapter.setSelectAll(mSelectMode);
							mRootView.invalidate();
						}
					}, 0);
					
					// Rebuilding the menu refreshes the select-all label and the count in the
					// title.
					mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
						public void run()  {
							mActivity.invalidateOptionsMenu();
						}
					},0);
				}
				break;
			}
			}
		}
	}
	
	protected void onBackPressed(SceneManager manager) {
		// Back in select mode clears the selection and returns to normal mode instead of leaving
		// the scene.
		if(mClusterSceneMode == CLUSTER_SCENE_SELECT){
			mClusterSceneMode = CLUSTER_SCENE_NORMAL;
			mSelectMode = SELECT_ALLUNSEL ;
			mActivity.invalidateOptionsMenu();
			mWorkContext.mGlContext.postRunnable(new Runnable() {
				public void run() {
					mGLClusterView.mPhotoAdapter.setSelectAll(SELECT_ALLUNSEL);
				}
			}, 0);
		}else{
			super.onBackPressed(manager);
		}
	}
	
	public void updateSelectedActionBarTitle(int selCounts){
		ActionBar actionBar = mActivity.getActionBar();
		Context context = mWorkContext.mGlContext.uiContext();
		String sel_title = context.getResources().getString(R.string.select_title);
		// The count is added in parentheses, so a select_title of Select with 3 items selected
		// gives Select(3).
		String title = String.format(sel_title+"(%d)", selCounts);
		actionBar.setTitle(title); 
	}

	/**
	 * Takes picks from the action bar. It stores the new value on the scene at once and then posts
	 * the adapter reload, so later reads of the scene's fields already see the pick.
	 */
	final class ClusterRunner implements PhotoActionBar.ClusterRunner {
    	private WorkContext mWorkContext;   	
    	private GLContext mGlContext;
    	private PhotoClusterGridAdapter mPhotoAdapter;
    	private PhotoClusterScene mScene ;

        public ClusterRunner(
                WorkContext workContext, 
                PhotoClusterScene scene, 
                PhotoClusterGridAdapter photoAdapter) {
        	mWorkContext = workContext;
        	mGlContext = mWorkContext.mGlContext;
        	mPhotoAdapter = photoAdapter;
        	mScene = scene;
        }

        public void doCluster(int id) {
        	// The cluster type is captured for the runnable, but the device is read from the scene
        	// only when the runnable runs.
        	final int selection = id;
        	mScene.mCurrentActionType = id;
        	mGlContext.postRunnable(new Runnable() {
			public void run() {
                    mPhotoAdapter.changeMediaSet(mScene.mCurrentDev,selection);
                }
            }, 0);
        }

        public void changedDevices(int devIndex) {
        	final int dev = devIndex;
        	mScene.mCurrentDev = dev;
        	mGlContext.postRunnable(new Runnable() {
			public void run() {
                    mPhotoAdapter.changeMediaSet(dev,mScene.mCurrentActionType);
                }
            }, 0);
        	// Selects the current cluster type again in the action bar after a device change.
        	mGlContext.postUIThreadRunnable(new Runnable() {
			public void run() {
                    mWorkContext.mPhotoActionBar.setSelectedAction(mScene.mCurrentActionType);
                }
            }, 0);
        	
        	if(mWorkContext.mMediaSyncManager !=null)
        	   mWorkContext.mMediaSyncManager.setCurrentDevice(dev);
        	
        }

    }
	@Override
	protected void onSceneResult(int requestCode, int resultCode, Intent data) {
		if(DEBUG) Log.v(TAG, "onSceneResult() requestCode="+requestCode+",resultCode="+resultCode);
		
		// Other result codes are ignored; the true argument is the same one that refreshMediaData
		// passes.
		if(resultCode==RESULT_MEDIASET_EMPTY) {
			mWorkContext.mGlContext.postRunnable(new Runnable() {
			public void run() {
				mGLClusterView.mPhotoAdapter.changeMediaSet(mCurrentDev,mCurrentActionType,true);
			}
			}, 0);
		}
	}
	protected void onMountDevice(int nDevType, int flag) {
		// Events for any device other than the current one are ignored. Flag 3 falls back to
		// device 0, reloads and redraws the cluster menu; flag 1 only reloads; other flags do
		// nothing.
		if(mCurrentDev== nDevType){
			if(flag== 3){
				if(DEBUG) Log.v(TAG, "onDeviceUnmount()");
				mCurrentDev = 0;
				refreshMediaData();
				mWorkContext.mPhotoActionBar.showClusterMenu(mCurrentDev, mCurrentActionType);
			}else if(flag== 1){
				refreshMediaData();
			}
		}
	}
	
    /**
     * Reloads the media set for the current device and cluster type, posted with no delay; the
     * refresh item and mount events use it.
     */
    public void refreshMediaData(){
		mWorkContext.mGlContext.postRunnable(new Runnable(){
		public void run() {
			mGLClusterView.mPhotoAdapter.changeMediaSet(mCurrentDev,mCurrentActionType,true);
		}
		},0);
    }
    
}
