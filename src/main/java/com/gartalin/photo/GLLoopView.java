/*
 * Runs a slideshow in which photos fly as textured cards across a 3D scene, with several cards in
 * flight at once. setData supplies the list and the start index, and onLayout sizes the photo box
 * and builds the GL buffers. Each onRender spawns a card through getNextPhoto every mIntervalTime
 * ms, or at once when no card is left, then draws every card and drops those whose animations have
 * all ended. getNextPhoto and prefetchTexture share mTexCache, mCurrentIndex and the miss counter
 * mCount, so the next photo is decoded ahead while a card on screen can lend its texture.
 */
package com.gartalin.photo;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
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

public class GLLoopView extends GLView {
	private static final String TAG = "GLLoopView";
	private static final int DEFAULT_TIME = 1000 * 10;
	/**
	 * Depth used to turn pixels into world units; the view spans 2 * fovy * DEPTH units of height
	 * at this depth.
	 */
	private final float DEPTH = 0.3f;
	/**
	 * Textures keyed by media path string, at most 10 entries, shared by getNextPhoto,
	 * prefetchTexture and drawPicture.
	 */
	private LruCache<String, Texture> mTexCache = new LruCache<String, Texture>(
			10);
	private long mTime;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mCoordsBuffer;
	private ArrayList<MediaItem> mMediaItemList;
	private float mWidth;
	private float mHeight;
	/**
	 * Cards in flight, in spawn order; onRender removes a card once all four of its animations
	 * have ended.
	 */
	private ArrayList<Item> mListItem = new ArrayList<GLLoopView.Item>();
	private int mCurrentIndex = 0;
	private Random mRandom = null;
	private float[] mRasters = new float[12];
	/**
	 * Matches the vertex order in makeVertices: the bottom vertices take v = 1 and the top ones v
	 * = 0.
	 */
	private float[] mCoords = new float[] { 0, 1, 1, 1, 1, 0, 0, 0 };
	// tangent of half the vertical field of view (pi / 8)
	private float fovy = (float) Math.tan(0.39269909262657166);
	private float mPhotoWidth = 300.0f;
	private float mPhotoHeight = 225.0f;
	/**
	 * Consecutive getNextPhoto calls that found the current photo not ready; prefetchTexture
	 * resets it, and above 5 the photo is skipped.
	 */
	private int mCount = 0;
	private int mShowTime;
	private int mIntervalTime;

	/**
	 * One card: the file it shows, its size in pixels, x and y positions in pixels, z in world
	 * units and a y-axis angle in degrees.
	 */
	class Item {
		String mFileID = null;
		int mIndex;
		float mWidth;
		float mHeight;
		FloatAnim mFloatAnimX = new FloatAnim();
		FloatAnim mFloatAnimY = new FloatAnim();
		FloatAnim mFloatAnimZ = new FloatAnim();
		FloatAnim mFloatAngle = new FloatAnim();

		public Item() {
		}
	}

	public GLLoopView(WorkContext workContext) {
		super(workContext.mGlContext, 7);
		// Longer slideshow timeouts give shorter lifetimes: timeout 0 gives 20000 ms, 10000 gives
		// 12500 ms and 20000 gives 5000 ms.
		mShowTime = (int) (20000f - 15000f * (Photo3DSetting.mSlideshowTimeout / 20000f));
		// The spawn interval is mShowTime / 5, e.g. 12500 ms gives 2500 ms, so about five cards
		// are alive at once.
		mIntervalTime = (int) (mShowTime * 1.0f / DEFAULT_TIME * 2000);
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	@Override
	protected void onLayout(boolean changeSize) {
		mWidth = getWidth();
		mHeight = getHeight();
		// The photo box is the view width divided by 2.5 and keeps a 4:3 ratio, e.g. a 1000 px
		// wide view gives 400 x 300.
		mPhotoWidth = mWidth / 2.5f;
		mPhotoHeight = 225.0f * mPhotoWidth / 300.0f;
		// drawPicture writes into mVertexBuffer, so layout has to happen before the first render.
		initBuffer();
	}

	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {
		if (null != mMediaItemList && mMediaItemList.size() > 0) {
			GL11 gl = canvas.getGL();
			TextureManager textureManager = canvas.getTextureManager();
			textureManager.setWeightsQuota(2);
			// Spawns a new card once mIntervalTime has passed since the last spawn.
			if (System.currentTimeMillis() - mTime > mIntervalTime) {
				mTime = System.currentTimeMillis();
				getNextPhoto(textureManager, gl);
			}

			int size = mListItem.size();
			// With no card left, one is spawned at once; getNextPhoto may still add nothing, in
			// which case this repeats on the next frame.
			if (size == 0) {
				getNextPhoto(textureManager, gl);
				mTime = System.currentTimeMillis();
				size = mListItem.size();
			}
			for (int i = 0; i < size; i++) {
				Item item = mListItem.get(i);
				drawPicture(gl, item, textureManager);
				// X runs over half the show time while Y, Z and the angle run the whole time, so
				// this holds at the half-way point: the card then flies from a quarter width right
				// of centre to one width left and its angle eases toward -10.
				if (!item.mFloatAnimX.isAnimating()
						&& item.mFloatAnimZ.isAnimating()
						&& item.mFloatAnimY.isAnimating()
						&& item.mFloatAngle.isAnimating()) {
					item.mFloatAnimX.animateValue(mWidth / 4, -mWidth,
							mShowTime / 2);
					item.mFloatAngle.animateValue(item.mFloatAngle.getCurValue(), -10, mShowTime / 2);
				}

				// Stepping i and size back keeps the card that moves into slot i from being
				// skipped.
				if (!item.mFloatAnimX.isAnimating()
						&& !item.mFloatAnimZ.isAnimating()
						&& !item.mFloatAnimY.isAnimating()
						&& !item.mFloatAngle.isAnimating()) {
					mListItem.remove(i);
					i--;
					size--;
				}
			}
		}
	}

	private void drawPicture(GL11 gl, Item item, TextureManager textureManager) {
		float x = item.mFloatAnimX.getCurValue();
		float y = item.mFloatAnimY.getCurValue();
		float z = item.mFloatAnimZ.getCurValue();
		float angle = item.mFloatAngle.getCurValue();
		// Pixels become world units at depth DEPTH: the view height of mHeight pixels spans 2 *
		// fovy * DEPTH units, so y = mHeight / 2 maps to the top edge; x also divides by mHeight
		// since pixels are square.
		y = (fovy * DEPTH * 2 * y) / mHeight;
		x = (fovy * DEPTH * 2 * x) / mHeight;
		gl.glPushMatrix();
		// Loading the identity places each card relative to the camera, independent of the other
		// cards' transforms.
		gl.glLoadIdentity();
		gl.glTranslatef(x, y, z);
		gl.glRotatef(angle, 0, 1, 0);
		Texture texture = mTexCache.get(item.mFileID);
		// A card whose texture is not cached or cannot be bound is skipped for this frame but
		// stays in flight.
		if (texture != null && textureManager.bind(texture)) {
			gl.glEnable(GL11.GL_TEXTURE_2D);
			gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			makeVertices(item);
			gl.glVertexPointer(3, GL11.GL_FLOAT, 0, mVertexBuffer);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, mCoordsBuffer);
			gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
		}
		gl.glPopMatrix();
	}

	/**
	 * Replaces the list and start index, clamping an out-of-range index to 0; for a non-empty list
	 * it also drops cached textures and cards and restarts the spawn timer and miss count, while a
	 * null or empty list makes onRender draw nothing.
	 */
	public void setData(ArrayList<MediaItem> mediaItemList, int currentIndex) {
		mMediaItemList = mediaItemList;
		mCurrentIndex = currentIndex;
		mRandom = new Random(System.currentTimeMillis());
		if (null != mMediaItemList && mMediaItemList.size() > 0) {
			if (mCurrentIndex < 0 || mCurrentIndex >= mMediaItemList.size())
				mCurrentIndex = 0;
			mTexCache.clear();
			mListItem.clear();
			mTime = System.currentTimeMillis();
			mCount = 0;
		}
	}

	private void initBuffer() {
		// GL needs direct buffers in native byte order. makeVertices refills the vertex buffer for
		// each card.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(mRasters.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mVertexBuffer = byteBuffer.asFloatBuffer();

		byteBuffer = ByteBuffer.allocateDirect(mCoords.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mCoordsBuffer = byteBuffer.asFloatBuffer();
		mCoordsBuffer.put(mCoords);
		((Buffer) mCoordsBuffer).position(0);
	}

	/**
	 * Builds the next card, then takes one of three paths: if the current photo's texture is
	 * uploaded, the card shows it; if not, it borrows an uploaded texture from a card on screen;
	 * if nothing can be borrowed, the current photo's upload is started and no card is added.
	 */
	private void getNextPhoto(TextureManager textureManager, GL11 gl) {
		Item item = new Item();
		item.mIndex = mCurrentIndex;
		// X enters from 1.1 widths left of centre, Y falls from half the height above centre to
		// two thirds below, Z comes from -0.5 to -0.1 and the angle turns from 45 to -45 degrees.
		item.mFloatAnimX.animateValue(-mWidth * 1.1f, mWidth / 4, mShowTime / 2);
		item.mFloatAnimY.animateValue(mHeight / 2, -mHeight / 1.5f, mShowTime);
		item.mFloatAnimZ.animateValue(-0.5f, -0.1f, mShowTime);
		item.mFloatAngle.animateValue(45, -45, mShowTime);
		Texture texture = mTexCache.get(mMediaItemList.get(mCurrentIndex)
				.getPath().toString());
		float originPhotoWidth  = mMediaItemList.get(mCurrentIndex).getWidth();
		float originPhotoHeight  = mMediaItemList.get(mCurrentIndex).getHeight();
		if (texture != null && texture.isUploaded()) {
			item.mFileID = mMediaItemList.get(mCurrentIndex).getPath()
					.toString();
			float width;
			float height;
			width = mPhotoWidth;
			height = mPhotoHeight;
			if (mMediaItemList.get(mCurrentIndex) != null) {
				MediaItem mediaItem = mMediaItemList.get(mCurrentIndex);
				// Rotation-aware size, so a photo rotated 90 or 270 degrees is fitted with its
				// sides swapped.
				width = getRotationWidth(mediaItem);
				height = getRotationHeight(mediaItem);
			}
			if (width == 0 || height == 0) {
				width = mPhotoWidth;
				height = mPhotoHeight;
			}

			// Fits the longer side to the box: 3000 x 2000 in a 400 x 300 box gives 400 x 266.7,
			// and 2000 x 3000 gives 200 x 300.
			if (width > height) {
				item.mWidth = mPhotoWidth;
				item.mHeight = item.mWidth * height / width;
			} else {
				item.mHeight = mPhotoHeight;
				item.mWidth = item.mHeight * width / height;
			}
			// A photo smaller than the fitted card in both directions keeps its own size, e.g. 200
			// x 100 stays 200 x 100 rather than 400 x 200.
			if (originPhotoWidth != 0 && originPhotoHeight != 0) {
				if (item.mWidth > width
						&& item.mHeight > height) {
					item.mWidth = width;
					item.mHeight = height;
				}
			}

			// Moves to the next photo, wrapping to 0, and starts its decode so it can be ready at
			// the next spawn.
			mCurrentIndex++;
			if (mCurrentIndex >= mMediaItemList.size())
				mCurrentIndex = 0;
			prefetchTexture(mCurrentIndex, mMediaItemList, textureManager);
		} else {
			mCount++;
			if (mListItem.size() != 0) {
				// The search starts at a random card and wraps, so the borrowed image varies
				// between spawns.
				int startIndex = mRandom.nextInt(mListItem.size());
				for (int i = 0; i < mListItem.size(); i++) {
					Item tmpItem = mListItem
							.get((i + startIndex) % mListItem.size());
					if (mTexCache.get(tmpItem.mFileID) != null
							&& mTexCache.get(tmpItem.mFileID).isUploaded()) {
						item.mFileID = tmpItem.mFileID;
						// Here the size comes from the borrowed texture, not from the current
						// photo.
						float width = mTexCache.get(tmpItem.mFileID).getWidth();
						float height = mTexCache.get(tmpItem.mFileID)
								.getHeight();

						if (width == 0 || height == 0) {
							width = mPhotoWidth;
							height = mPhotoHeight;
						}

						if (width > height) {
							item.mWidth = mPhotoWidth;
							item.mHeight = item.mWidth * height / width;

						} else {
							item.mHeight = mPhotoHeight;
							item.mWidth = item.mHeight * width / height;
						}
						if (originPhotoWidth != 0 && originPhotoHeight != 0) {
							if (item.mWidth > width
									&& item.mHeight > height) {
								item.mWidth = width;
								item.mHeight = height;
							}
						}
						break;
					}
				}
			}
			if (item.mFileID == null) {
				float width;
				float height;
				width = mPhotoWidth;
				height = mPhotoHeight;
				if (mMediaItemList.get(mCurrentIndex) != null) {
					MediaItem mediaItem = mMediaItemList.get(mCurrentIndex);
					width = getRotationWidth(mediaItem);
					height = getRotationHeight(mediaItem);
				}
				if (width == 0 || height == 0) {
					width = mPhotoWidth;
					height = mPhotoHeight;
				}
				item.mFileID = mMediaItemList.get(mCurrentIndex).getPath()
						.toString();
				if (width > height) {
					item.mWidth = mPhotoWidth;
					item.mHeight = item.mWidth * height / width;
				} else {
					item.mHeight = mPhotoHeight;
					item.mWidth = item.mHeight * width / height;
				}
				
				if (originPhotoWidth != 0 && originPhotoHeight != 0) {
					if (item.mWidth > width
							&& item.mHeight > height) {
						item.mWidth = width;
						item.mHeight = height;
					}
				}
				// Decode size fits the longer side to the box; a side under 1 px becomes 1 and the
				// other takes the ratio, e.g. 10000 x 10 in a 400 px box gives 1000 x 1 instead of
				// 400 x 0.4.
				if(originPhotoWidth == 0 || originPhotoHeight == 0){
					// Unknown size: decode to fit the photo box.
					width = mPhotoWidth;
					height = mPhotoHeight;
				}else if(originPhotoWidth > originPhotoHeight){
					width = mPhotoWidth;
					height = width * originPhotoHeight / originPhotoWidth;
					if(height < 1){
						height = 1;
						width = originPhotoWidth / originPhotoHeight;
					}
				}else{
					height = mPhotoHeight;
					width = height * originPhotoWidth / originPhotoHeight;
					if(width < 1){
						width = 1;
						height = originPhotoHeight / originPhotoWidth;
					}
				}
				
				texture = new MediaItemTexture(
						mMediaItemList.get(mCurrentIndex), (int) width,
						(int) height);
				// The upload starts now, and the new texture replaces any cached entry for this
				// path.
				textureManager.uploadTexture(texture);
				mTexCache.remove(mMediaItemList.get(mCurrentIndex).getPath()
						.toString());
				mTexCache.put(mMediaItemList.get(mCurrentIndex).getPath()
						.toString(), texture);
				mCurrentIndex++;
				if (mCurrentIndex >= mMediaItemList.size())
					mCurrentIndex = 0;
				prefetchTexture(mCurrentIndex, mMediaItemList, textureManager);
				// Returns before the card is added, so this call only starts the upload and moves
				// the index on.
				return;
			} else if (texture != null && texture.isError() || mCount > 5) {
				mTexCache.remove(mMediaItemList.get(
						mCurrentIndex).getPath().toString());
				mCurrentIndex++;
				if (mCurrentIndex >= mMediaItemList.size())
					mCurrentIndex = 0;
				prefetchTexture(mCurrentIndex, mMediaItemList, textureManager);
			}
		}
		// Reached from the uploaded path and the borrowing path.
		mListItem.add(item);
	}

	/**
	 * Resets the miss count and, if the photo at prefetch has no cached texture, creates one at a
	 * box-fitted decode size, primes it and caches it under its path; unlike getNextPhoto, the
	 * size here ignores rotation.
	 */
	private void prefetchTexture(int prefetch,
			ArrayList<MediaItem> mediaItemList, TextureManager textureManager) {
		mCount = 0;
		Texture texture = mTexCache.get(mediaItemList.get(prefetch).getPath()
				.toString());
		if (null == texture) {
			float width;
			float height;
			width = mPhotoWidth;
			height = mPhotoHeight;
			if (mediaItemList.get(prefetch) != null) {
				MediaItem mediaItem = mMediaItemList.get(prefetch);
				width = mediaItem.getWidth();
				height = mediaItem.getHeight();
				if (width == 0 || height == 0) {
					width = mPhotoWidth;
					height = mPhotoHeight;
				}
			}
			float decodeWidth;
			float decodeHeight;
			if (width > height) {
				decodeWidth = mPhotoWidth;
				decodeHeight = height * decodeWidth / width;
				if(decodeHeight < 1){
					decodeHeight = 1;
					decodeWidth = width / height;
				}
			} else {
				decodeHeight = mPhotoHeight;
				decodeWidth = decodeHeight * width / height;
				if(decodeWidth < 1){
					decodeWidth = 1;
					decodeHeight = height / width;
				}
			}
			Texture tex = new MediaItemTexture(
					mediaItemList.get(prefetch), (int) decodeWidth, (int) decodeHeight);
			textureManager.prime(tex, true);
			mTexCache.put(mediaItemList.get(prefetch).getPath()
					.toString(), tex);
		}
	}

	/**
	 * Writes a quad centred on the origin in the z = 0 plane, ordered bottom-left, bottom-right,
	 * top-right, top-left; pointy is half the card height in world units and pointx keeps the
	 * card's ratio, e.g. a 300 px high card in a 1200 px view gives pointy = fovy * 0.3 * 0.25.
	 */
	private void makeVertices(Item item) {
		float pointy = (fovy * DEPTH * item.mHeight) / mHeight;
		float pointx = item.mWidth * pointy / item.mHeight;

		mRasters[0] = -pointx;
		mRasters[1] = -pointy;
		mRasters[2] = 0;

		mRasters[3] = pointx;
		mRasters[4] = -pointy;
		mRasters[5] = 0;

		mRasters[6] = pointx;
		mRasters[7] = pointy;
		mRasters[8] = 0;

		mRasters[9] = -pointx;
		mRasters[10] = pointy;
		mRasters[11] = 0;

		((Buffer) mVertexBuffer).clear();
		mVertexBuffer.put(mRasters);
		((Buffer) mVertexBuffer).position(0);
	}
	
	/**
	 * Uses the height for 90 and 270 degrees; any other rotation value is treated as unrotated.
	 */
	private float getRotationWidth(MediaItem mediaItem){
		float width = 0;
		if(mediaItem.getRotation() == 0 || mediaItem.getRotation() == 180){
			width = mediaItem.getWidth();
		}else if (mediaItem.getRotation() == 90 || mediaItem.getRotation() == 270){
			width = mediaItem.getHeight();
		}else{
			width = mediaItem.getWidth();
		}
		return width;
	}
	
	/**
	 * Mirror of getRotationWidth, using the width for 90 and 270 degrees.
	 */
	private float getRotationHeight(MediaItem mediaItem){
		float height = 0;
		if(mediaItem.getRotation() == 0 || mediaItem.getRotation() == 180){
			height = mediaItem.getHeight();
		}else if (mediaItem.getRotation() == 90 || mediaItem.getRotation() == 270){
			height = mediaItem.getWidth();
		}else{
			height = mediaItem.getHeight();
		}
		return height;
	}
}
