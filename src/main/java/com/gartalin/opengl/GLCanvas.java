/*
 * Turns pixel rectangles into GL vertex and texture-coordinate arrays. draw2D and draw3D first
 * make the texture resident through the TextureManager's bindForce, and fillRect swaps in a
 * premultiplied solid colour; all of them end in drawQuad. drawQuad converts pixels to world units
 * for the chosen depth, pushes a matrix, moves to the rectangle's centre and draws a four-vertex
 * strip tinted by the current colour. The colour, the GL handle and the scratch buffers are shared
 * state, and setGL must run before any draw.
 */
package com.gartalin.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Draws textured and solid rectangles given in surface pixels (origin top-left, y down) onto
 * depth planes of the fixed 45-degree perspective, so that a rectangle keeps its pixel place and
 * size at any depth. Colours are premultiplied.
 */
public class GLCanvas {
	/** Depth of the plane 2-D drawing uses. */
	public static final float PIXEL_PLANE_Z = -0.3f;
	/** tan(pi / 8): half the vertical field of view. */
	static final float TAN_HALF_FOVY = 0.41421357f;

	private final TextureManager mTextureManager;
	/**
	 * Written in GLMainView.onSurfaceChanged and readable from other threads, hence volatile; both
	 * stay 0 until the first size arrives.
	 */
	private volatile int mSurfaceWidth;
	private volatile int mSurfaceHeight;
	private GL11 mGL;
	/**
	 * Starts as opaque white, so draws are untinted until setColor or setAlpha is called.
	 */
	private float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;
	/**
	 * Direct buffers in native byte order, because GL reads them outside the Java heap. They are
	 * refilled on every drawQuad, so draws must not overlap across threads.
	 */
	private final FloatBuffer mVertices = floatBuffer(12);
	private final FloatBuffer mCoords = floatBuffer(8);
	private final float[] mVertexArray = new float[12];
	private final float[] mCoordArray = new float[8];

	GLCanvas(TextureManager textureManager) {
		mTextureManager = textureManager;
	}

	/**
	 * n floats at 4 bytes each.
	 */
	private static FloatBuffer floatBuffer(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public GL11 getGL() {
		return mGL;
	}

	public TextureManager getTextureManager() {
		return mTextureManager;
	}

	public int getSurfaceWidth() {
		return mSurfaceWidth;
	}

	public int getSurfaceHeight() {
		return mSurfaceHeight;
	}

	/** Colour that later draws are modulated with, until changed. */
	public void setColor(float r, float g, float b, float a) {
		mRed = r;
		mGreen = g;
		mBlue = b;
		mAlpha = a;
	}

	public void setAlpha(float a) {
		// Premultiplied white: fading to alpha a scales the colour channels by the same a, so 0.5
		// gives (0.5, 0.5, 0.5, 0.5).
		setColor(a, a, a, a);
	}

	public void draw2D(Texture t, float x, float y, float w, float h) {
		draw3D(t, x, y, PIXEL_PLANE_Z, w, h);
	}

	/** At the texture's own size. */
	public void draw2D(Texture t, float x, float y) {
		// The size is read only after bindForce, because getWidth and getHeight stay 0 until the
		// texture has loaded. A texture that fails to load draws nothing.
		if (mTextureManager.bindForce(t)) {
			drawQuad(t, x, y, PIXEL_PLANE_Z, t.getWidth(), t.getHeight(), 1, 1, 1, 0, 0, 0);
		}
	}

	public void draw3D(Texture t, float x, float y, float z, float w, float h) {
		if (mTextureManager.bindForce(t)) {
			drawQuad(t, x, y, z, w, h, 1, 1, 1, 0, 0, 0);
		}
	}

	/** A solid rectangle of colour argb, faded by the canvas alpha. */
	public void fillRect(int argb, float x, float y, float z, float w, float h) {
		// Example: argb 0x80FF0000 with canvas alpha 1 gives a = 128/255, about 0.502, and the
		// colour (0.502, 0, 0, 0.502), which is the premultiplied form the blending expects.
		float a = (argb >>> 24) / 255f * mAlpha;
		// The caller's colour is saved here and restored after the draw, so fillRect leaves it
		// unchanged.
		float r = mRed, g = mGreen, b = mBlue, al = mAlpha;
		setColor(a * ((argb >> 16) & 0xff) / 255f, a * ((argb >> 8) & 0xff) / 255f,
				a * (argb & 0xff) / 255f, a);
		// A null texture makes drawQuad draw untextured.
		drawQuad(null, x, y, z, w, h, 1, 1, 1, 0, 0, 0);
		setColor(r, g, b, al);
	}

	// ---- GL thread, from GLMainView and VertexDrawer

	void setGL(GL11 gl) {
		mGL = gl;
	}

	void setSurfaceSize(int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
	}

	/**
	 * Draws the pixel rectangle (x, y, w, h) on the plane at depth z, scaled and rotated (degrees)
	 * about its centre, on top of the current modelview. t must already be bound, or null for a
	 * solid rectangle.
	 */
	void drawQuad(Texture t, float x, float y, float z, float w, float h, float sx, float sy,
			float sz, float rx, float ry, float rz) {
		GL11 gl = mGL;
		// World units per pixel on the plane at depth z: the visible height there is 2 *
		// tan(fovy/2) * -z, divided over the surface's pixel rows. Example: z = -0.3 on a
		// 1000-px-high surface gives about 0.000249 per pixel. The max(1, ...) avoids dividing by
		// zero before the first size arrives.
		float unit = 2 * TAN_HALF_FOVY * -z / Math.max(1, mSurfaceHeight);
		float hw = w * unit / 2, hh = h * unit / 2;
		gl.glPushMatrix();
		// Moves the origin to the rectangle's centre, measured from the surface centre, with y
		// flipped to point up. Example: on an 800x1000 surface, x = 0 and w = 100 give a shift of
		// (50 - 400) * unit, to the left.
		gl.glTranslatef((x + w / 2 - mSurfaceWidth / 2f) * unit,
				(mSurfaceHeight / 2f - y - h / 2) * unit, z);
		// Rotations and scale are applied after the translation, so they turn and scale the
		// rectangle about its own centre.
		if (rx != 0) {
			gl.glRotatef(rx, 1, 0, 0);
		}
		if (ry != 0) {
			gl.glRotatef(ry, 0, 1, 0);
		}
		if (rz != 0) {
			gl.glRotatef(rz, 0, 0, 1);
		}
		gl.glScalef(sx, sy, sz);
		float[] v = mVertexArray;
		// Vertices in strip order top-left, bottom-left, top-right, bottom-right, centred on the
		// origin so that rotation pivots there.
		v[0] = -hw; v[1] = hh; v[2] = 0;
		v[3] = -hw; v[4] = -hh; v[5] = 0;
		v[6] = hw; v[7] = hh; v[8] = 0;
		v[9] = hw; v[10] = -hh; v[11] = 0;
		mVertices.clear();
		mVertices.put(v).position(0);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, mVertices);
		if (t != null) {
			// The content fills only the top-left part of the power-of-two texture, so the
			// coordinates stop at that fraction; 100 pixels in a 128-wide texture give nw =
			// 0.78125. t = 0 is the bitmap's top row, matching the top vertices.
			float nw = t.getNormalizedWidth(), nh = t.getNormalizedHeight();
			float[] c = mCoordArray;
			c[0] = 0; c[1] = 0;
			c[2] = 0; c[3] = nh;
			c[4] = nw; c[5] = 0;
			c[6] = nw; c[7] = nh;
			mCoords.clear();
			mCoords.put(c).position(0);
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, mCoords);
		} else {
			// Solid fills turn texturing off, so only the colour is drawn.
			gl.glDisable(GL11.GL_TEXTURE_2D);
			gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		}
		// With the MODULATE texture mode set in GLMainView, this colour multiplies the texels, so
		// the canvas alpha fades textures too.
		gl.glColor4f(mRed, mGreen, mBlue, mAlpha);
		gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
		// Reset to white so that GL drawing outside this canvas is not tinted by a leftover
		// colour.
		gl.glColor4f(1, 1, 1, 1);
		// Turns texturing back on after a solid fill, restoring the state GLMainView set up for
		// every other draw.
		if (t == null) {
			gl.glEnable(GL11.GL_TEXTURE_2D);
		}
		gl.glPopMatrix();
	}
}
