/*
 * Holds one quad's depth, pixel size, scale and rotation between draws and passes them all to
 * GLCanvas.drawQuad on each draw. A single drawer can draw several textures in turn by switching
 * the texture between calls while keeping its other settings.
 */
package com.gartalin.opengl;

/**
 * Draws one texture as a pixel-sized quad on a depth plane, with a persistent scale and rotation
 * about the quad's centre.
 */
public class VertexDrawer {
	private final float mBaseZ;
	private float mZ;
	private Texture mTexture;
	private float mWidth, mHeight;
	private float mScaleX = 1, mScaleY = 1, mScaleZ = 1;
	private float mRotateX, mRotateY, mRotateZ;

	public VertexDrawer(float z, Texture texture) {
		mBaseZ = z;
		mZ = z;
		mTexture = texture;
	}

	public void setTexture(Texture texture) {
		mTexture = texture;
	}

	/** Quad size in pixels. */
	public void setDrawSize(float width, float height) {
		mWidth = width;
		mHeight = height;
	}

	/** Offset toward the camera, added to the depth given to the constructor. */
	public void setZ(float z) {
		// This is relative to the constructor's depth, not cumulative: with a base of -0.3,
		// setZ(0.1) gives -0.2 however often it is called.
		mZ = mBaseZ + z;
	}

	public void scale(float sx, float sy, float sz) {
		mScaleX = sx;
		mScaleY = sy;
		mScaleZ = sz;
	}

	/** Degrees about the x, y and z axes. */
	public void setRotate(float ax, float ay, float az) {
		mRotateX = ax;
		mRotateY = ay;
		mRotateZ = az;
	}

	/** Draws with the top-left at surface pixel (x, y); unknown flag bits are ignored. */
	public void draw(GLCanvas canvas, float x, float y, int flags) {
		// Nothing is drawn when the texture manager cannot bind the texture.
		if (!canvas.getTextureManager().bind(mTexture)) {
			return;
		}
		canvas.drawQuad(mTexture, x, y, mZ, mWidth, mHeight, mScaleX, mScaleY, mScaleZ,
				mRotateX, mRotateY, mRotateZ);
	}
}
