/*
 * Draws a page-turn transition between two textures. setTexture gives the previous and current
 * images, onWinSizeChanged builds a full-view quad and its left half, startAnimation resets the
 * angle and clock, and show draws one frame at a time. During the turn the current image lies
 * underneath and the left half of the previous image stays flat. A full quad turns about the
 * vertical centre line with the previous image on its front and the current image on its back,
 * with its u coordinates flipped, and show returns true until the angle passes -180.
 */
package com.gartalin.photo;

import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

public class GLPageShow extends SlideEffect {
	private Texture mCurrentImage = null;
	private Texture mPreviousImage = null;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mHalfVertexBuffer;
	private FloatBuffer mCoordsBuffer;
	private float mWidth = 0;
	private float mHeight = 0;
	private float fovy = 0.3926991f;
	/**
	 * tan(fovy) * 0.3: with fovy as the half-angle of the view, this is half the view height at
	 * the depth 0.3 used in show, so the quad fills the view height.
	 */
	private float mPointy = (float) Math.tan(fovy) * 0.3f;
	private float mPointx = 0;
	private float mRota = 0.0f;
	private float[] mRasters = new float[12];
	private float[] mHalfRasters = new float[12];
	/**
	 * 0.09 degrees per ms, so the 180 degree turn takes 2000 ms.
	 */
	private final float mSpeed = 0.18f / 2;
	private boolean mShowing = false;
	private long mStartTime;
	private float[] mFrontCoords = new float[] { 0, 1, 1, 1, 1, 0, 0, 0 };
	private float[] mBackCoords = new float[] { 1, 1, 0, 1, 0, 0, 1, 0 };
	/**
	 * Left half of the texture, matching the left-half quad in mHalfRasters.
	 */
	private float[] mHalfCoords = new float[] { 0, 1, 1 / 2f, 1, 1 / 2f, 0, 0,
			0 };
	/**
	 * Scratch array reused by every drawImage call, so no array is allocated per draw.
	 */
	private float[] coords = new float[8];
	@Override
	public boolean show(GLCanvas canvas) {
		GL11 gl = canvas.getGL();
		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);
		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
		// The current image is drawn flat first each frame, so it is what remains once the turn
		// ends.
		if (canvas.getTextureManager().bind(mCurrentImage)) {
			gl.glPushMatrix();
			gl.glTranslatef(0.0f, 0.0f, -0.3f);
			drawImage(gl, mCurrentImage, mFrontCoords, mVertexBuffer);
			gl.glPopMatrix();
		}
		if (mShowing) {
			if (canvas.getTextureManager().bind(mPreviousImage)) {
				gl.glPushMatrix();
				gl.glTranslatef(0.0f, 0.0f, -0.3f);
				drawImage(gl, mPreviousImage, mHalfCoords, mHalfVertexBuffer);
				gl.glPopMatrix();
			}
			gl.glTranslatef(0.0f, 0.0f, -0.3f);
			// The quad is centred on x = 0, so it turns about its vertical centre line.
			gl.glRotatef(mRota, 0, 1, 0);
			// Culling back faces shows the previous image only on the side facing the viewer;
			// culling front faces then shows the current image only on the side facing away.
			gl.glEnable(GL11.GL_CULL_FACE);
			gl.glCullFace(GL11.GL_BACK);
			if (canvas.getTextureManager().bind(mPreviousImage)) {
				drawImage(gl, mPreviousImage, mFrontCoords, mVertexBuffer);
			}

			gl.glCullFace(GL11.GL_FRONT);
			if (canvas.getTextureManager().bind(mCurrentImage)) {
				drawImage(gl, mCurrentImage, mBackCoords, mVertexBuffer);
			}
			gl.glDisable(GL11.GL_CULL_FACE);
			gl.glFrontFace(GL11.GL_CCW);
			// The angle is computed after drawing, so each frame shows the angle from the previous
			// frame.
			mRota = -(System.currentTimeMillis() - mStartTime) * mSpeed;
			if (mRota < -180) {
				mShowing = false;
			}
		}
		return mShowing ? true : false;
	}

	/**
	 * Scales the unit coordinates by the texture's normalized width and height, loads them into
	 * mCoordsBuffer and draws the given vertex buffer as a four-vertex fan; a null texture draws
	 * nothing.
	 */
	private void drawImage(GL11 gl, Texture texture, float[] coords,
			FloatBuffer vertexBuffer) {
		if (null != texture) {
			for (int i = 0; i < 8; i += 2) {
				this.coords[i] = coords[i] * texture.getNormalizedWidth();
				this.coords[i + 1] = coords[i + 1]
						* texture.getNormalizedHeight();
			}
			((Buffer) mCoordsBuffer).clear();
			mCoordsBuffer.put(this.coords);
			((Buffer) mCoordsBuffer).position(0);
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, mCoordsBuffer);
			gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
		}
	}

	@Override
	public void setTexture(ArrayList<Texture> data) {
		// data needs at least two entries: index 0 is the outgoing image and index 1 the incoming
		// one.
		mPreviousImage = data.get(0);
		mCurrentImage = data.get(1);
	}

	@Override
	public void startAnimation() {
		mRota = 0;
		mShowing = true;
		mStartTime = System.currentTimeMillis();
	}
	
	@Override
	public void onWinSizeChanged(float width, float height) {
		mWidth = width;
		mHeight = height;
		// Keeps the view's ratio, e.g. 1280 x 720 gives mPointx = mPointy * 1.78.
		mPointx = mPointy * mWidth / mHeight;
		
		mRasters[2] = mRasters[5] = mRasters[8] = mRasters[11] = 0;
		mRasters[0] = mRasters[9] = -mPointx;
		mRasters[3] = mRasters[6] = mPointx;
		mRasters[1] = mRasters[4] = -mPointy;
		mRasters[7] = mRasters[10] = mPointy;
		
		// The half quad's right edge lies at x = 0, on the rotation axis.
		mHalfRasters[2] = mHalfRasters[3] = mHalfRasters[5] = mHalfRasters[6] =
				mHalfRasters[8] = mHalfRasters[11] = 0;
		mHalfRasters[0] = mHalfRasters[9] = -mPointx;
		mHalfRasters[1] = mHalfRasters[4] = -mPointy;
		mHalfRasters[7] = mHalfRasters[10] = mPointy;
		
		// show reads these buffers, so this must run before the first frame.
		initBuffer();
	}

	private void initBuffer() {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mRasters.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mVertexBuffer = byteBuffer.asFloatBuffer();
		mVertexBuffer.put(mRasters);
		((Buffer) mVertexBuffer).position(0);

		byteBuffer = ByteBuffer.allocateDirect(mHalfRasters.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mHalfVertexBuffer = byteBuffer.asFloatBuffer();
		mHalfVertexBuffer.put(mHalfRasters);
		((Buffer) mHalfVertexBuffer).position(0);

		byteBuffer = ByteBuffer.allocateDirect(mFrontCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		// Left empty here; drawImage fills it before each draw.
		mCoordsBuffer = byteBuffer.asFloatBuffer();
	}
}
