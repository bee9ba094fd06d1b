/*
 * Runs a slide transition in which the outgoing and incoming pictures sit on two neighbouring
 * faces of a cube that turns 90° about the X axis. onWinSizeChanged builds the cube's vertices
 * from the window's aspect ratio and allocates the native buffers. setTexture then fills in the
 * texture coordinates, and startAnimation rewinds the turn. After that, show is called once per
 * frame: it draws through drawImage and advances the angle by elapsed time until it returns false.
 */
package com.gartalin.photo;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

// Turns from one picture to the next as the faces of a cube.
public class GLCubeShow extends SlideEffect {
	/**
	 * Both buffers are allocated only in initBuffer, so onWinSizeChanged must run before
	 * setTexture or show. Each resize replaces them, so setTexture must be called again
	 * afterwards.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordsBuffer;
	/**
	 * window's width
	 */
	float mWidth = 0.0f;
	/**
	 * window's height
	 */
	float mHeight = 0.0f;
	float fovy = 0.3926991f;
	boolean showSwitch = true;
	float coords[] = new float[16];
	float mAngle = 0;
	float mPointz = -2.3f;
	long mTime = 0;// get time
	float mCoords[] = { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f };
	/**
	 * Half the cube's edge, negative because mPointz is, e.g. -2.3·tan(0.3927) ≈ -0.95. The
	 * translation in show by mPointy + mPointz puts the front face at depth mPointz and the cube's
	 * centre on the rotation axis.
	 */
	float mPointy = mPointz * (float) Math.tan(fovy);// use to get
														// original
														// width
	float mPointx = 0;
	/**
	 * Eight x,y,z vertices: the first four form the front face at z = -mPointy, and the last four
	 * form the face at y = -mPointy that becomes the front after the 90° turn.
	 */
	float mRasters[] = new float[24];
	boolean initFlag = true;
	Texture currentImage = null;
	Texture previousImage = null;

	public void drawImage(GLCanvas glCanvas) {
		glCanvas.getGL().glVertexPointer(3, GL11.GL_FLOAT, 0, mVertexBuffer);
		glCanvas.getGL()
				.glTexCoordPointer(2, GL11.GL_FLOAT, 0, mCoordsBuffer);
		if (mAngle < 90 && glCanvas.getTextureManager().bind(previousImage)) {
			glCanvas.getGL().glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
		}
		if (glCanvas.getTextureManager().bind(currentImage)) {
			glCanvas.getGL().glDrawArrays(GL11.GL_TRIANGLE_STRIP, 4, 4);
		}
	}

	@Override
	public void setTexture(ArrayList<Texture> textureList) {
		// Index 0 is the outgoing picture and index 1 the incoming one, so the list needs at least
		// two entries. A null entry leaves its half of coords unchanged.
		currentImage = textureList.get(1);
		previousImage = textureList.get(0);
		if (previousImage != null) {
			for (int i = 0; i < 8; i += 2) {
				coords[i] = mCoords[i] * previousImage.getNormalizedWidth();
				coords[i + 1] = mCoords[i + 1]
						* previousImage.getNormalizedHeight();
			}
		}
		if (currentImage != null) {
			for (int i = 8; i < 16; i += 2) {
				coords[i] = mCoords[i] * currentImage.getNormalizedWidth();
				coords[i + 1] = mCoords[i + 1]
						* currentImage.getNormalizedHeight();
			}
		}
		mCoordsBuffer.put(coords);
		mCoordsBuffer.position(0);
	}

	public void initBuffer() {
		ByteBuffer ibb = ByteBuffer.allocateDirect(mRasters.length * 4);
		ibb.order(ByteOrder.nativeOrder());
		mVertexBuffer = ibb.asFloatBuffer();

		ByteBuffer iba = ByteBuffer.allocateDirect(mCoords.length * 4);
		iba.order(ByteOrder.nativeOrder());
		mCoordsBuffer = iba.asFloatBuffer();

		mVertexBuffer.put(mRasters);
		mVertexBuffer.position(0);
	}

	@Override
	public boolean show(GLCanvas glCanvas) {
		GL11 gl = glCanvas.getGL();
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL11.GL_BLEND);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		if (mAngle <= 91) {
			gl.glPushMatrix();
			gl.glTranslatef(0, 0, mPointy + mPointz);
			gl.glRotatef(mAngle, 1.0f, 0.0f, 0.0f);
			drawImage(glCanvas);
			gl.glPopMatrix();
		}

		// The first frame only records the start time. After that the angle grows by one degree
		// per 30 ms elapsed (e.g. 60 ms adds 2°), so the turn takes about 2.7 s. From 90° on, show
		// returns false to end the effect.
		if (mAngle == 0 && mTime == 0) {
			mTime = System.currentTimeMillis();
		} else if (mAngle < 90) {
			mAngle += (System.currentTimeMillis() - mTime) / 30f;
			mTime = System.currentTimeMillis();
		} else if (mAngle >= 90) {
			return false;
		}
		return true;
	}

	@Override
	public void startAnimation() {
		showSwitch = true;
		mAngle = 0;
		mTime = 0;
	}

	@Override
	public void onWinSizeChanged(float width, float height) {
		mWidth = width;
		mHeight = height;
		mPointx = mPointy * mWidth / mHeight;
		mRasters[15] = mPointx;
		mRasters[12] = mPointx;
		mRasters[3] = mPointx;
		mRasters[0] = mPointx;

		mRasters[21] = -mPointx;
		mRasters[18] = -mPointx;
		mRasters[9] = -mPointx;
		mRasters[6] = -mPointx;

		mRasters[23] = -mPointy;
		mRasters[22] = -mPointy;
		mRasters[19] = -mPointy;
		mRasters[17] = -mPointy;
		mRasters[16] = -mPointy;
		mRasters[13] = -mPointy;
		mRasters[11] = -mPointy;
		mRasters[8] = -mPointy;

		mRasters[7] = -mPointy;
		mRasters[5] = -mPointy;
		mRasters[2] = -mPointy;
		mRasters[1] = -mPointy;

		mRasters[20] = mPointy;
		mRasters[14] = mPointy;
		mRasters[10] = mPointy;
		mRasters[4] = mPointy;
		
		initBuffer();
	}
}
