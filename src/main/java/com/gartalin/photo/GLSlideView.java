/*
 * Runs a photo slideshow inside a GL view. Each render either draws the current picture with no
 * effect or advances the active SlideEffect. After an effect ends, it waits mStayTime, then starts
 * the next effect at the following index, wrapping to 0. Textures come from caches shared through
 * WorkContext plus a local view-sized cache, and list rebuilding synchronizes on mTextureCache.
 * Effects must be added and a non-empty list given to setData before rendering, since onRender
 * reads an effect at mRandomIndex.
 */
package com.gartalin.photo;

import android.util.Log;
import android.view.MotionEvent;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.photo.texture.MediaItemTexture;
import com.gartalin.photo.texture.SlideShowTexture;
import com.gartalin.photo.texture.ThumbTexture;
import com.gartalin.photo.tool.Photo3DSetting;
import com.gartalin.util.LruCache;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL11;

@SuppressWarnings({ "rawtypes", "unchecked","unused" ,"deprecation"})
public class GLSlideView extends GLView{
	private static final String TAG = "GLSlideView";

	
	SlideEffect mShowEffect = null;
	private ArrayList<MediaItem> mMediaItemList;

	
	private int mCurrentIndex = 0;
	private int mStartIndex = 0;
	// Index into mIShowEffectList of the effect chosen for the next transition; 0 until the first
	// pick.
	private int mRandomIndex = 0;
	Random random = new Random(System.currentTimeMillis());
	// True from an advance until the frame after its effect ends, when mTime is stamped once.
	private boolean mIsAnimation = false;
	private boolean mIsNeedGc = true;
	
	private float mWidth;
	private float mHeight;
	
	private boolean mEffectRunning;
	ArrayList<SlideEffect> mIShowEffectList = new ArrayList<SlideEffect>();
	ArrayList<Texture> mCurrentShowTextures = new ArrayList<Texture>();	
	// View-sized SlideShowTexture objects used when isFitWindows is false; at most four entries,
	// emptied on every layout because they depend on the view size.
	private LruCache<String, Texture> mSlideShowTextures = new LruCache<String, Texture>(4);
	
	private LruCache<String, Texture> mTextureCache;
    private LruCache<String, Texture> mThumbTextureCache;
	// Set once the next transition's textures are requested, so the request happens only once per
	// pause.
	private boolean mIsTexturePre = false;
	// End of the last effect, or start of the first picture; measures the stay and the one-second
	// first-picture delay.
	private long mTime = 0;
	private long mStayTime ;

	private boolean isFitWindows = true;
	private boolean mFirstTimeShow = true;
	
	public GLSlideView(GLContext glContext,WorkContext workContext)
	{
		super(glContext,7);
		
		mTextureCache = workContext.mTextureCache;
        mThumbTextureCache = workContext.mThumbTextureCache;
        // Maps the slideshow timeout setting (in seconds) linearly to the stay time in milliseconds
        mStayTime = (long)( Photo3DSetting.mSlideshowTimeout/1000 * (-6.0f/19.0f) + 8.0f + (6.0f/19.0f))*1000;
	}
	
	public void addShowEffect(SlideEffect effect){
		mIShowEffectList.add(effect);
	}

	// An out-of-range index falls back to 0; a null or empty list leaves the play flags as they
	// were.
	public void setData(int index,ArrayList<MediaItem> mediaList){
		mCurrentIndex = index;
		mStartIndex = index;
		mMediaItemList = mediaList;
		if(mMediaItemList != null && mMediaItemList.size() > 0){
			if(mCurrentIndex < 0 || mCurrentIndex >= mMediaItemList.size()){
				mCurrentIndex = 0;
				mStartIndex = 0;
				
			}
			mCurrentShowTextures.clear();
			
			mIsAnimation = true;
			mFirstTimeShow = true;
			mIsTexturePre = false;
		}
	}
	
	public int getCurrentIndex(){
		return mCurrentIndex;
	}
	
	@Override
	protected void onRender(GLCanvas canvas, int left, int top) {

	    TextureManager textureManager = canvas.getTextureManager();
		if(mMediaItemList != null && mMediaItemList.size() > 0){
			// First render only: load the chosen effect's textures from the item before the
			// current one. Example: 5 items, index 0, an effect drawing 2 textures gives items 4
			// and 0.
			if(mShowEffect == null ){
				mShowEffect = mIShowEffectList.get(mRandomIndex);
		        
				synchronized(mTextureCache){
					mCurrentShowTextures.clear();
					Log.i("GLSlideView", "start preStartTexture");
					preStartTexture(textureManager,canvas.getGL(),mCurrentIndex - 1, mShowEffect.getDrawTextureNum());
					Log.i("GLSlideView", "end preStartTexture");

				}
			    
			    setEffect(mShowEffect);

				
			}

			// Textures were cleared before any transition ran, so they are rebuilt and checked
			// with isSync true, which handles every pending texture in one pass.
			if(mCurrentShowTextures.size() == 0 && mStartIndex == mCurrentIndex){

				preStartTexture(textureManager,canvas.getGL(),mCurrentIndex - 1, mShowEffect.getDrawTextureNum());

				checkTextureList(textureManager,canvas.getGL(),true);
			    
			    setEffect(mShowEffect);
			}
			if(mFirstTimeShow){
				drawFirstPicture(canvas,textureManager);
				mEffectRunning = false;
			}
			else{
				mEffectRunning = mShowEffect.show(canvas);
			}

			if(mCurrentIndex >= mMediaItemList.size()){
	    		mCurrentIndex = 0;
	    	}

			if(!mEffectRunning && mIsAnimation){
				mIsAnimation = false;
				mTime = System.currentTimeMillis();
				
				
			}

			// During the pause, pick the next effect and load its textures from the current item,
			// which becomes the previous item after the advance. Example: index 2 and 2 textures
			// loads items 2 and 3, then the advance moves to 3.
			if(!mEffectRunning){
				if(!mIsTexturePre){
				
					// The remainder can be negative; Math.abs keeps the pick in 0 to size - 1,
					// e.g. -7 % 3 is -1, giving 1.
					mRandomIndex = Math.abs(random.nextInt() % mIShowEffectList.size());
					synchronized(mTextureCache){
				    	mCurrentShowTextures.clear();
				    	preTexture(textureManager,mCurrentIndex,mIShowEffectList.get(mRandomIndex).getDrawTextureNum(), true);
						Log.i("GLSlideView", " prepare Texture mCurrentIndex : " + mCurrentIndex);
				    }
					mIsTexturePre = true;
				}
			}
			else{
				mIsTexturePre = false;
			}

			// Until every texture is uploaded this frame returns before the timing check,
			// extending the pause.
			if(!mEffectRunning && !checkTextureList(textureManager,canvas.getGL(),false)){
								
				return;
			}

			if(!mEffectRunning && mIsNeedGc){
				Log.i("GLSlideView", "GC----------------------------------------------");	
				System.gc();
				mIsNeedGc = false;
			}

			
			// Advances after the stay time during a pause, or one second after the first picture
			// appeared.
			if((!mEffectRunning && (System.currentTimeMillis() - mTime > mStayTime)) 
					|| (mFirstTimeShow && (System.currentTimeMillis() - mTime > 1000))){
				// setEffect ignores the call unless the prepared list holds exactly as many
				// textures as this effect draws.
				setEffect(mIShowEffectList.get(mRandomIndex));
				
				mCurrentIndex ++;
				if(mCurrentIndex >= mMediaItemList.size()){
		    		mCurrentIndex = 0;
		    	}
				mIsAnimation = true;
				if(mFirstTimeShow){
					mFirstTimeShow = false;
				}
				mIsNeedGc = true;

				Log.i("GLSlideView", " next effect mCurrentIndex : " + mCurrentIndex);
			}
		}

	}

	// Returns true only for an empty list or when every prepared texture is uploaded; with isSync
	// false it returns false at the first pending one. An errored texture is swapped for the
	// item's thumbnail, made and uploaded if not cached. If that thumbnail is not uploaded yet,
	// the item is skipped by advancing mCurrentIndex and clearing mIsTexturePre, so the next pause
	// reloads from the new index.
	private boolean checkTextureList(TextureManager textureManager,GL11 gl,boolean isSync){
		boolean isAllTexturesLoaded = false;
		int fileSize = mMediaItemList.size();
		if(fileSize <= 0){
	   		isAllTexturesLoaded = true;
		}
		else{
			for(int i = 0; i < mCurrentShowTextures.size(); i++)
			{
				Texture texture = mCurrentShowTextures.get(i);
				if(texture!=null && !texture.isUploaded()){					
	    			if(texture.isError()){
	    				
	    				// Position i maps to the item i places after mCurrentIndex, wrapping; e.g.
	    				// 4 items, index 3, i 1 gives item 0.
	    				int fileId = (i + mCurrentIndex) >= 0? ((i + mCurrentIndex)%fileSize):(((fileSize - 1 > 0) ? fileSize - 1 :0 )%fileSize);
	    				
	    				if(fileId>=0 && fileId < fileSize)
	    				{
	    					texture = mThumbTextureCache.get(mMediaItemList.get(fileId).getPath().toString());
	    				}
	    				if(texture == null){
                            texture = new ThumbTexture(mMediaItemList.get(fileId));
                            mThumbTextureCache.put(mMediaItemList.get(fileId).getPath().toString(), texture);
                            textureManager.uploadTexture(texture);

	    				}
	    				if(!texture.isUploaded()){
		    				Log.i("GLSlideView", "StgFileTexture is error : " + fileId);

	    					mCurrentIndex ++;
							if(mCurrentIndex >= mMediaItemList.size()){
					    		mCurrentIndex = 0;
					    	}
							mIsTexturePre = false;
							return isAllTexturesLoaded;
	    				}
	    				else{
	    					Log.i("GLSlideView", " load thumb ");
	        				mCurrentShowTextures.set(i, texture);
	    				}
	    			}
	    			else{
	    				if(texture.isUninited()){
	    					
	    					textureManager.prime(texture, true);
	    				}
	    				else{
							Log.i("GLSlideView", "uploadTexture :  " + (mCurrentIndex + i));
	    				}
	    			}

					if(!isSync)
					{
						return isAllTexturesLoaded;
					}
	    		}
	    	}
	    	isAllTexturesLoaded = true;
		}
    	return isAllTexturesLoaded;
    }

	// Fills the opening list with textureNum items from startTextureFileId, wrapping; -1 means the
	// last item. A cached full texture is preferred, otherwise the item's thumbnail, created,
	// cached and uploaded if absent.
	private void preStartTexture( TextureManager textureManager,GL11 gl,int startTextureFileId, int textureNum){
	    	int fileSize = mMediaItemList.size();
	    	
	    	if(fileSize > 0)
	    	{
	    		startTextureFileId = startTextureFileId >= 0? startTextureFileId:((fileSize - 1 > 0) ? fileSize - 1 :0);
	    		for (int i = startTextureFileId; i < textureNum + startTextureFileId; i ++) {
	    			
                    Texture texture = getTextureCache(i%fileSize);
                    if(texture == null)
                    {
                    	texture = mThumbTextureCache.get(mMediaItemList.get(i%fileSize).getPath().toString());
                    	if(texture == null){
            	            texture = new ThumbTexture(mMediaItemList.get(i%fileSize));
            	            mThumbTextureCache.put(mMediaItemList.get(i%fileSize).getPath().toString(), texture);
                            textureManager.uploadTexture(texture);

                    	}
                    }
                    else
                    {
                    	textureManager.uploadTexture(texture); 
                    }
        			mCurrentShowTextures.add(texture);
	    		}
	    		
	    	}
    }

    // Items missing from the mode's cache get a new texture, stored in mSlideShowTextures or the
    // shared mTextureCache and primed; cached items are not primed again. Items are appended to
    // mCurrentShowTextures only when isInList is true.
    private void preTexture(TextureManager textureManager, int startTextureFileId, int textureNum, boolean isInList){
    	int fileSize = mMediaItemList.size();
    	
    	if(fileSize > 0)
    	{
    		startTextureFileId = startTextureFileId >= 0 ? startTextureFileId:((fileSize - 1 > 0) ? fileSize - 1 :0);
    		MediaItem item ;
    		for (int i = startTextureFileId; i < textureNum + startTextureFileId; i ++) {
    		    
    			Texture texture = getTextureCache(i%fileSize);
	            if(texture == null)
    		    {
    		        if (!isFitWindows) {
    		            item = mMediaItemList.get(i%fileSize);
                        texture = new SlideShowTexture(item, getWidth(), getHeight(), item.getRotation());
                        mSlideShowTextures.put(mMediaItemList.get(i%fileSize).getPath().toString(), texture);
                    } else {
                        texture = new MediaItemTexture(mMediaItemList.get(i%fileSize));
                        mTextureCache.put(mMediaItemList.get(i%fileSize).getPath().toString(), texture);
                    }
    			    textureManager.prime(texture, true);
    			} 

    			if(isInList){
    				mCurrentShowTextures.add(texture);
    			}
    		}
    	}
    }
    
    // Copies the list so later clears of mCurrentShowTextures leave the effect's textures intact;
    // a count mismatch keeps the old effect.
    public void setEffect(SlideEffect si) {
    	if(mCurrentShowTextures.size() == si.getDrawTextureNum()){
    		mShowEffect = si;	    	
	        ArrayList<Texture> textures = new ArrayList<Texture>();
	        for(int i=0;i<mCurrentShowTextures.size();i++)
	        {
	        	textures.add(mCurrentShowTextures.get(i));
	        }
	        mShowEffect.setTexture(textures);
	        si.startAnimation();
	        Log.i("GLSlideView", " setEffect,startAnimation mRandomIndex : " + mRandomIndex);
    	}
    }

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setBack();
            break;
		}
		return false;
	}
	
	public boolean setBack() {
		return true;
	}

	// Passes the new size to every effect, drops size-dependent textures and returns to the
	// first-picture state so onRender reloads everything.
	protected void onLayout(boolean changeSize) {
		mWidth = getWidth();
		mHeight = getHeight();

		for(int i = 0; i< mIShowEffectList.size(); i++){
			mIShowEffectList.get(i).onWinSizeChanged(mWidth, mHeight);
		}
		mSlideShowTextures.clear();
		mCurrentShowTextures.clear();
		mIsAnimation = true;
		mFirstTimeShow = true;
		mIsTexturePre = false;
	}

	public void setIsFitWindows(boolean fitWindows) {
	    isFitWindows  = fitWindows;
	}

	// Looks up the item by path in the cache for the current mode; null when absent.
	private Texture getTextureCache(int fileId){

		Texture texture;
		if (!isFitWindows) {
			texture = mSlideShowTextures.get(mMediaItemList.get(fileId).getPath().toString());

        } else {
        	texture = mTextureCache.get(mMediaItemList.get(fileId).getPath().toString());

            
        }
		return texture;
	}
	
	// Always reads mTextureCache, whatever isFitWindows is. In fit mode, or when the size is
	// unknown, the picture is stretched to the view. Otherwise it is centred and aspect-fitted,
	// and a picture smaller than the view in both directions ends at ratio 1, its own size.
	// Example: view 800x480, picture 400x300 gives ratio 480/300 = 1.6, then times 300/480 gives
	// 1.0, drawn 400x300 at (200, 90).
	private void drawFirstPicture(GLCanvas canvas, TextureManager textureManager){

	    Texture texture = mTextureCache.get(mMediaItemList.get(mCurrentIndex).getPath().toString());
        if (texture == null) {
            texture = new MediaItemTexture(mMediaItemList.get(mCurrentIndex));
            mTextureCache.put(mMediaItemList.get(mCurrentIndex).getPath().toString(), texture);
        }
        
        textureManager.uploadTexture(texture);
		if (isFitWindows || texture.mWidth == 0 || texture.mHeight == 0) {
			canvas.draw2D(texture, 0, 0, mWidth, mHeight);
		} else {
			float ratio = 1.0f;
			
			if (mWidth / mHeight > texture.mWidth / texture.mHeight) {
				ratio = mHeight / texture.mHeight;
			} else {
				ratio = mWidth / texture.mWidth;
			}
			
			if (texture.mWidth < mWidth && texture.mHeight < mHeight) {
				if (texture.mWidth / mWidth > texture.mHeight / mHeight) {
					ratio = ratio * (texture.mWidth / mWidth);
				} else {
					ratio = ratio * (texture.mHeight / mHeight);
				}
			}
			
			canvas.draw2D(texture, mWidth / 2 - ratio * texture.mWidth / 2, 
					mHeight / 2 - ratio * texture.mHeight / 2, 
					ratio * texture.mWidth, 
					ratio * texture.mHeight);
		}
	}
}
