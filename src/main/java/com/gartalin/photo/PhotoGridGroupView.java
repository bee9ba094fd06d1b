/*
 * A full-size GL container holding one grid view whose cells come from a PhotoGridGroupAdapter.
 * The constructor only stores its arguments, and createSubViews must run before layout because
 * onLayout uses both mGridView and mPhotoAdapter. The adapter serves as the grid's data source and
 * as its click and long-click listener. On each layout the grid is placed below the action bar,
 * and a cell size is worked out from the configured cell dimensions.
 */
package com.gartalin.photo;

import android.app.ActionBar;

import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;

public class PhotoGridGroupView extends GLView {
	
	private final static String TAG = "PhotoGridGroupView";

	
	private WorkContext mWorkContext;
	
    private GLGridView mGridView;
    
    public PhotoGridGroupAdapter mPhotoAdapter;
    
    private PhotoGridGroupScene mScene;
    
    private int mClusterType;
    
    private String mPath;
    
    public int mCurrentDev;

	public PhotoGridGroupView(WorkContext workContext, Scene scene, String path, int clusterType, int currentDev){
		super(workContext.mGlContext, 7);
		mWorkContext = workContext;
		mScene = (PhotoGridGroupScene) scene;
		mClusterType = clusterType;
		mPath = path;
		mCurrentDev = currentDev;
	}
	
	public void createSubViews() {
        GLContext glContext = glContext();
        
        // Public field that the scene reads for selection counts and posted adapter work.
        mPhotoAdapter = new PhotoGridGroupAdapter(mWorkContext, mScene, mPath, mClusterType, mCurrentDev);
        
        mGridView = new GLGridView(glContext);
        mGridView.setScrollMode(0);
        mGridView.setHorizontalScrollBarRes(R.drawable.track_h, R.drawable.thumb_h);
        mGridView.setHorizontalSpace(0);
        mGridView.setVerticalSpace(0);
        mGridView.setScrollBarSize(3);
        mGridView.setSlideMode(2);
        mGridView.setGridAdapter(mPhotoAdapter);

        mGridView.setOnItemClickListener(mPhotoAdapter);
        mGridView.setItemLongClickListener(mPhotoAdapter);

        addView(mGridView);
        // Starts the loading spinner only if the work context has one.
        if(mWorkContext.mLoadingSpinner != null)
          mWorkContext.mLoadingSpinner.startAnimation();
	}
	
	@Override
	protected void onGetLayoutParam(LayoutParam layoutParam) {
		// Fills its parent, and onLayout then sizes the grid from the surface itself.
		layoutParam.setFullSize();
	}
	
	@Override
    protected void onLayout(boolean changeSize) {

        // Read on every layout, so the grid follows the current action bar height.
        ActionBar actionBar = mWorkContext.mActivity.getActionBar();
        
        int actionBarHeight = actionBar.getHeight();
        
        int gridWidth = glContext().glCanvas().getSurfaceWidth();
        int gridHeight = glContext().glCanvas().getSurfaceHeight();
        
        // grid fills the surface below the action bar
        mGridView.layoutWH(0, actionBarHeight, gridWidth, gridHeight - actionBarHeight);

        // The row count is the usable height, less a 20-pixel margin, divided by the configured
        // cell height and rounded to the nearest integer, and at least 1.
        float frow = (mGridView.getHeight() - 20.0f) / Config.PHOTOGS_HEIGHT;
        int rows = Math.max(1, Math.round(frow));

        // Each row gets an integer share of the usable height; for example, with a grid 500 tall
        // and a cell height of 160, (500-20)/160 = 3.0 gives 3 rows of 480/3 = 160.
        int height = (mGridView.getHeight() - 20) / rows;
        
        // The width scales the configured width by the same factor as the height and is then cut
        // to an int, so a cell height of 160 with a configured 240 by 160 gives a width of 240.
        float wh = ((Config.PHOTOGS_WIDTH * height) / Config.PHOTOGS_HEIGHT);
        
        int width = (int) wh;
        
        mPhotoAdapter.setItemWH(width, height);
        
	}
}
