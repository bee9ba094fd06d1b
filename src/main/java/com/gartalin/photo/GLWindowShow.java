/*
 * Opens the previous picture like two shutters, each half swinging about its outer edge, while the
 * current picture, drawn 1.0 further back, moves forward to where the previous one stood. Each
 * show call advances angle and depth by the time since the last frame, returning true until the
 * depth offset reaches 1. onWinSizeChanged must run before show, since it fills the vertices and
 * creates the buffers. setTexture expects the previous picture at index 0 and the current one at
 * 1.
 */
package com.gartalin.photo;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLWindowShow extends SlideEffect{
	private FloatBuffer mVertexBuffer;
    private FloatBuffer mCoordsBuffer;
    
	float angle = 0.0f;
	Texture  previousImage = null;
	Texture  currentImage = null;
	boolean showSwitch = true;
	float moveZ = 0.0f;
	
	
	float mWidth = 0;
	float mHeight = 0;
	float fovy = (float) (22.5 / 180.0 * Math.PI);
	
	/**
	 * Half height of the quads; mPointx scales it by the view aspect, e.g. 800x480 gives about
	 * 0.124 and 0.207.
	 */
	float mPointy = (float)Math.tan(fovy)*0.3f;
	long mTime = 0;
	
	float mPointx = 0;
	
	// Two quads (left and right window halves), filled in onWinSizeChanged
	float rasters[] = new float[24];
	
	/**
	 * The first four vertices take the right half of the picture (u 0.5 to 1), the last four the
	 * left half, with v 1 at the bottom vertices.
	 */
	private float mCoords[] = { 1.0f, 1.0f, 
			0.5f, 1.0f, 
			1.0f, 0.0f, 
			0.5f, 0.0f, 
			0.0f, 1.0f, 
			0.5f, 1.0f, 
			0.0f, 0.0f, 
			0.5f, 0.0f, };
	
	private float coords[] = new float[4 * 4];

	long mStayTime = 2000;
	@Override
	public boolean show(GLCanvas canvas) {
		
		boolean animating = false;
		GL11 gl = canvas.getGL();
		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);
		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
		
		// Shutters are drawn only up to 150 degrees and only if the previous texture binds; the
		// right half is moved mPointx right and turned by -angle, the left half mirrored.
		if(angle <= 150.0f && canvas.getTextureManager().bind(previousImage) ){

	        gl.glPushMatrix();
	        gl.glTranslatef(mPointx, 0.0f, -0.3f);
	        gl.glRotatef(-angle, 0.0f, 1.0f, 0.0f);
	        
	        drawImage(gl,0,previousImage);
	        
			gl.glPopMatrix();
			
	        gl.glPushMatrix();
			gl.glTranslatef(-mPointx, 0.0f, -0.3f);
	        gl.glRotatef(angle, 0.0f, 1.0f, 0.0f);
	        
	        drawImage(gl,4,previousImage);
	        
			gl.glPopMatrix();
			
		}

		if(canvas.getTextureManager().bind(currentImage)){
			
	        gl.glPushMatrix();
	        gl.glTranslatef(mPointx, 0.0f, (-1.3f) + moveZ);

	        drawImage(gl,0, currentImage);
	        
			gl.glPopMatrix();
			
	        gl.glPushMatrix();
			gl.glTranslatef(-mPointx, 0.0f, (-1.3f) + moveZ);
			
			drawImage(gl,4,currentImage);
	        
			gl.glPopMatrix();
		}

	
		// The first frame after startAnimation only starts the clock; later frames add 1 degree
		// per 6 ms, e.g. 60 ms gives 10 degrees, and past 90 degrees moveZ grows 0.1 per 60 ms.
		if(angle == 0.0f && mTime == 0){
			mTime = System.currentTimeMillis();	
		}
		else if(angle <= 150.0f){
			angle += (System.currentTimeMillis() - mTime)/6.0f;
		}
		
		if(angle > 90){
			moveZ += (System.currentTimeMillis() - mTime)/600.0f;
		}
		if(moveZ >= 1.0f){
			moveZ = 1.0f;
		}
		else {
			// mTime is reset each animating frame, so every step uses only that frame's elapsed
			// time.
			if(moveZ < 1.0f){
				mTime = System.currentTimeMillis();
			}
			animating = true;
		}
		return animating;
	}

	public void initBuffer() {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * rasters.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        mVertexBuffer = byteBuffer.asFloatBuffer();

        byteBuffer = ByteBuffer.allocateDirect(4 * mCoords.length);
        byteBuffer.order(ByteOrder.nativeOrder());
        mCoordsBuffer = byteBuffer.asFloatBuffer();

        mVertexBuffer.put(rasters);

        mVertexBuffer.position(0);

    }
	
	
	@Override
	public void setTexture(ArrayList<Texture> textures) {
		currentImage = textures.get(1);
		previousImage = textures.get(0);
	}

	@Override
	public void startAnimation() {
    	moveZ = 0.0f;
    	angle = 0.0f;
    	mTime = 0;
    	showSwitch=true;
    	mStayTime = 2000;
	}

	/**
	 * Draws four vertices from start (0 right half, 4 left half) as a strip, scaling texture
	 * coordinates by the texture's normalized size.
	 */
	public void drawImage(GL10 gl,int start,Texture texture) {

		if(texture!=null)
		{
			for(int i=0;i<4*4;i+=2)
			{
				coords[i] = mCoords[i] * texture.getNormalizedWidth();
				coords[i+1] = mCoords[i+1] * texture.getNormalizedHeight();
			}
	        mCoordsBuffer.clear();
	        mCoordsBuffer.put(coords);
	        mCoordsBuffer.position(0);
	        
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        
	        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCoordsBuffer);
	        
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, start, 4);
	        
		}
	}

	@Override
	public void onWinSizeChanged(float width, float height) {
		mWidth = width;
		
		mHeight = height;
		mPointx = mPointy * mWidth / mHeight;
		
		rasters[23] = 0;
		rasters[20] = 0;
		rasters[18] = 0;
		rasters[17] = 0;
		rasters[14] = 0;
		rasters[12] = 0;
		rasters[11] = 0;
		rasters[8] = 0;
		rasters[6] = 0;
		rasters[5] = 0;
		rasters[2] = 0;
		rasters[0] = 0;
		
		rasters[16] = -mPointy;
		rasters[13] = -mPointy;
		rasters[4] = -mPointy;
		rasters[1] = -mPointy;
		
		rasters[22] = mPointy;
		rasters[19] = mPointy;
		rasters[10] = mPointy;
		rasters[7] = mPointy; 
		
		rasters[3] = rasters[9] = -mPointx;
		rasters[15] = rasters[21] = mPointx; 
		
		initBuffer();
	}

}
