package com.gartalin.photo.tool;

import com.gartalin.opengl.Animation;
import com.gartalin.opengl.FloatUtils;
import com.gartalin.opengl.GLCanvas;

import javax.microedition.khronos.opengles.GL11;

/**
 * Moves the GL scene along Z from a start depth toward 0. Each frame, mCurrentZ, a target of 0 and
 * the constructor's mFrameTime are passed to FloatUtils.animate, and the result is applied with
 * glTranslatef. isValid stays true until the depth is exactly 0.
 */
public class SlumpAnimation implements Animation{
	private float mFrameTime;
	private float mCurrentZ;
	
	public SlumpAnimation(float currentZ, float frameTime){
		mCurrentZ = currentZ;
		mFrameTime = frameTime;
	}
	
	public void updateApply(GLCanvas glCanvas, long frameTime){
		mCurrentZ = FloatUtils.animate(mCurrentZ, 0, mFrameTime);
		GL11 gl = glCanvas.getGL();
		gl.glTranslatef(0, 0, mCurrentZ);
	}
	
	public boolean isValid(){
		return mCurrentZ != 0;
	}

}
