/*
 * Renders a slideshow of media items as textured quads that drift upward at three depths while the
 * camera spins and tilts from time to time. setData resets state and starts the scroller; each
 * onRender frame calls updateAnimation, which steps the camera sequence and advances the scroller,
 * then draws every on-screen Item. Once the scroll distance passes mLength + mExtraLength, item
 * offsets are folded into mCurrentY, far items are dropped, getNextPhoto appends an item and the
 * scroll restarts from zero. Textures sit in an LRU cache of capacity 20 keyed by media path,
 * filled by synchronous uploads or by prefetchTexture priming the next item. onLayout must run
 * before drawing, since it allocates the vertex buffers.
 */
package com.gartalin.photo;

import android.opengl.GLU;
import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.photo.texture.MediaItemTexture;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.util.LruCache;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

public class GLFloatView extends GLView {

	private static final String TAG = "GLFloatView";

	/**
	 * Source list from setData; while it is null or empty onRender draws nothing.
	 */
	private ArrayList<MediaItem> mMediaItemList;
	/**
	 * Items currently on screen in the order they were added; each holds its own texture key,
	 * size, depth and accumulated offset.
	 */
	private ArrayList<Item> mListItem = new ArrayList<Item>();
	/**
	 * drawPicture finds textures here through Item.mFileID, so when an entry is evicted that item
	 * is no longer drawn.
	 */
	private LruCache<String, Texture> mTextureCache = new LruCache<String, Texture>(
			20);

	private MyScroller mScroller = null;

	/**
	 * Created by setData whenever it receives a non-empty list.
	 */
	private Random mRandom = null;
	private int mCurrentIndex = 0;
	/**
	 * Photo box in view pixels that items are fitted into; onLayout replaces it with a 4:3 box two
	 * fifths of the view width.
	 */
	private float mPhotoWidth = 300f;
	private float mPhotoHeight = 225f;
	private float mWidth;
	private float mHeight;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordsBuffer;
	/**
	 * One quad: four vertices of x, y, z, rewritten by makeVertices before each draw.
	 */
	private float[] mRasters = new float[12];
	/**
	 * Visible GL extent at the nearest depth LEVEL_DEPTHS[0], used to convert view pixels to GL
	 * units.
	 */
	private float mGLWidth;
	private float mGLHeight;
	/**
	 * Depths of the three levels; an item at depth d is drawn at z = -d.
	 */
	private static final float[] LEVEL_DEPTHS = { 0.2f, 0.3f, 0.4f };
	/**
	 * Base scroll distance in view pixels between new items, a fifth of the view height.
	 */
	private float mLength;

	/**
	 * Texture coordinates in makeVertices vertex order; the bottom corners take t = 1 and the top
	 * corners t = 0.
	 */
	private float[] mCoords = { 0, 1, 1, 1, 1, 0, 0, 0 };
	/**
	 * Tangent of 22.5 degrees, about 0.414, half of a 45 degree vertical field of view; the
	 * visible half height at depth d is d * fovy.
	 */
	private float fovy = (float) Math.tan(45f / 180 * (float) Math.PI / 2);
	/**
	 * Distance per millisecond, since scroll durations are computed as distance divided by speed.
	 */
	private static final float DEFAULT_SPEED = 0.0768f;
	private static final int LEVELNUM = 3;

	/**
	 * Index into LEVEL_DEPTHS for the next item, cycling 0, 1, 2.
	 */
	private int mLevel = 0;
	private FloatAnim mFloatAnimX, mFloatAnimY, mFloatAnimZ;
	/**
	 * Position in the 13-entry camera sequence of updateAnimation.
	 */
	private int mAnimationIndex = 0;
	/**
	 * Count of getNextPhoto calls since the last prefetch in which the current texture was not
	 * ready; getNextPhoto gives up on the current item once it exceeds 5.
	 */
	private int mCount = 0;
	/**
	 * Extra scroll distance: the last item's height when that height exceeds 3 * mLength,
	 * otherwise 0.
	 */
	private float mExtraLength = 0;
	private float mSpeed;

	public int getCurrentIndex() {
		return this.mCurrentIndex;
	}

	/**
	 * Example: a slideshow timeout of 20000 gives 0.0768 * 0.5 + 0.0768 * 1.5 = 0.1536 per
	 * millisecond, twice DEFAULT_SPEED.
	 */
	public GLFloatView(GLContext glContext, WorkContext workContext) {
		super(glContext, 7);
		mScroller = new MyScroller();
		mFloatAnimX = new FloatAnim();
		mFloatAnimY = new FloatAnim();
		mFloatAnimZ = new FloatAnim();

		// scroll speed grows with the slideshow interval
		mSpeed = DEFAULT_SPEED * 0.5f + DEFAULT_SPEED * 1.5f
				* (Photo3DSetting.mSlideshowTimeout / 20000f);
	}

	@Override
	protected void onLayout(boolean changeSize) {
		// Example: a 1280x720 view gives a 512x384 photo box, mGLHeight about 0.166, mGLWidth
		// about 0.295 and mLength 144.
		if (changeSize) {
			mWidth = getWidth();
			mHeight = getHeight();
			mPhotoWidth = mWidth / 2.5f;
			mPhotoHeight = mPhotoWidth * 225 / 300f;
			mGLHeight = 2 * fovy * LEVEL_DEPTHS[0];
			mGLWidth = mGLHeight * mWidth / mHeight;
			mLength = mHeight / 5.0f;
			initBuffer();
		}
	}

	/**
	 * The scroller distance is read once per frame, and every item is drawn at its stored offset
	 * plus that distance, so all items move together.
	 */
	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {
		if (mMediaItemList == null || mMediaItemList.size() <= 0) {
			return;
		}
		updateAnimation();
		GL11 gl = canvas.getGL();
		TextureManager textureManager = canvas.getTextureManager();
		textureManager.setWeightsQuota(2);
		float currentY = mScroller.getCurrDistance();
		// A cycle ends after mLength + mExtraLength even though each scroll is started over 2 *
		// mLength + mExtraLength, so a new item is added before the scroller reaches its end.
		if (currentY > mLength + mExtraLength) {
			Log.i(TAG, "mScroller Finished");
			int size = mListItem.size();
			// Drawn before the offsets are folded in, while currentY still applies.
			for (int i = 0; i < size; i++) {
				drawPicture(gl, mListItem.get(i), textureManager);
			}

			// Adding currentY into each item lets the next scroll start at 0 without moving
			// anything on screen.
			for (int i = 0; i < size; i++) {
				Item tmpItem = mListItem.get(i);
				tmpItem.mCurrentY += currentY;

				// Stepping i and size back after a removal keeps the item shifted into slot i from
				// being skipped.
				if (tmpItem.mCurrentY > mWidth * 2) {
					mListItem.remove(i);
					size--;
					i--;
				}
			}

			getNextPhoto(textureManager, gl);

			// Example: mLength 144, mExtraLength 0 and speed 0.1536 give a distance of 288 over
			// 1875 ms.
			mScroller.startScroll(0, mLength * 2 + mExtraLength,
					(long) ((mLength * 2 + mExtraLength) / mSpeed));
			mScroller.computeScrollOffset();
		} else {
			int size = mListItem.size();
			// First frame after setData: the current item's texture is created and uploaded at
			// once so getNextPhoto finds it in the cache.
			if (size == 0) {
				Texture tmpTexture = mTextureCache.get(mMediaItemList.get(
						mCurrentIndex).getPath().toString());
				if (tmpTexture == null) {
					float tmpWidth = mPhotoWidth;

					float tmpHeight = mPhotoHeight;
					if (mMediaItemList.get(mCurrentIndex) != null) {
						MediaItem tmpMediaItem = mMediaItemList
								.get(mCurrentIndex);
						tmpWidth = tmpMediaItem.getWidth();
						tmpHeight = tmpMediaItem.getHeight();
						if (tmpWidth == 0 || tmpHeight == 0) {
							tmpWidth = mPhotoWidth;
							tmpHeight = mPhotoHeight;
						}
					}
					float width;
					float height;
					// Fits the photo into the box keeping its aspect ratio; 4000x3000 in a 512x384
					// box gives 512x384, while a 10000x10 panorama would give height 0.512, so
					// height becomes 1 and width 1000.
					if (tmpWidth > tmpHeight) {
						width = mPhotoWidth;
						height = width * tmpHeight / tmpWidth;
						if (height < 1) {
							height = 1;
							width = tmpWidth / tmpHeight;
						}

					} else {
						height = mPhotoHeight;
						width = height * tmpWidth / tmpHeight;
						if (width < 1) {
							width = 1;
							height = tmpHeight / tmpWidth;
						}
					}
					tmpTexture = new MediaItemTexture(
							mMediaItemList.get(mCurrentIndex), (int) width,
							(int) height);
					mTextureCache.put(
							mMediaItemList.get(mCurrentIndex).getPath()
									.toString(), tmpTexture);
				}
				textureManager.uploadTexture(tmpTexture);
				getNextPhoto(textureManager, gl);
				size = mListItem.size();
				mScroller.startScroll(0, mLength * 2 + mExtraLength,
						(long) ((mLength * 2 + mExtraLength) / mSpeed));
			}

			for (int i = 0; i < size; i++) {
				drawPicture(gl, mListItem.get(i), textureManager);
			}
		}
	}

	/**
	 * Converts the item's pixel position to GL units at the nearest depth, places the camera, then
	 * draws the quad at z = -level.
	 */
	private void drawPicture(GL11 gl, Item item, TextureManager textureManager) {
		float currentY = mScroller.getCurrDistance();
		float x = (item.mStartX - mWidth / 2) * mGLWidth / mWidth;
		// Matches the middle depth with a tolerance rather than float equality; its x is scaled by
		// 0.3 / 0.2 = 1.5 so those items spread wider.
		if (item.mLevel > LEVEL_DEPTHS[1] - 0.0001
				&& item.mLevel < LEVEL_DEPTHS[1] + 0.0001) {
			x *= item.mLevel / LEVEL_DEPTHS[0];
		}
		float y = (item.mCurrentY + currentY - mHeight / 2) * mGLHeight
				/ mHeight;
		float z = -item.mLevel;
		// glLoadIdentity discards the current modelview so each item's transform starts fresh;
		// push and pop restore it for the caller.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		double angleY = mFloatAnimY.getCurValue();
		// The eye orbits the point (0, 0, -0.3) at radius 0.3 as angleY changes; at angleY 0 it
		// sits at the origin looking down -z, at 180 it is at z = -0.6 looking back, and 360
		// returns it.
		GLU.gluLookAt(gl, (float) Math.cos((angleY - 90.0)
				/ 180 * Math.PI)
				* LEVEL_DEPTHS[1], 0,
				-LEVEL_DEPTHS[1]
						* (float) Math.sin((angleY - 90.0)
								/ 180 * Math.PI) - LEVEL_DEPTHS[1], 0, 0,
				-LEVEL_DEPTHS[1], 0, 1, 0);
		gl.glRotatef(mFloatAnimX.getCurValue(), 1, 0, 0);
		gl.glRotatef(mFloatAnimZ.getCurValue(), 0, 0, 1);
		gl.glTranslatef(x, y, z);

		Texture texture = mTextureCache.get(item.mFileID);
		// If the cache entry is gone or bind fails, nothing is drawn but the matrix is still
		// popped.
		if (texture != null) {
			if (textureManager.bind(texture)) {
				gl.glEnable(GL11.GL_TEXTURE_2D);
				gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				makeVertices(item);
				gl.glVertexPointer(3, GL11.GL_FLOAT, 0, mVertexBuffer);
				gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, mCoordsBuffer);
				gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
			}
		}
		gl.glPopMatrix();
	}

	/**
	 * pointy is half the item height in GL units, half of mGLHeight times the item's share of the
	 * view height; a 384-high item in a 720-high view gives about 0.083 * 0.533, roughly 0.044.
	 * Vertices run counterclockwise from bottom left at z = 0 for the triangle fan.
	 */
	void makeVertices(Item item) {
		float pointy = fovy * LEVEL_DEPTHS[0] * item.mHeight / mHeight;
		float pointx = pointy * item.mWidth / item.mHeight;

		mRasters[11] = mRasters[8] = mRasters[5] = mRasters[2] = 0;
		mRasters[0] = mRasters[9] = -pointx;
		mRasters[6] = mRasters[3] = pointx;
		mRasters[1] = mRasters[4] = -pointy;
		mRasters[10] = mRasters[7] = pointy;
		((Buffer) mVertexBuffer).clear();
		// The buffer is cleared before the put and rewound after it so glVertexPointer reads from
		// index 0.
		mVertexBuffer.put(mRasters);
		((Buffer) mVertexBuffer).position(0);
	}

	/**
	 * Starts the next camera step only when all three animators are idle, so each step lasts as
	 * long as its animations; rotations suspend the scroller and static holds resume it. Always
	 * returns true.
	 */
	public boolean updateAnimation() {
		// Example run: 0 holds 10 s, 1 spins once in 2 s, 0 holds, 4 holds the X tilt, 2 spins
		// back while tilting to -45, and so on; after the 13th entry the index wraps to 0.
		int animationSequence[] = { 0, 1, 0, 4, 2, 4, 3, 4, 7, 5, 7, 6, 7 };
		if (!mFloatAnimX.isAnimating() && !mFloatAnimY.isAnimating()
				&& !mFloatAnimZ.isAnimating()) {
			switch (animationSequence[mAnimationIndex]) {
			// static;
			case 0:
				mScroller.proceed();
				// Animating from 0 to 0 acts as a 10 s timer that keeps the camera still.
				mFloatAnimY.animateValue(0, 0, 10000);
				break;
			// rotate lf, 1 circle;
			case 1:
				mScroller.suspend();
				mFloatAnimY.animateValue(0, 360, 2000);
				break;
			// sway and back to raw.
			case 2:
				mScroller.suspend();
				mFloatAnimY.animateValue(0, -360, 2000);
				mFloatAnimX.animateValue(0, -45, 2000);
				break;
			case 3:
				mScroller.suspend();
				mFloatAnimY.animateValue(0, 360, 2000);
				mFloatAnimX.animateValue(-45, 0, 2000);
				break;
			// static;
			case 4:
				mScroller.proceed();
				float curX = mFloatAnimX.getCurValue();
				// Holds whatever tilt the previous step left: 0 after steps 0 and 3, -45 after
				// step 2.
				mFloatAnimX.animateValue(curX, curX, 10000);
				break;
			// rotate xoy, 0.5 circle
			case 5:
				mScroller.suspend();
				mFloatAnimY.animateValue(0, -360, 2000);
				mFloatAnimZ.animateValue(0, 180, 2000);
				break;
			// rotate xoy back to a full circle
			case 6:
				System.gc();
				mScroller.suspend();
				mFloatAnimY.animateValue(0, 360, 2000);
				mFloatAnimZ.animateValue(180, 360, 2000);
				break;
			// static;
			case 7:
				mScroller.proceed();
				float curZ = mFloatAnimZ.getCurValue();
				// Holds Z at 0, 180 or 360 for 2 s, depending on the preceding step.
				mFloatAnimZ.animateValue(curZ, curZ, 2000);
				break;
			}
			mAnimationIndex++;
			mAnimationIndex %= 13;
		}

		// Runs every frame; while suspended the distance stays put.
		mScroller.computeScrollOffset();
		return true;
	}

	/**
	 * A null or empty list only replaces the fields; otherwise an out-of-range position becomes 0
	 * and the cache, items, level, camera sequence and miss count are reset.
	 */
	public void setData(ArrayList<MediaItem> mediaItemList, int position) {
		this.mMediaItemList = mediaItemList;
		this.mCurrentIndex = position;
		if (mMediaItemList != null && mMediaItemList.size() > 0) {
			if (mCurrentIndex < 0 || mCurrentIndex >= mMediaItemList.size()) {
				mCurrentIndex = 0;
			}
			mTextureCache.clear();
			mRandom = new Random(System.currentTimeMillis());
			mListItem.clear();
			mLevel = 0;
			mAnimationIndex = 0;
			mScroller.startScroll(0, mLength * 2, (long) (mLength * 2 / mSpeed));
			mCount = 0;
		}
	}

	/**
	 * Builds the next Item at a random x and the next depth level. If the current media item's
	 * texture is uploaded, the item is sized from the rotated dimensions, the index advances and
	 * the following item is prefetched. Otherwise it reuses an uploaded texture of a random
	 * on-screen item, or failing that decodes the current item synchronously.
	 */
	private void getNextPhoto(TextureManager textureManager, GL11 gl) {
		Item tmpItem = new Item();
		tmpItem.mStartX = mRandom.nextFloat() * mWidth;
		tmpItem.mLevel = LEVEL_DEPTHS[mLevel];
		mLevel++;
		mLevel %= LEVELNUM;
		Texture texture = mTextureCache.get(mMediaItemList.get(mCurrentIndex)
				.getPath().toString());
		float oriWidth = mMediaItemList.get(mCurrentIndex).getWidth();
		float oriHeight = mMediaItemList.get(mCurrentIndex).getHeight();

		if (texture != null && texture.isUploaded()) {
			float tmpWidth = mPhotoWidth;

			float tmpHeight = mPhotoHeight;
			if (mMediaItemList.get(mCurrentIndex) != null) {
				MediaItem tmpMediaItem = mMediaItemList.get(mCurrentIndex);
				tmpWidth = getRotationWidth(tmpMediaItem);
				tmpHeight = getRotationHeight(tmpMediaItem);
			}

			if (tmpWidth == 0 || tmpHeight == 0) {
				tmpWidth = mPhotoWidth;
				tmpHeight = mPhotoHeight;
			}

			// Fits into the box by aspect ratio, then never enlarges: a 200x100 photo first
			// becomes 512x256, and since both exceed the photo's own size it is shown at 200x100.
			if (tmpWidth > tmpHeight) {
				tmpItem.mWidth = mPhotoWidth;
				tmpItem.mHeight = (tmpItem.mWidth * tmpHeight / tmpWidth);
			} else {
				tmpItem.mHeight = mPhotoHeight;
				tmpItem.mWidth = (tmpItem.mHeight * tmpWidth / tmpHeight);
			}
			if (oriWidth != 0 && oriHeight != 0) {
				if ((tmpItem.mWidth > tmpWidth) && (tmpItem.mHeight > tmpHeight)) {
					tmpItem.mWidth = tmpWidth;
					tmpItem.mHeight = tmpHeight;
				}
			}
			tmpItem.mFileID = mMediaItemList.get(mCurrentIndex).getPath()
					.toString();
			mCurrentIndex++;
			if (mCurrentIndex >= mMediaItemList.size()) {
				mCurrentIndex = 0;
			}
			prefetchTexture(mCurrentIndex, mMediaItemList, textureManager);
		} else {
			mCount++;
			if (mListItem.size() != 0) {
				// Scans from a random start and wraps; with 4 items and start 2 it checks 2, 3, 0,
				// 1, taking the first uploaded texture.
				int startIndex = mRandom.nextInt(mListItem.size());
				for (int i = 0; i < mListItem.size(); i++) {
					Item shownItem = mListItem.get((i + startIndex)
							% mListItem.size());
					if (mTextureCache.get(shownItem.mFileID) != null) {
						if (mTextureCache.get(shownItem.mFileID).isUploaded()) {
							tmpItem.mFileID = shownItem.mFileID;
							// In this branch the size comes from the reused texture, not from
							// media metadata.
							float tmpWidth = mTextureCache.get(
									shownItem.mFileID).getWidth();
							float tmpHeight = mTextureCache.get(
									shownItem.mFileID).getHeight();
							if (tmpWidth == 0 || tmpHeight == 0) {
								tmpWidth = mPhotoWidth;
								tmpHeight = mPhotoHeight;
							}

							if (tmpWidth > tmpHeight) {
								tmpItem.mWidth = mPhotoWidth;
								tmpItem.mHeight = (tmpItem.mWidth * tmpHeight / tmpWidth);
							} else {
								tmpItem.mHeight = mPhotoHeight;
								tmpItem.mWidth = (tmpItem.mHeight * tmpWidth / tmpHeight);
							}
							if (oriWidth != 0 && oriHeight != 0) {
								if ((tmpItem.mWidth > tmpWidth)
										&& (tmpItem.mHeight > tmpHeight)) {
									tmpItem.mWidth = tmpWidth;
									tmpItem.mHeight = tmpHeight;
								}
							}
							break;
						}
					}
				}
			}
			if (tmpItem.mFileID == null) {
				float tmpWidth = mPhotoWidth;

				float tmpHeight = mPhotoHeight;
				if (mMediaItemList.get(mCurrentIndex) != null) {
					MediaItem tmpMediaItem = mMediaItemList.get(mCurrentIndex);
					tmpWidth = getRotationWidth(tmpMediaItem);
					tmpHeight = getRotationHeight(tmpMediaItem);
				}

				if (tmpWidth == 0 || tmpHeight == 0) {
					tmpWidth = mPhotoWidth;
					tmpHeight = mPhotoHeight;
				}

				float width;
				float height;
				// The decode size uses raw dimensions, while the displayed size below uses the
				// rotation-adjusted ones.
				if (oriWidth == 0 || oriHeight == 0) {
					// Unknown size: decode to fit the photo box.
					width = mPhotoWidth;
					height = mPhotoHeight;
				} else if (oriWidth > oriHeight) {
					width = mPhotoWidth;
					height = width * oriHeight / oriWidth;
					if (height < 1) {
						height = 1;
						width = oriWidth / oriHeight;
					}
				} else {
					height = mPhotoHeight;
					width = height * oriWidth / oriHeight;
					if (width < 1) {
						width = 1;
						height = oriHeight / oriWidth;
					}
				}
				Log.i(TAG, "DECODE WIDTH = " + (int) width + ",HEIGHT = "
						+ (int) height);
				texture = new MediaItemTexture(
						mMediaItemList.get(mCurrentIndex), (int) width,
						(int) height);
				textureManager.uploadTexture(texture);
				// Removing first replaces any entry already stored for this path with the new
				// texture.
				mTextureCache.remove(mMediaItemList.get(mCurrentIndex)
						.getPath().toString());
				mTextureCache.put(mMediaItemList.get(mCurrentIndex).getPath()
						.toString(), texture);
				tmpItem.mFileID = mMediaItemList.get(mCurrentIndex).getPath()
						.toString();
				if (tmpWidth > tmpHeight) {
					tmpItem.mWidth = mPhotoWidth;
					tmpItem.mHeight = (tmpItem.mWidth * tmpHeight / tmpWidth);
				} else {
					tmpItem.mHeight = mPhotoHeight;
					tmpItem.mWidth = (tmpItem.mHeight * tmpWidth / tmpHeight);
				}
				if (oriWidth != 0 && oriHeight != 0) {
					if ((tmpItem.mWidth > tmpWidth)
							&& (tmpItem.mHeight > tmpHeight)) {
						tmpItem.mWidth = tmpWidth;
						tmpItem.mHeight = tmpHeight;
					}
				}
				mCurrentIndex++;
				if (mCurrentIndex >= mMediaItemList.size()) {
					mCurrentIndex = 0;
				}
				prefetchTexture(mCurrentIndex, mMediaItemList, textureManager);
				// Returns before the y position is set and before the item is added, so this call
				// adds no Item.
				return;
			} else {
				// A texture was reused; the current item is retried next time unless its texture
				// reports an error or more than 5 misses have piled up, in which case it leaves
				// the cache and is skipped.
				if ((texture != null && texture.isError()) || mCount > 5) {
					mTextureCache.remove(mMediaItemList.get(mCurrentIndex)
							.getPath().toString());
					mCurrentIndex++;
					if (mCurrentIndex >= mMediaItemList.size()) {
						mCurrentIndex = 0;
					}
					prefetchTexture(mCurrentIndex, mMediaItemList,
							textureManager);
				}
			}
		}
		// update y position
		tmpItem.mCurrentY = -tmpItem.mHeight * tmpItem.mLevel / LEVEL_DEPTHS[0]
				* tmpItem.mLevel / LEVEL_DEPTHS[0] / 2;
		// The offset set just above is -height / 2 times (level / 0.2) squared; a 384-high item at
		// depth 0.4 starts at -768, so deeper items start further below.
		mListItem.add(tmpItem);
		// A tall item lengthens the next cycle by its own height.
		if (tmpItem.mHeight > 3 * mLength) {
			mExtraLength = tmpItem.mHeight;
		} else {
			mExtraLength = 0;
		}
	}

	/**
	 * Resets the miss count, then for an uncached item creates a texture fitted to the photo box
	 * from raw dimensions and passes it to textureManager.prime instead of uploading it;
	 * getNextPhoto later checks that cache entry with isUploaded.
	 */
	private void prefetchTexture(int index,
			ArrayList<MediaItem> mediaItemList, TextureManager textureManager) {
		mCount = 0;
		Texture texture = mTextureCache.get(mediaItemList.get(index).getPath()
				.toString());
		if (texture == null) {
			float tmpWidth = mPhotoWidth;

			float tmpHeight = mPhotoHeight;
			if (mediaItemList.get(index) != null) {
				MediaItem tmpMediaItem = mediaItemList.get(index);
				tmpWidth = tmpMediaItem.getWidth();
				tmpHeight = tmpMediaItem.getHeight();
				if (tmpWidth == 0 || tmpHeight == 0) {
					tmpWidth = mPhotoWidth;
					tmpHeight = mPhotoHeight;
				}
			}
			float width;
			float height;
			if (tmpWidth > tmpHeight) {
				width = mPhotoWidth;
				height = width * tmpHeight / tmpWidth;
				if (height < 1) {
					height = 1;
					width = tmpWidth / tmpHeight;
				}

			} else {
				height = mPhotoHeight;
				width = height * tmpWidth / tmpHeight;
				if (width < 1) {
					width = 1;
					height = tmpHeight / tmpWidth;
				}
			}
			// the next item goes to the farthest level, so decode it smaller.
			switch (mLevel) {
			
				case 2:
					float tmpwidth = width;
					float tmpheight = height;
					// Depth 0.4 is twice 0.2, so a 512x384 fit is decoded at 256x192.
					width = (int) (width / (LEVEL_DEPTHS[2] / LEVEL_DEPTHS[0]));
					height = (int) (height / (LEVEL_DEPTHS[2] / LEVEL_DEPTHS[0]));
					// keep the unscaled size if it would drop below one pixel.
					if (width < 1 || height < 1) {
						width = tmpwidth;
						height = tmpheight;
					}
					break;
				default:
					break;
				
			}

			Texture tmpTexture = new MediaItemTexture(mediaItemList.get(index),
					(int) width, (int) height);
			textureManager.prime(tmpTexture, true);

			mTextureCache.put(mediaItemList.get(index).getPath().toString(),
					tmpTexture);
		}
	}

	/**
	 * Direct buffers in native byte order, 4 bytes per float, as the GL pointer calls need;
	 * texture coordinates are written once here, vertices on every draw.
	 */
	private void initBuffer() {
		ByteBuffer ibb = ByteBuffer.allocateDirect(mRasters.length * 4);
		ibb.order(ByteOrder.nativeOrder());
		mVertexBuffer = ibb.asFloatBuffer();

		ByteBuffer iba = ByteBuffer.allocateDirect(mCoords.length * 4);
		iba.order(ByteOrder.nativeOrder());
		mCoordsBuffer = iba.asFloatBuffer();
		mCoordsBuffer.put(mCoords);
		((Buffer) mCoordsBuffer).position(0);
	}

	/**
	 * Rotations of 90 and 270 degrees swap width and height; 0, 180 and any other value keep the
	 * stored width.
	 */
	private float getRotationWidth(MediaItem item) {
		float tmpWidth;
		switch (item.getRotation()) {
		case 0:
			tmpWidth = item.getWidth();
			break;
		case 90:
			tmpWidth = item.getHeight();
			break;
		case 180:
			tmpWidth = item.getWidth();
			break;
		case 270:
			tmpWidth = item.getHeight();
			break;
		default:
			tmpWidth = item.getWidth();
			break;
		}
		return tmpWidth;
	}

	/**
	 * Mirror of getRotationWidth: 90 and 270 return the stored width.
	 */
	private float getRotationHeight(MediaItem item) {
		float tmpHeight;
		switch (item.getRotation()) {
		case 0:
			tmpHeight = item.getHeight();
			break;
		case 90:
			tmpHeight = item.getWidth();
			break;
		case 180:
			tmpHeight = item.getHeight();
			break;
		case 270:
			tmpHeight = item.getWidth();
			break;
		default:
			tmpHeight = item.getHeight();
			break;
		}
		return tmpHeight;
	}

	/**
	 * mStartX is a view-pixel x in [0, mWidth); mCurrentY is the offset accumulated across cycles;
	 * mWidth and mHeight are display pixels; mFileID is the texture cache key.
	 */
	class Item {
		float mStartX;
		float mCurrentY;
		float mLevel;
		float mWidth;
		float mHeight;
		String mFileID;

		Item() {
			mCurrentY = 0;
		}
	}

	/**
	 * the move evoked by time.
	 * 
	 */
	class MyScroller {
		/**
		 * proceed moves this forward by the length of each suspension, so paused time does not
		 * count toward the duration.
		 */
		private long mStartTime;
		private long mDuration;
		private float mStartDistance;
		private float mTotalDistance;
		private float mCurrDistance;
		private long mSuspendTime;
		private boolean isSuspend = false;
		private boolean mFinish = true;

		/**
		 * Linear progress: with 288 over 1875 ms, at 937 ms the distance is about 143.9; past the
		 * duration it snaps to the end and sets the finished flag. While suspended it returns true
		 * without changing the distance.
		 */
		public boolean computeScrollOffset() {
			if (mFinish)
				return false;

			if (isSuspend)
				return true;

			long curTime = System.currentTimeMillis();
			long deltTime = curTime - mStartTime;
			if (deltTime > mDuration) {
				mFinish = true;
				mCurrDistance = mStartDistance + mTotalDistance;
				return true;
			}
			mCurrDistance = mStartDistance + mTotalDistance / mDuration
					* deltTime;
			return true;
		}

		/**
		 * Clears the finished flag but leaves the suspension state unchanged.
		 */
		public void startScroll(float startDistance, float totalDistance,
				long duration) {
			mStartDistance = startDistance;
			mTotalDistance = totalDistance;
			mDuration = duration;
			mCurrDistance = mStartDistance;
			mStartTime = System.currentTimeMillis();
			mFinish = false;
		}

		public float getCurrDistance() {
			return mCurrDistance;
		}

		public void forceFinish() {
			mFinish = true;
		}

		public boolean isFinish() {
			return mFinish;
		}

		/**
		 * Repeated calls keep the first suspension time; proceed likewise acts only once.
		 */
		public void suspend() {
			if (!isSuspend) {
				isSuspend = true;
				mSuspendTime = System.currentTimeMillis();
			}
		}

		public void proceed() {
			if (isSuspend) {
				isSuspend = false;
				mStartTime += System.currentTimeMillis() - mSuspendTime;
			}
		}
	}

}
