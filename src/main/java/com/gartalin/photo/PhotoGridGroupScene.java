/*
 * Shows one media set as a GL photo grid and switches the action bar between a normal mode and a
 * selection mode. onCreate reads the device, cluster type and path from the bundle, takes the
 * set's name for the title, and builds a PhotoGridGroupView that stays hidden until onResume. Menu
 * actions change mGridSceneMode and call invalidateOptionsMenu, so that onCreateOptionsMenu
 * rebuilds the bar for the new mode. Adapter work such as select all, delete and refresh is posted
 * with postRunnable, while action bar and menu changes are posted with postUIThreadRunnable. Back
 * in selection mode clears the selection and returns to normal mode instead of leaving the scene.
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

import com.gartalin.data.MediaSet;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.scene.Scene;
import com.gartalin.scene.SceneManager;

public class PhotoGridGroupScene extends Scene implements View.OnClickListener {
    private final static String TAG = "PhotoGridGroupScene";

    /**
     * Keys for the bundle that onCreate reads, so the caller must put the device, cluster type and
     * path under these names.
     */
    public final static String GRID_MEDIA_DEVICE_KEY = "photo_grid_media_device_key";
    public final static String GRID_MEDIA_PATH_KEY = "photo_grid_media_path_key";
    public final static String GRID_MEDIA_ROOT_PATH_KEY = "photo_grid_media_root_path_key";
    public final static String GRID_MEDIA_CLUSTER_TYPE = "photo_grid_media_cluster_type";
    public final static String GRID_ANIM_Y = "photo_grid_animation_y";
    public final static String GRID_ANIM_X = "photo_grid_animation_x";
    

    /**
     * Values of mGridSceneMode, which onCreateOptionsMenu uses to pick the menu and which
     * onBackPressed and updateSelectedActionBarTitle check.
     */
    public final static int GRID_SCENE_NORMAL = 0;
    public final static int GRID_SCENE_SELECT = 1;

    // nothing select mode
    public final static int NONE_SELECT = 0;
    // select all mode
    public final static int SELECT_ALL = 2;
    // normal select mode
    public final static int SELECT_NORMAL = 1;
    // unselect all mode
    public final static int SELECT_ALLUNSEL = 3;

    public int mGridSceneMode = GRID_SCENE_NORMAL;
    /**
     * Toggled by the select-all button between SELECT_ALL and SELECT_ALLUNSEL; the button label
     * reads "unselect all" only while it is SELECT_ALL.
     */
    private int mSelectMode = NONE_SELECT;
    public int mCurrentDev;
    
    public final static int SORT_BY_NAME = 0;
    public final static int SORT_BY_TIME = 1;
    public final static int SORT_BY_COLOR = 2;
    public final static int SORT_BY_GROUP = 3;
    
	public final static int MEDIA_TYPE_ALL = 1;
	// by group
	public final static int MEDIA_TYPE_BYGROUP = 2;
	
	public static int PHOTOGRID_REQUEST = 11;
	private int mMediaType;
    private int mClusterType;
    private String mPath;
    private WorkContext mWorkContext;
	
	private GLView mRootView;
	private PhotoGridGroupView mGlGroupView;
	
	private String mMediaItemName = null;
	
	@Override
	protected void onCreate(GLContext ctx, Bundle data, Bundle storedState) {
		
		mRootView = ctx.glRootView();
		
		mGridSceneMode = GRID_SCENE_NORMAL;
		
		// Setup happens only when a bundle is passed.
		if (data != null){
			Log.d(TAG, "onCreate()");
			mWorkContext = ((PhotoMainActivity)mActivity).getWorkContext();
			mCurrentDev = data.getInt(GRID_MEDIA_DEVICE_KEY);
	        mClusterType = data.getInt(GRID_MEDIA_CLUSTER_TYPE);
	        mPath = data.getString(GRID_MEDIA_PATH_KEY);
	        
	        // The set's name becomes the action bar title in normal mode.
	        MediaSet mediaSet = mWorkContext.mDataManager.getMediaSet(mPath);
	        mMediaItemName = mediaSet.getName();
	        
	        data.getInt(GRID_ANIM_X);
	        data.getInt(GRID_ANIM_Y);
	        
	        // The view is added to the root before createSubViews builds its adapter and grid, and
	        // it is hidden until onResume shows it.
	        mGlGroupView = new PhotoGridGroupView(mWorkContext, this, mPath, mClusterType, mCurrentDev);
	        mRootView.addView(mGlGroupView);
	        mGlGroupView.createSubViews();
	        mGlGroupView.setVisibility(false);
		}
	}

	@Override
	protected boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = mActivity.getMenuInflater();
        Log.i(TAG, "PhotoGridGroupScene()->onCreateOptionsMenu");
        // Normal mode uses the group menu, the set name as title and the shared custom action bar
        // view.
        if (mGridSceneMode == GRID_SCENE_NORMAL) {
            inflater.inflate(R.menu.group_grid_menu, menu);
            ActionBar actionBar = mActivity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            mWorkContext.mPhotoActionBar.setShowCustomView(true);
            actionBar.setTitle(mMediaItemName);
            actionBar.show();
        } else if (mGridSceneMode == GRID_SCENE_SELECT) {
            inflater.inflate(R.menu.group_menu_select, menu);

            // actionbar select menu init start
            FrameLayout selLayout = (FrameLayout)menu.findItem(R.id.action_select_all).getActionView();
            // Select all and delete are action views, so their clicks reach onClick, not
            // onOptionsItemSelected.
            ImageButton selectAllBtn = (ImageButton)selLayout.findViewById(R.id.menu_selectall);
            selectAllBtn.setOnClickListener(this);
            TextView textview = (TextView)selLayout.findViewById(R.id.menu_sel_label);

            Context context = mWorkContext.mGlContext.uiContext();

            // The label names what the next press does: after a select all, it offers to unselect
            // all.
            if (mSelectMode == SELECT_ALL)
                textview.setText(context.getResources().getString(R.string.menu_unselect_all));
            else
                textview.setText(context.getResources().getString(R.string.menu_select_all));

            FrameLayout delLayout = (FrameLayout)menu.findItem(R.id.action_delete).getActionView();
            ImageButton delBtn = (ImageButton)delLayout.findViewById(R.id.menu_delete);
            delBtn.setOnClickListener(this);

            // actionbar select menu init end
            ActionBar actionBar = mActivity.getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);

            // The title shows the current selection count, for example "(3)" after the select
            // title when three photos are chosen.
            updateSelectedActionBarTitle(mGlGroupView.mPhotoAdapter.getSelectedManager().getCounts());

            actionBar.setDisplayHomeAsUpEnabled(true);
            // Selection mode hides the custom view that normal mode shows.
            mWorkContext.mPhotoActionBar.setShowCustomView(false);
            actionBar.show();
        } else {
            Log.d(TAG, "Error: onCreateOptionsMenu() mGridSceneMode=" + mGridSceneMode);
        }
        // Returns true in every branch, so the menu is shown even for an unknown mode.
        return true;
    }
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_select_picture:
			// Rebuilding the menu moves the bar into selection mode, and invalidating the grid
			// redraws it for that mode.
			mGridSceneMode = GRID_SCENE_SELECT;
			mActivity.invalidateOptionsMenu();
			mGlGroupView.invalidate();
			break;
		default:
			break;
		}
		// Returns false for every item, including the one handled here.
		return false;
	}
	
	public void onClick(View v) {
        Context context = mWorkContext.mGlContext.uiContext();
        int id = v.getId();

        // This check runs before the switch, so delete with nothing selected only shows a toast
        // and never opens the dialog; select all is not affected.
        if ((mGlGroupView.mPhotoAdapter.getSelectedManager().getCounts() <= 0)
            && (id == R.id.menu_delete)) {
            String msg = context.getResources().getString(R.string.toast_unselect);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (id) {
            case R.id.menu_delete:
                 AlertDialog.Builder builder = new AlertDialog.Builder(context);
                 builder.setTitle(R.string.menu_delete);
                 builder.setIcon(android.R.drawable.ic_dialog_alert);
                 builder.setMessage(R.string.dialog_del_msg);
                 builder.setPositiveButton(R.string.btn_ok,new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                         // Deletion runs only after the user confirms, and it is posted rather
                         // than run inside the dialog callback.
                         mWorkContext.mGlContext.postRunnable(new Runnable() {
                             public void run() {
                                mGlGroupView.mPhotoAdapter.deleteSelectedGroupPhoto();
                             }
                         }, 0);
                     }
                 });

                 builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 });
                 builder.show();
                 break;

            case R.id.menu_selectall:
                // Any mode other than SELECT_ALL becomes SELECT_ALL, and SELECT_ALL becomes
                // SELECT_ALLUNSEL; starting from NONE_SELECT, the first press selects all and the
                // second unselects all.
                synchronized (this) {
                    if (mSelectMode != SELECT_ALL) {
                        mSelectMode = SELECT_ALL;
                    } else {
                        mSelectMode = SELECT_ALLUNSEL;
                    }
                    mWorkContext.mGlContext.postRunnable(new Runnable() {
                        public void run() {
                            // Reads mSelectMode when the runnable runs, not when it was posted.
                            mGlGroupView.mPhotoAdapter.setSelectAll(mSelectMode);
                            mRootView.invalidate();
                        }
                    }, 0);

                    // Rebuilding the menu flips the button label to match the new mode.
                    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                        public void run() {
                            mActivity.invalidateOptionsMenu();
                        }
                    }, 0);
                }
                break;
        }
    }
	
	public void updateSelectedActionBarTitle(int selCounts) {
        // Does nothing in normal mode, so it may be called in either mode.
        if (mGridSceneMode == GRID_SCENE_SELECT) {
            ActionBar actionBar = mActivity.getActionBar();
            Context context = mWorkContext.mGlContext.uiContext();
            String sel_title = context.getResources().getString(R.string.select_title);
            String title = String.format(sel_title + "(%d)", selCounts);
            actionBar.setTitle(title);
        }
    }
	
	@Override
    protected void onBackPressed(SceneManager manager) {
        // In selection mode back leaves selection and keeps the scene open; only in normal mode
        // does the scene manager handle it.
        if (mGridSceneMode == GRID_SCENE_SELECT) {
            mGridSceneMode = GRID_SCENE_NORMAL;
            // Setting SELECT_ALLUNSEL means the next select-all press selects everything again.
            mSelectMode = SELECT_ALLUNSEL;
            mActivity.invalidateOptionsMenu();
            mWorkContext.mGlContext.postRunnable(new Runnable() {
                public void run() {
                    mGlGroupView.mPhotoAdapter.setSelectAll(SELECT_ALLUNSEL);
                }
            }, 0);
        } else {
            super.onBackPressed(manager);
        }
    }
	
	@Override
    protected void onResume() {
        // The grid becomes visible and the adapter animation starts on each resume; sync progress
        // is set for this scene's device only when a sync manager exists.
        mGlGroupView.setVisibility(true);
        mGlGroupView.mPhotoAdapter.startSlumpAnimation();

        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            public void run () {
                if (mWorkContext.mMediaSyncManager != null)
                    mWorkContext.mMediaSyncManager.setCurrentProgress(mCurrentDev);
            }
        }, 0);
    }
	
	protected void onPause(boolean goingToBeDestroyed) {
        // Hides the grid whether or not the scene is going to be destroyed.
        mGlGroupView.setVisibility(false);
    }
	
	@Override
    protected void onDestroy() {
        // Resets the mode and takes the grid out of the shared root view.
        mGridSceneMode = GRID_SCENE_NORMAL;
        mRootView.removeView(mGlGroupView);
    }
	
	 @Override
	    protected void onSceneResult(int requestCode, int resultCode, Intent result) {
	        Log.v(TAG, "onSceneResult( " + requestCode + " ) is resultCode" + resultCode);
	        // 2 is the same code that finishScene passes to setSceneResult; for it the adapter
	        // reloads its media set.
	        if (resultCode == 2) {
	            mWorkContext.mGlContext.postRunnable(new Runnable() {
	                public void run() {
	                    mGlGroupView.mPhotoAdapter.updateMediaSet();
	                }
	            }, 0);
	        }
	    }
	    
	    /**
	     * Sets result 2 and then finishes this scene, both inside one runnable posted with
	     * postUIThreadRunnable.
	     */
	    public void finishScene() {
	        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
	            public void run() {
	                setSceneResult(2, null);
	                mWorkContext.mSceneManager.finishScene(PhotoGridGroupScene.this);
	            }
	        }, 0);
	    }
	    
	    @Override
	    protected void onMountDevice(int devKey, int state) {
			// Only a state 3 report for the device this scene shows closes it; other devices and
			// states are ignored.
			if (mCurrentDev == devKey && state == 3) {
				mWorkContext.mSceneManager.finishScene(PhotoGridGroupScene.this);
			}
		}

}
