/*
 * Shows a bare editor scene. A toolbar view with two image buttons is added to the GL root view on
 * create, shown on resume, hidden on pause and removed on destroy. The first button finishes the
 * scene through the scene manager; the second has no action set here.
 */
package com.gartalin.photo;

import android.os.Bundle;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ImageButton;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.scene.Scene;

import javax.microedition.khronos.opengles.GL11;

public class PhotoEditorScene extends Scene {
	private GLView mRootView;
	private GLToolbarView mGLToolBar;
	private WorkContext mWorkContext;
	
	
	protected void onCreate(GLContext glContext, Bundle data, Bundle storedState) {
		mRootView=glContext.glRootView();
		mWorkContext =((PhotoMainActivity)mActivity).getWorkContext();
    	// The toolbar starts hidden, and createSubViews runs before any layout so that both
    	// buttons exist when onLayout uses them.
    	mGLToolBar = new GLToolbarView(glContext,mWorkContext,this);
		mRootView.addView(mGLToolBar);
		mGLToolBar.createSubViews();
    	mGLToolBar.setVisibility(false);
	}

	protected void onResume() {mGLToolBar.setVisibility(true);}
	protected void onPause(boolean goingToBeDestroyed) {mGLToolBar.setVisibility(false);}
	protected void onDestroy() { mRootView.removeView(mGLToolBar); }
	
	static class GLToolbarView extends GLView {
		private WorkContext mWorkContext; 
		private Scene mScene;
		private ImageButton mButton1;
		private ImageButton mButton2;
		
		
		public GLToolbarView(GLContext glContext, WorkContext context, Scene scene) {
			super(glContext, 7);
			mWorkContext=context;
			mScene=scene;
		}
		
		public void createSubViews(){
			GLContext glContext = glContext();
			mButton1=new ImageButton(glContext);
			mButton1.setImage(0, R.drawable.photoeditor_effect_facelift);
			mButton2=new ImageButton(glContext);
			mButton2.setImage(0, R.drawable.photoeditor_effect_flip);
			mButton1.setAction(new Runnable(){public void run() {mWorkContext.mSceneManager.finishScene(mScene);}; });
			
			addView(mButton1);
			addView(mButton2);
		}
		protected void onGetLayoutParam(LayoutParam lp) {
			lp.setFullSize();
			// Fills the parent except for a bottom offset, whose unit is chosen by bottomUnit.
			lp.bottomUnit = 1;
			lp.bottomValue = 0x6c;
		}

		@Override
		protected void onLayout(boolean changeSize) {
			int w=100;
			int h=100;
			// Both buttons are a fixed 100 by 100 and sit side by side, with the second starting
			// at x 100.
			mButton1.layoutWH(0, 0, w, h);
			mButton2.layoutWH(w, 0, w, h);
		}
		 
		@Override
		protected void onRender(GLCanvas glCanvas, int left, int top) {
			GL11 gl = glCanvas.getGL();
			// Clears the color buffer to red with zero alpha; nothing else is drawn here.
			gl.glClearColor(1.0f, 0.0f, 0.0f, 0.0f);
			gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
		}
	}

}
