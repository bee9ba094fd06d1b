/*
 * Draws a slide transition in which a column of 36 narrow textured strips rolls from left to right
 * across the screen. The strips form a ring of radius 0.4. Behind the column the current image is
 * unwrapped flat, and the previous image stays visible to its right. onWinSizeChanged must run
 * before show: it derives the slice geometry and texture step from the window size and creates the
 * direct buffers that the draw methods write into. show runs once per frame and advances progress
 * from elapsed time, while the three draw methods refill the shared rasters, coords and buffers on
 * every call.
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

public class GLColumnShow extends SlideEffect {
	private FloatBuffer mVertexBuffer, mVertexBuffer1;
	private FloatBuffer mCoordsBuffer;
	float mWidth = 0, mHeight = 0;
	/**
	 * mPointy = 5*tan(fovy) is the half-height of every quad in world units, and the half image
	 * width is mPointy*mWidth/mHeight.
	 */
	float fovy = (float) (Math.PI / 8);
	// 0.08726646324990228 rad is about 5 degrees
	float mPointx = (float) (0.4f * Math.cos(0.08726646324990228)), mPointy = 5f
			* (float) Math.tan(fovy), mPointz = 0.f, coordX = 0;
	/**
	 * One slice quad as four x,y,z vertices in triangle-strip order: top at z=+mPointz, top at
	 * z=-mPointz, then the same two at the bottom.
	 */
	float mRasters[] = new float[12];
	float mCoords[] = new float[8];
	float[] rasters = new float[12];
	float[] coords = new float[8];
	boolean initFlag = true;
	Texture previousImage = null;
	Texture currentImage = null;

	/**
	 * Draws one slice with its texture strip shifted by coordX*x, so slice x shows the image from
	 * coordX*x to coordX*(x+1), scaled by the texture's normalized size; strips starting at or
	 * past the right edge are skipped.
	 */
	public void drawImage(GL10 gl, float x) {
		if (currentImage == null || coordX * x >= 1)
			return;
		float coord[] = new float[8];
		for (int i = 0; i < 8; i += 2) {
			coord[i] = (mCoords[i] + coordX * x)
					* currentImage.getNormalizedWidth();
			coord[i + 1] = mCoords[i + 1] * currentImage.getNormalizedHeight();
		}
		mCoordsBuffer.clear();
		mCoordsBuffer.put(coord);
		mCoordsBuffer.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCoordsBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void drawCurrentImage(GL11 gl, float x) {
		if (currentImage == null)
			return;
		coords[0] = coords[1] = coords[4] = coords[3] = 0;
		// The current image lies flat over the part the column has passed, with texture
		// 0..coordX*x and width 2*mPointz*x.
		coords[2] = coords[6] = coordX * x * currentImage.getNormalizedWidth();
		coords[5] = coords[7] = currentImage.getNormalizedHeight();
		rasters[0] = rasters[3] = rasters[6] = rasters[9] = rasters[11] = rasters[8] = rasters[5] = rasters[2] = 0;
		rasters[1] = rasters[4] = mPointy;
		rasters[7] = rasters[10] = -mPointy;
		// Overrides indexes 3 and 9, zeroed just above, so the right edge advances one slice width
		// per unit of progress, matching the column.
		rasters[3] = rasters[9] = mPointz * 2f * x;
		mVertexBuffer1.clear();
		mVertexBuffer1.put(rasters);
		mVertexBuffer1.position(0);

		mCoordsBuffer.clear();
		mCoordsBuffer.put(coords);
		mCoordsBuffer.position(0);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer1);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCoordsBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void drawPreviousImage(GL11 gl, float x) {
		if (previousImage == null || coordX * x >= 1)
			return;
		// The previous image fills the rest, from the column's position to the right edge at
		// 2*mPointy*mWidth/mHeight.
		coords[0] = coords[4] = coordX * x
				* previousImage.getNormalizedWidth();
		coords[2] = coords[6] = previousImage.getNormalizedWidth();
		coords[5] = coords[7] = previousImage.getNormalizedHeight();
		coords[1] = coords[3] = 0;
		// The left edge equals the current image's right edge, so the two flat images meet under
		// the column.
		rasters[0] = rasters[6] = 2f * mPointz * x;
		rasters[1] = rasters[4] = mPointy;
		rasters[7] = rasters[10] = -mPointy;
		rasters[2] = rasters[5] = rasters[8] = rasters[11] = 0;
		rasters[3] = rasters[9] = mPointy * mWidth * 2f / mHeight;
		mVertexBuffer1.clear();
		mVertexBuffer1.put(rasters);
		mVertexBuffer1.position(0);
		mCoordsBuffer.clear();
		mCoordsBuffer.put(coords);
		mCoordsBuffer.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer1);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mCoordsBuffer);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	@Override
	public void setTexture(ArrayList<Texture> textureList) {
		// The list needs at least two entries: index 0 is previous and index 1 is current.
		previousImage = textureList.get(0);
		currentImage = textureList.get(1);
	}

	public void initBuffer() {
		// Direct native-order buffers at 4 bytes per float, as GL client arrays need;
		// mVertexBuffer copies mRasters only here, so mRasters must be filled first.
		ByteBuffer ibb = ByteBuffer.allocateDirect(mRasters.length * 4);
		ibb.order(ByteOrder.nativeOrder());
		ByteBuffer iba = ByteBuffer.allocateDirect(mRasters.length * 4);
		iba.order(ByteOrder.nativeOrder());
		mVertexBuffer = ibb.asFloatBuffer();
		mVertexBuffer1 = iba.asFloatBuffer();
		ibb = ByteBuffer.allocateDirect(mCoords.length * 4);
		ibb.order(ByteOrder.nativeOrder());
		mCoordsBuffer = ibb.asFloatBuffer();
		mVertexBuffer.put(mRasters);
		mVertexBuffer.position(0);
	}

	float progress = 0;

	boolean showSwitch = true;

	@Override
	public boolean show(GLCanvas glCanvas) {
		glCanvas.getGL().glEnable(GL10.GL_TEXTURE_2D);
		glCanvas.getGL().glEnableClientState(GL10.GL_VERTEX_ARRAY);
		glCanvas.getGL().glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GL11 gl = glCanvas.getGL();
		gl.glTranslatef(0.0f, 0.0f, -4.6f);
		int i;
		if (glCanvas.getTextureManager().bind(previousImage)) {// draw the previous picture
			gl.glPushMatrix();
			// Pushes the flat images 0.4 (the ring radius) behind the column axis and starts them
			// at x = -mPointy*mWidth/mHeight, the image's left edge.
			gl.glTranslatef(-mPointy * mWidth / mHeight, 0.0f, -0.4f);
			drawPreviousImage(gl, progress);
			gl.glPopMatrix();
		}
		if (glCanvas.getTextureManager().bind(currentImage)) {// draw the current picture
			gl.glPushMatrix();
			gl.glTranslatef(-mPointy * mWidth / mHeight, 0.0f, -0.4f);
			drawCurrentImage(gl, progress);
			gl.glPopMatrix();

			// draw the 36 slices of the column, 10 degrees apart
			for (i = 0; i < 18; ++i) {
				gl.glPushMatrix();
				// The column axis starts at the image's left edge and advances 2*mPointz, one
				// slice width, per unit of progress.
				gl.glTranslatef(progress * 2f * mPointz - mPointy * mWidth
						/ mHeight, 0.0f, 0.0f);
				// The 5-degree offset puts each slice's edges on multiples of 10 degrees.
				gl.glRotatef(-(i) * 10f + 85f, 0.0f, 1.0f, 0.0f);
				// Passing i + progress shifts every strip along with the column, so each slice
				// keeps showing the part of the image beneath it.
				drawImage(gl, i + progress);
				gl.glPopMatrix();
			}
			for (i = 35; i >= 18; i--) {
				gl.glPushMatrix();
				gl.glTranslatef(progress * 2f * mPointz - mPointy * mWidth
						/ mHeight, 0.0f, 0.0f);
				gl.glRotatef(-(i) * 10f + 85f, 0.0f, 1.0f, 0.0f);
				drawImage(gl, i + progress);
				gl.glPopMatrix();
			}
		}
		// The first frame only records the start time, so progress stays 0 for it.
		if (progress == 0f && mTime == 0) {
			mTime = System.currentTimeMillis();
		} else {
			if (showSwitch) {
				// progress grows by one per 25 ms elapsed. Each unit moves the column one slice width
				// and its texture one coordX strip.
				progress = progress + (System.currentTimeMillis() - mTime) / 25f;
				mTime = System.currentTimeMillis();
			}
		}
		// At progress*coordX near 1 the column has crossed the whole image, so motion stops and the
		// hold time starts counting down.
		if (progress * coordX >= 0.99) {
			showSwitch = false;
		}
		if (!showSwitch && mStayTime > 0) {
			// Subtracts the time since the previous frame, so the 2000 ms hold runs in wall time;
			// show returns false on the first frame after it reaches zero.
			mStayTime = mStayTime + mTime - System.currentTimeMillis();
			mTime = System.currentTimeMillis();
		} else if (mStayTime <= 0)
			return false;
		return true;
	}

	long mTime = 0;
	long mStayTime = 2000;

	@Override
	public void startAnimation() {
		// Without this reset, showSwitch and mStayTime keep their end values and show returns
		// false at once.
		showSwitch = true;
		progress = 0;
		mTime = 0;
		mStayTime = 2000;
	}

	@Override
	public void onWinSizeChanged(float width, float height) {
		mWidth = width;
		mHeight = height;
		// mPointx is 0.4*cos(5°), so mPointz is 0.4*sin(5°), half the chord of a 10-degree arc; 36
		// such slices close the ring.
		mPointz = mPointx * (float) Math.tan(0.08726646324990228);
		// Fraction of the texture width one slice covers: slice width 2*mPointz over image width
		// 2*mPointy*mWidth/mHeight; this needs nonzero width and height.
		coordX = 1f / (mPointy * mWidth / (mHeight * mPointz));

		mRasters[0] = mRasters[3] = mRasters[6] = mRasters[9] = mPointx;
		mRasters[1] = mRasters[4] = mPointy;
		mRasters[7] = mRasters[10] = -mPointy;
		mRasters[2] = mRasters[8] = mPointz;
		mRasters[5] = mRasters[11] = -mPointz;

		// The base strip runs from coordX at the z=+mPointz vertices to 0 at the others, and
		// drawImage adds each slice's offset.
		mCoords[0] = mCoords[4] = coordX;
		mCoords[2] = mCoords[6] = mCoords[3] = mCoords[1] = 0;
		mCoords[5] = mCoords[7] = 1;

		initBuffer();
	}
}
