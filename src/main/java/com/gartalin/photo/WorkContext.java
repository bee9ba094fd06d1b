/*
 * Holds the objects the photo screens share: activity, GL context, scene manager, work thread,
 * data and sync managers, spinner and action bar. Callers fill in and read these public fields
 * directly. It also holds keyed LRU caches for thumbnails, media item lists, clusters and
 * textures. The settings dialog clears the list and cluster caches when the photo size filter
 * changes, so cached lists do not outlive that setting. A static helper swaps the data layer's
 * placeholder titles for localized strings.
 */
package com.gartalin.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.opengl.Animation;
import com.gartalin.opengl.BackgroundView;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.Texture;
import com.gartalin.scene.SceneManager;
import com.gartalin.util.LruCache;
import com.gartalin.util.WorkThread;

import java.util.ArrayList;

public final class WorkContext {
    public static final String WORKCONTEXT_KEY = "work_context";
    
    public static final int START_NORMAL = 0;
    public static final int START_WALLPAPER = 1;
    public static final int START_PICK = 2;

    /**
     * Holds one of the START_ constants and defaults to START_NORMAL.
     */
    public int mPhotoStart = START_NORMAL;
    public BackgroundView mBackgroundView;
    public GLContext mGlContext;
    public SceneManager mSceneManager;  
    public Activity mActivity;
    public WorkThread mWorkThread;
    public MediaSyncManager mMediaSyncManager;    
    public DataManager mDataManager;   
	public ProgressSpinner mLoadingSpinner;	
	public PhotoActionBar mPhotoActionBar;
	  
    public LruCache<String, Bitmap> mThumbCache = new LruCache<String, Bitmap>(
            64);    
    public LruCache<String, ArrayList<MediaItem>> mMediaItemListCache =
            new LruCache<String, ArrayList<MediaItem>>(64);
    
    public LruCache<String, ArrayList<MediaItem>> mMediaItemClusterCache =
            new LruCache<String, ArrayList<MediaItem>>(64);
    
    
    /**
     * Keeps only 3 full textures, against a limit of 64 for the thumbnail and album texture
     * caches.
     */
    public LruCache<String, Texture> mTextureCache =
            new LruCache<String, Texture>(3);
    
    public LruCache<String, Texture> mThumbTextureCache =
            new LruCache<String, Texture>(64);
    
    public LruCache<String, AlbumsTexture> mAlbumsTextureCache =
            new LruCache<String, AlbumsTexture>(64);

    /**
     * Pairs an album's title texture with its list of frame textures, both stored as passed in.
     */
    public static class AlbumsTexture {
    	public Texture mTitleTexture;
    	public ArrayList<AnimationTexture> mFrameTextureList;
    	
    	public AlbumsTexture(ArrayList<AnimationTexture> mFrameTextureList, 
    			Texture mTitleTexture) {
    		this.mTitleTexture = mTitleTexture;
    		this.mFrameTextureList = mFrameTextureList;
    	}
    }
    
    public static class AnimationTexture {
    	public Animation mAnimation;
    	public Texture mTexture;
    	
    	/**
    	 * mAnimation stays null until a caller assigns it.
    	 */
    	public AnimationTexture(Texture mTexture) {
    		this.mTexture = mTexture;
    	}
    }
    
    /**
     * Returns title unchanged, null included, unless it equals one of the three placeholder
     * constants. UNKNOWN_TAG and UNKNOWN_PEOPLE both map to the same unknown_tag string.
     */
    public static String translationTitleName(Context context,String title)
    {
    	// translate the placeholder names of unknown content
    	if(null != title)
    	{
    		if(DataManager.UNKNOWN_TAG.equals(title) || title.equals(DataManager.UNKNOWN_PEOPLE))
    		{
    			title = context.getResources().getString(R.string.unknown_tag);
    		}
    		else if(title.equals(DataManager.UNKNOWN_LOCATION))
    		{
    			title = context.getResources().getString(R.string.unknown_location);
    		}
    	}
    	return title;
    }    
}
