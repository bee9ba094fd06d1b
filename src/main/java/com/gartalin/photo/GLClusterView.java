/*
 * Full-screen GL view that shows photo clusters in a grid with a horizontal scroll bar. A
 * PhotoClusterGridAdapter feeds the grid and also handles its item clicks and long clicks.
 * createSubViews must run before onLayout, since onLayout uses both the grid and the adapter. On
 * each layout the grid sits below the action bar, and the adapter gets an item size derived from
 * the remaining height.
 */
package com.gartalin.photo;

import android.app.ActionBar;

import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.scene.Scene;

final class GLClusterView extends GLView {

	private static final String TAG = "GLClusterView";

	private WorkContext mWorkContext;

	public PhotoClusterGridAdapter mPhotoAdapter;
	public GLGridView mGridView;

	public Scene mScene;

	public GLClusterView(WorkContext context, Scene scene) {
		super(context.mGlContext, 7);

		mWorkContext = context;
		mScene = scene;

	}

	/**
	 * Gives focus back to the grid only after createSubViews has built it.
	 */
	public void onResume() {
		if (mGridView != null) {
			mGridView.requestFocus();
		}
	}

	public void createSubViews() {
		GLContext glContext = glContext();

		mPhotoAdapter = new PhotoClusterGridAdapter(mWorkContext, mScene);

		mGridView = new GLGridView(glContext);
		mGridView.setScrollMode(0);
		mGridView.setHorizontalScrollBarRes(R.drawable.track_h,
				R.drawable.thumb_h);
		mGridView.setScrollBarSize(3);
		mGridView.setGridAdapter(mPhotoAdapter);
		mGridView.setOnItemClickListener(mPhotoAdapter);
		mGridView.setItemLongClickListener(mPhotoAdapter);
		mGridView.setHorizontalSpace(4);
		mGridView.setVerticalSpace(2);
		mGridView.setSlideMode(2);

		addView(mGridView);

		mGridView.requestFocus();
	}

	@Override
	protected void onGetLayoutParam(LayoutParam lp) {
		lp.setFullSize();
	}

	@Override
	protected void onLayout(boolean changeSize) {

		ActionBar actionBar = mWorkContext.mActivity.getActionBar();

		// The action bar height becomes the grid's top offset, and the grid fills the rest of the
		// surface.
		int h = actionBar.getHeight();
		int width = glContext().glCanvas().getSurfaceWidth();
		int height = glContext().glCanvas().getSurfaceHeight();

		mGridView.layoutWH(0, h, width, height - h);

		// Rounds to the nearest row count, at least 1, then stretches item height so the rows fill
		// the grid less 20; e.g. 620 gives 600/200 = 3 rows of 200.
		float frow = (float) (mGridView.getHeight() - 20)
				/ Config.PHOTOGS_HEIGHT;
		int rows = Math.max(1, Math.round(frow));
		int itemHeight = (mGridView.getHeight() - 20) / rows;
		// Width keeps the PHOTOGS_WIDTH:PHOTOGS_HEIGHT ratio; the product is divided as ints
		// before widening to float, e.g. 192*200/200 = 192.
		float wh = Config.PHOTOGS_WIDTH * itemHeight / Config.PHOTOGS_HEIGHT;
		int itemWidth = (int) wh;

		mPhotoAdapter.setItemWH(itemWidth, itemHeight);
	}

}
