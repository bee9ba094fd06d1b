/*
 * Plays a slideshow in which each picture drifts along z and then cross-fades into the next one,
 * looping over the list. setData picks the list and starting index, and onRender repeats three
 * phases, calling invalidate to request the next frame. The phases are: the FadeInAnimation
 * translation; a FloatAnim cross-fade against the next picture; and advancing the index. Full
 * textures are primed ahead through prefetchTexture. drawPicture falls back to thumbnails, tracked
 * per path in mOnlyThumbList, and textureScaleOn fits each picture to the view.
 */
package com.gartalin.photo;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.Animation;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.photo.texture.MediaItemTexture;
import com.gartalin.photo.texture.ThumbTexture;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

public class GLFadeInView extends GLView {
    private ArrayList<MediaItem> mMediaItemList; // the items being played
    private int mCurrentIndex;
    private static final float GLFadeInView_Z = -0.3f;
    
    private LruCache<String, Texture> mTextureCache;
    private LruCache<String, Texture> mThumbCache;
    /**
     * Per-path flag telling drawPicture to use the thumbnail. Once set true, it stays so until the
     * entry drops out of this 10-entry LRU, because the other writers only add false for absent
     * keys.
     */
    private LruCache<String, Boolean> mOnlyThumbList;
    
    private VertexDrawer mVertexDrawer = null;
    private FadeInAnimation mFadeInAnimation;
    private boolean mIsFitWindows = false;
    private float mTextureScaleX;
    private float mTextureScaleY;
    private float mTextureScaleZ;
  // fade animation
    private final FloatAnim mIndexFloatAnim;
    private boolean mResetIndexFloatAnim = true;
    
    private static int mAnimationTime;
    private static int mIndexAnimationTime;
    private static final int DEFAULT_ANIMATION_TIME = 2000;
    private static final int DEFAULT_INDEX_ANIMATION_TIME = 1000;
    
    public GLFadeInView(GLContext context, WorkContext workContext) {
    	super(context, 7);
	    mTextureCache = workContext.mTextureCache;
        mThumbCache = workContext.mThumbTextureCache;
		
		mVertexDrawer = new VertexDrawer(GLFadeInView_Z, null);
		mFadeInAnimation = new FadeInAnimation();
		mFadeInAnimation.reset();
		mIndexFloatAnim = new FloatAnim();
		
		// A longer slideshow timeout gives shorter animations: a timeout of 10000 yields 3000 ms
		// here and 1500 ms below, and 20000 yields 2000 and 1000. The fields are static, so
		// FadeInAnimation.reset uses whatever the latest constructor stored.
		mAnimationTime = (int)(DEFAULT_ANIMATION_TIME*2
	    		-(Photo3DSetting.mSlideshowTimeout/20000f*DEFAULT_ANIMATION_TIME));
		mIndexAnimationTime = (int)(DEFAULT_INDEX_ANIMATION_TIME*2
	    		-(DEFAULT_INDEX_ANIMATION_TIME*(Photo3DSetting.mSlideshowTimeout/20000f)));
		mOnlyThumbList = new LruCache<String, Boolean>(10);
    }

    public void setData(ArrayList<MediaItem> mediaItems, int currentIndex) {
        mMediaItemList = mediaItems;
        mCurrentIndex = currentIndex;

        // With a null or empty list, nothing is prefetched and onRender draws nothing.
        if(mMediaItemList != null && mMediaItemList.size() > 0){
        	if (mCurrentIndex < 0 || mCurrentIndex >= mMediaItemList.size()) {
            	mCurrentIndex = 0;
        	}
        	prefetchTexture(mCurrentIndex, glContext().getTextureManager());
        	mFadeInAnimation.reset();
        }
    }
    
    public int getCurrentIndex() {
    	return mCurrentIndex;
    }
    
    @Override
    protected void onLayout(boolean changeSize) {

    	int width = glContext().glCanvas().getSurfaceWidth();
		int height = glContext().glCanvas().getSurfaceHeight();
		mVertexDrawer.setDrawSize(width, height);
		mFadeInAnimation.reset();
    }
    
    @Override
    protected void onRender(GLCanvas glCanvas, int left, int top) {
    	if(mMediaItemList != null && mMediaItemList.size()> 0){
        	GL11 gl = glCanvas.getGL();
        	// The next picture is primed every frame so its texture is ready when the cross-fade
        	// starts.
        	prefetchTexture((mCurrentIndex+1)%mMediaItemList.size(), glCanvas.getTextureManager());
			if (mFadeInAnimation.isValid()) {
				gl.glPushMatrix();
	            mFadeInAnimation.updateApply(glCanvas, System.currentTimeMillis());
	            drawPicture(glCanvas, mCurrentIndex);
	            gl.glPopMatrix();
	            
			}else{
				// The flag makes the cross-fade start only once per picture. It is raised again
				// only after the index advances.
				if(mResetIndexFloatAnim){
					System.gc();
					mIndexFloatAnim.animateValue(0.0f, 1.0f, mIndexAnimationTime);
					mResetIndexFloatAnim = false;
				}
				
				// The next picture is drawn at alpha, and the current one over it at 1 − alpha
				// with the drift translation applied again. Alpha is then restored to 1 so later
				// drawing is opaque.
				if(mIndexFloatAnim.isAnimating()){
					float alpha = mIndexFloatAnim.getCurValue();
                    glCanvas.setAlpha(alpha);
                    drawPicture(glCanvas, (mCurrentIndex+1)%mMediaItemList.size());
                    
                    gl.glPushMatrix();
                    
        			mFadeInAnimation.updateApply(glCanvas, System.currentTimeMillis());
        			glCanvas.setAlpha(1.0f-alpha);
        			drawPicture(glCanvas, mCurrentIndex);
                    gl.glPopMatrix();
                    glCanvas.setAlpha(1.0f);
				}else{
					// Ends the cross-fade by restarting the drift and moving on with wrap-around,
					// e.g. index 2 of 3 becomes 0.
					mFadeInAnimation.reset();
					mCurrentIndex = (mCurrentIndex+1)%mMediaItemList.size();
					mResetIndexFloatAnim = true;
					drawPicture(glCanvas, mCurrentIndex%mMediaItemList.size());
					MediaItem item = mMediaItemList.get(mCurrentIndex);
					String key = item.getPath().toString();
					Boolean onlyThumb = mOnlyThumbList.get(key);
					if(onlyThumb == null){
						onlyThumb = new Boolean(false);
						mOnlyThumbList.put(key, onlyThumb);
					}
				}
			}
			invalidate();
    	}
    }
    /**
     * Loads the picture at index ahead of its turn.
     */
    private void prefetchTexture(int index, TextureManager textureManager) {
    	MediaItem mediaItem = mMediaItemList.get(index);
    	String key = mediaItem.getPath().toString();
    	if(index >= 0 && index < mMediaItemList.size()){
			// Only a cache miss creates and primes a new MediaItemTexture. An existing thumbnail
			// flag is left as it is.
			Texture texture = mTextureCache.get(key);
			if(texture == null){
				texture = new MediaItemTexture(mediaItem);
				textureManager.prime(texture, true);
				mTextureCache.put(mediaItem.getPath().toString(), texture);
			}
			Boolean onlyThumb = mOnlyThumbList.get(key);
			if(onlyThumb == null){
				onlyThumb = new Boolean(false);
				mOnlyThumbList.put(key, onlyThumb);
			}
    	}
    }
	
	private void drawPicture(GLCanvas glCanvas, int index){
		TextureManager textureManager = glCanvas.getTextureManager();
		MediaItem mediaItem = mMediaItemList.get(index);
		String key = mediaItem.getPath().toString();
		
		
		Texture drawTexture = mTextureCache.get(key);
		Boolean onlyThumb = mOnlyThumbList.get(key);
		if(drawTexture == null || onlyThumb == null){
			prefetchTexture(index, textureManager);
		}
		
        // The picture falls back to its thumbnail when the full texture won't bind or is already
        // flagged. It then stays flagged, and the thumbnail is built and uploaded on a thumb-cache
        // miss.
        if (!textureManager.bind(drawTexture) || onlyThumb) {
            mOnlyThumbList.put(key, new Boolean(true));
            drawTexture = mThumbCache.get(key);
            if (drawTexture == null) {
            	drawTexture = new ThumbTexture(mediaItem);
                textureManager.uploadTexture(drawTexture);
                mThumbCache.put(key, drawTexture);
            }

            if (textureManager.bind(drawTexture)) {
            	textureScaleOn(drawTexture, index);
                mVertexDrawer.setTexture(drawTexture);
                mVertexDrawer.scale(mTextureScaleX, mTextureScaleY, mTextureScaleZ);
                mVertexDrawer.draw(glCanvas, 0, 0, 0);
                // The scale is reset to 1 after each draw, so it doesn't carry over to other
                // pictures sharing mVertexDrawer.
                mVertexDrawer.scale(1.0f, 1.0f, 1.0f);
            }
        } else {
        	textureScaleOn(drawTexture, index);
            mVertexDrawer.setTexture(drawTexture);
            mVertexDrawer.scale(mTextureScaleX, mTextureScaleY, mTextureScaleZ);
            mVertexDrawer.draw(glCanvas, 0, 0, 0);
            mVertexDrawer.scale(1.0f, 1.0f, 1.0f);
        }
	}
	
	private void textureScaleOn(Texture drawTexture, int index) {

		mTextureScaleX = 1.0f;
		mTextureScaleY = 1.0f;
		mTextureScaleZ = 1.0f;
		// whether the picture needs scaling
		float TextureWidth = drawTexture.mWidth;
		float TextureHeight = drawTexture.mHeight;
		
		float mWidth = getWidth();
		float mHeight = getHeight();
		// The scales fit the picture inside the view, keeping its aspect ratio, as fractions of
		// the view's width and height. Example: view 800×480, texture 400×400; since 1.667 ≥ 1,
		// scaleX = 480/800 = 0.6 and scaleY = 1. With zero sizes or mIsFitWindows set, both stay
		// 1.
		if (mWidth != 0.0f && mHeight != 0.0f && drawTexture != null
				&& drawTexture.mHeight != 0 && drawTexture.mWidth != 0
				&& mIsFitWindows != true) {
			if (mWidth / mHeight >= TextureWidth / TextureHeight) {
				mTextureScaleX = ((mHeight * TextureWidth) / TextureHeight)
						/ mWidth;
				mTextureScaleY = 1.0f;
			} else {
				mTextureScaleX = 1.0f;
				mTextureScaleY = ((mWidth * TextureHeight) / TextureWidth)
						/ mHeight;
			}
			// A picture smaller than the view is shrunk further so it isn't enlarged. In the
			// example 0.5 < 0.833, so both scales are multiplied by 400/480, giving 0.5 and 0.833,
			// the picture's own size.
			if (TextureWidth < mWidth && TextureHeight < mHeight) {
				if (TextureWidth / mWidth > TextureHeight / mHeight) {
					mTextureScaleX = mTextureScaleX * (TextureWidth / mWidth);
					mTextureScaleY = mTextureScaleY * (TextureWidth / mWidth);
				} else {
					mTextureScaleX = mTextureScaleX * (TextureHeight / mHeight);
					mTextureScaleY = mTextureScaleY * (TextureHeight / mHeight);
				}
			}
		}

	}
    
    static class FadeInAnimation implements Animation{
        // fade-in animation
        private FloatAnim mFloatAnim = new FloatAnim();

        public void reset() {
            // The drift runs z from 0 to 0.05 over mAnimationTime. isValid reports false once it
            // ends, which is what switches onRender into its cross-fade.
            mFloatAnim.animateValue(0.0f, 0.05f, mAnimationTime);
        }

        @Override
        public void updateApply(GLCanvas glCanvas, long currentTimeMillis) {
            // the caller pushes the matrix (glPushMatrix)
            float z = mFloatAnim.getCurValue();
            GL11 gl = glCanvas.getGL();
            gl.glTranslatef(0.0f, 0.0f, z);
        }

        @Override
        public boolean isValid() {
            return mFloatAnim.isAnimating();
        }
    }



}
