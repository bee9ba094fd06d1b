/*
 * Supplies an OpenGL grid view with album tiles for a media set, draws each tile, and turns grid
 * clicks into scene changes or selection edits. changeMediaSet posts a PhotoMediaSetReq to the
 * work thread, and setResult applies only the newest answer: it sets the item count and listens
 * for content changes. drawItem builds each tile lazily from the shared cluster item cache and
 * queues a PhotoMediaItemReq when that cache is empty. onMediaItemLoadDone then invalidates the
 * view so the tile is retried. Content-change bursts are coalesced through a UI-thread Handler and
 * end in a forced reload on the GL thread. Deletion progress callbacks trim tiles and reload when
 * done.
 */
package com.gartalin.photo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gartalin.data.ContentListener;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.data.Path;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.opengl.grid.GridDrawArgs;
import com.gartalin.opengl.grid.HitTestArgs;
import com.gartalin.opengl.grid.IGLGridAdapter;
import com.gartalin.photo.WorkContext.AlbumsTexture;
import com.gartalin.photo.WorkContext.AnimationTexture;
import com.gartalin.photo.dialog.WmtProgressDialog;
import com.gartalin.photo.texture.PhotoTexture;
import com.gartalin.photo.texture.TitleTexture;
import com.gartalin.photo.tool.SlumpAnimation;
import com.gartalin.scene.Scene;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

/**
 * Serves as grid adapter, click and focus listener, per-album load callback and delete progress
 * listener at once, so one instance holds the selection, caches and load state for all of them.
 * When the cluster type is 0, position 0 is a synthetic "all" tile, and positions 1..n map to sub
 * sets 0..n-1.
 */
public class PhotoClusterGridAdapter implements IGLGridAdapter,
        GLGridView.IOnItemFocusChangeListener, GLGridView.IOnItemClickListener,
        GLGridView.IOnItemLongClickListener, PhotoMediaItemReq.IOnMediaItemDoneListener,
        WmtProgressDialog.ProgressListener {

    private static final String TAG = "PhotoClusterGridAdapter";
    private static final int TITLE_HEIGHT = Config.TITLE_HEIGHT;
    /**
     * Coalescing window in milliseconds for content-dirty notifications, also used as the delay
     * before the reload message fires.
     */
    private static final int MIN_REPEAT_TIME = 1000;
    /**
     * The only message code mHandler reacts to, also used to cancel a pending reload.
     */
    private static final int ON_CONTENT_DIRTY = 1002;
    /**
     * Shared state holding the GL context, work thread, data manager and caches that this adapter
     * reads and clears.
     */
    private WorkContext mWorkContext = null;
    private PhotoClusterScene mScene;
    private VertexDrawer mDrawer;
    private VertexDrawer mDrawerDef;
    private VertexDrawer mDrawerTitle;
    private VertexDrawer mDrawerSel;
    private Texture mFocusTexture;
    private Texture mSelectedTexture;
    private Texture mSelNormalTexture;
    private Texture mAllFrameTexture;
    private Texture mDefaultTexture;
    private TitleTexture mLoadingTexture;
    /**
     * Tracks selected tiles by grid position and path; used only while the scene is in select
     * mode.
     */
    private SelectedManager mSelectedManager;
    /**
     * Scene input bundle; its "action" string decides whether a click returns an album path or
     * opens the grid scene.
     */
    private Bundle mData;
    /**
     * Last mode passed to setSelectAll.
     */
    private int mSelectMode = 0;

    /**
     * The same object as the WorkContext album texture cache, so entries outlive this adapter and
     * a forced reload clears them for everyone.
     */
    private LruCache<String, AlbumsTexture> mFileCache;
    /**
     * Album title textures keyed by path string, kept separately so a title survives while its
     * photo stack is still loading.
     */
    private LruCache<String, Texture> mTitleCache;

    private ContentListener mContentListener;
    private MediaSet mMediaSet = null;
    /**
     * Device index and cluster type start at -1, so the first non-forced changeMediaSet never
     * matches them and always loads.
     */
    private int mDev = -1;
    private int mClusterType = -1;
    /**
     * Grid item count, including the extra "all" slot when cluster type is 0.
     */
    private int mTotalCount = 0;
    /**
     * Written on the UI thread and read from whichever thread reports content changes, hence
     * volatile.
     */
    private volatile Handler mHandler;
    /**
     * Time of the last content-dirty call, used to decide whether the pending reload is replaced.
     */
    private long mDelayTime = 0;
    /**
     * Grid positions that play the slump animation the next time their textures all bind; guarded
     * by its own monitor.
     */
    private ArrayList<Integer> mAnimatedList;
    /**
     * The request whose result setResult will accept; guarded by this adapter's monitor, and null
     * once answered.
     */
    private PhotoMediaSetReq mLatestReq;
    private int mItemWidth = 0;
    private int mItemHeight = 0;

    /**
     * The scene must be a PhotoClusterScene, and the constructor casts it. The constructor loads
     * the fixed frame, focus and selection textures and schedules creation of the reload Handler.
     */
    public PhotoClusterGridAdapter(WorkContext workContext, Scene scene) {
        mWorkContext = workContext;
        mScene = (PhotoClusterScene) scene;
        mData = mScene.getData();

        mFileCache = mWorkContext.mAlbumsTextureCache;
        mTitleCache = new LruCache<String, Texture>(64);

        mFocusTexture = new ResourceTexture(R.drawable.photo_n3_t, true);
        mDefaultTexture = new ResourceTexture(R.drawable.photo_n3, true);
        // Same drawable as the default frame but a separate texture object, used only for the
        // "all" tile while it cannot be built.
        mAllFrameTexture = new ResourceTexture(R.drawable.photo_n3, true);
        mSelNormalTexture = new ResourceTexture(R.drawable.sel_normal, true);
        mSelectedTexture = new ResourceTexture(R.drawable.sel_selected, true);
        mSelectedManager = new SelectedManager(mWorkContext, this);
        mDrawer = new VertexDrawer(-0.3f, null);
        mAnimatedList = new ArrayList<Integer>();
        mContentListener = new ContentListener() {
            @Override
            public void onContentDirty() {
                // Calls within the window cancel the queued reload and queue a new one. With calls
                // at t=0, 400 and 800 ms the reload fires once, at 1800 ms. Calls at 0 and 1500 ms
                // fire two reloads, at 1000 and 2500 ms.
                Log.d(TAG, "onContentDirty() delay="
                        + (System.currentTimeMillis() - mDelayTime) / 1000);
                // Until the UI thread has made the handler, the change follows it there.
                if (mHandler == null) {
                    mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                        @Override
                        public void run() {
                            onContentDirty();
                        }
                    }, 0);
                    return;
                }
                if ((System.currentTimeMillis() - mDelayTime) < MIN_REPEAT_TIME) {
                    mHandler.removeMessages(ON_CONTENT_DIRTY);
                }
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(ON_CONTENT_DIRTY),
                        MIN_REPEAT_TIME);
                mDelayTime = System.currentTimeMillis();
            }
        };

        // The Handler is built inside a UI-thread runnable so that the no-argument constructor
        // binds it to that thread's looper.
        workContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == ON_CONTENT_DIRTY) {
                            mWorkContext.mGlContext.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // A reload must touch GL state, so the message is forwarded to
                                    // the GL thread as a forced change of the current device and
                                    // type.
                                    changeMediaSet(mDev, mClusterType, true);
                                }
                            }, 0);
                        }
                    }
                };
            }
        }, 0);
    }

    /**
     * Work-thread callback for a media set load. It drops any result whose request is no longer
     * the latest, so a slow earlier load cannot overwrite a newer one. A null media set keeps the
     * previous set and count, and then, with zero items, only the spinner stop and the empty toast
     * happen.
     */
    public void setResult(PhotoMediaSetReq req, MediaSet mediaSet, int dev,
            int clustertype) {
        synchronized (this) {
            if (req != mLatestReq)
                return;
            // Clearing the field makes a repeated callback for the same request be ignored.
            mLatestReq = null;
        }
        mClusterType = clustertype;
        if (mTotalCount <= 0 && mWorkContext.mLoadingSpinner != null) {
            mWorkContext.mLoadingSpinner.stopAnimation();
        }
        if (mediaSet != null) {
            mDev = dev;
            mMediaSet = mediaSet;
            mMediaSet.addContentListener(mContentListener);
            mTotalCount = mMediaSet.getSubMediaSetCount();
            // Example: 5 albums under cluster type 0 give a count of 6, with position 0 the "all"
            // tile and positions 1..5 the albums 0..4. With no albums the count stays 0 and no
            // "all" tile appears.
            if (mTotalCount > 0 && mClusterType == 0) {
                mTotalCount++;
            }
            refreshData();
            Log.d(TAG,
                    "setResult() Path=" + mMediaSet.getPath().toString()
                            + " ,mTotalCount=" + mTotalCount
                            + ", mClusterType=" + mClusterType);
        }

        if (mTotalCount <= 0) {
            showToastNonePhotos();
        }
    }

    /**
     * Public entry point from other threads: defers the change to the GL thread, where drawItem
     * also reads the same fields.
     */
    public void changeMediaSet(final int dev, final int clustertype) {
        mWorkContext.mGlContext.postRunnable(new Runnable() {

            @Override
            public void run() {
                changeMediaSet(dev, clustertype, false);
            }
        }, 0);
    }

    /**
     * Must run on the GL thread. Without isForce the call is a no-op when device and type are
     * unchanged. With isForce the shared texture and item caches and the title cache are emptied,
     * so every tile is rebuilt from fresh data.
     */
    public void changeMediaSet(int dev, int clustertype, boolean isForce) {
        if (!isForce) {
            if (mDev == dev && mClusterType == clustertype) {
                return;
            }
        } else {// change mediaroot type
            switch (dev) {
            case 0:
                mWorkContext.mDataManager.getTopSetPath(65);
                break;
            case 1:
                mWorkContext.mDataManager.getTopSetPath(129);
                break;
            case 2:
                mWorkContext.mDataManager.getTopSetPath(257);
                break;
            }
            mWorkContext.mAlbumsTextureCache.clear();
            mWorkContext.mMediaItemClusterCache.clear();
            mTitleCache.clear();
        }

        if (mWorkContext.mLoadingSpinner != null) {
            mWorkContext.mLoadingSpinner.startAnimation();
        }

        // The old set stops reporting changes before it is dropped, so its notifications cannot
        // trigger reloads of the new one.
        if (mMediaSet != null) {
            mMediaSet.removeContentListener(mContentListener);
        }
        mMediaSet = null;
        mTotalCount = 0;
        mDev = dev;
        mClusterType = clustertype;

        requestLoadMedia(dev, clustertype);
        // Invalidating with a count of 0 clears the grid until setResult supplies the new count.
        refreshData();
        Log.d(TAG, "changeMediaSet() dev=" + dev + ", mClusterType="
                + mClusterType);

    }

    /**
     * Cancels any request still in flight before queuing the new one. Together with the identity
     * check in setResult, this means only the most recent device and type can take effect.
     */
    private void requestLoadMedia(int dev, int clustertype) {
        synchronized (this) {
            if (mLatestReq != null) {
                mLatestReq.cancel();
            }
            mLatestReq = new PhotoMediaSetReq(mWorkContext, this, dev,
                    clustertype);
            mWorkContext.mWorkThread.addReq(mLatestReq);
        }
    }

    private void showToastNonePhotos() {
        // Toasts need a thread with a looper, so the message is shown from the UI thread.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mWorkContext.mActivity, R.string.no_photo, Toast.LENGTH_SHORT).show();
            }
        }, 0);

    }

    /**
     * Called when a PhotoMediaItemReq queued by drawItem finishes. A redraw lets drawItem find the
     * filled cluster cache and build the tile.
     */
    @Override
    public void onMediaItemLoadDone(PhotoMediaItemReq req, MediaSet mediaSet,
            int counts, int cacheType) {
        refreshData();
    }

    private void refreshData() {
        mWorkContext.mGlContext.glRootView().invalidate();
    }

    /**
     * A position animates only while it is in the pending list.
     */
    private boolean needAnimation(int index) {
        return inAnimationList(index);
    }

    /**
     * Java monitors are reentrant, so addToAnimateList can call this while it already holds the
     * list lock.
     */
    private boolean inAnimationList(int index) {
        synchronized (mAnimatedList) {
            for (Integer i : mAnimatedList) {
                if (i == index) {
                    return true;
                }
            }
        }
        return false;
    }

    private void removeFromAnimateList(int index) {
        synchronized (mAnimatedList) {
            // Boxing to Integer selects remove(Object), which removes the value; remove(int) would
            // instead remove by list position.
            mAnimatedList.remove(new Integer(index));
        }
    }

    /**
     * Duplicates are ignored, so a position never needs removing twice.
     */
    private void addToAnimateList(int index) {
        synchronized (mAnimatedList) {
            if (!inAnimationList(index)) {
                mAnimatedList.add(new Integer(index));
            }
        }
    }

    /**
     * Uses the current count, so positions added by a later load are not marked.
     */
    public void startSlumpAnimation() {
        int count = getCount();
        synchronized (mAnimatedList) {
            // Marks every current position, once, so each animates on its next successful draw.
            for (int i = 0; i < count; i++) {
                addToAnimateList(i);
            }
        }
    }

    /**
     * Draws one grid tile and returns true only when at least one slump animation was applied this
     * frame. Without a media set nothing is drawn. The tile is a fanned stack of photo textures
     * with a title below when they bind; otherwise a default frame with the title or a loading
     * label.
     */
    @Override
    public boolean drawItem(GridDrawArgs args) {
        GLCanvas glCanvas = args.canvas;
        TextureManager tm = args.tm;
        boolean result = false;
        if (mMediaSet == null) {
            return result;
        }
        int index = args.itemIndex;
        String key = null;
        Path path = null;
        // Key is the media set path string used by both texture caches. The "all" tile uses the
        // parent set's path and keeps path null.
        if (mClusterType == 0) {
            if (index == 0) {
                key = mMediaSet.getPath().toString();
            } else {
                MediaSet mediaSet = mMediaSet.getSubMediaSet(index - 1);
                if (mediaSet != null) {
                    key = mediaSet.getPath().toString();
                    path = mediaSet.getPath();
                }
            }
        } else {
            MediaSet mediaSet = mMediaSet.getSubMediaSet(index);
            if (mediaSet != null) {
                key = mediaSet.getPath().toString();
                path = mediaSet.getPath();
            }
        }
        TitleTexture titleTexture = null;
        ArrayList<AnimationTexture> textureList = null;

        AlbumsTexture albumsTexture = mFileCache.get(key);
        if (albumsTexture != null) {
            titleTexture = (TitleTexture) albumsTexture.mTitleTexture;
            textureList = albumsTexture.mFrameTextureList;
        }
        // The tile is built only on a cache miss. A built AlbumsTexture is reused until a reload
        // or deletion removes it.
        if (textureList == null) {
            textureList = new ArrayList<AnimationTexture>();
            // The "all" tile takes the first cached item of each sub set, stopping once four are
            // found. It reads only the cluster cache and queues no loads, so it waits for the
            // album tiles' own requests to fill that cache.
            if (mClusterType == 0 && index == 0) {
                ArrayList<MediaItem> outMediaItems = new ArrayList<MediaItem>();
                ArrayList<MediaItem> mediaList = null;
                MediaSet mediaSet;
                int nums = mMediaSet.getSubMediaSetCount();
                int count = 0;
                for (int i = 0; i < nums; i++) {
                    mediaSet = mMediaSet.getSubMediaSet(i);
                    mediaList = mWorkContext.mMediaItemClusterCache.get(mediaSet
                            .getPath().toString());
                    if (mediaList != null) {
                        count++;
                        if (mediaList.size() > 0) {
                            outMediaItems.add(mediaList.get(0));
                            if (outMediaItems.size() > 3) {
                                break;
                            }
                        }
                    }
                }
                // Built when every sub set gave an item, or every sub set is cached and at least
                // one had an item, or four items were found. Example: 3 albums, two cached with
                // items and one cached empty give count 3 and 2 items, so the tile is built from 2
                // photos.
                if ((outMediaItems.size() == nums && nums > 0) || (count == nums && outMediaItems.size() > 0) || outMediaItems.size() > 3) {
                    Texture texture = new PhotoTexture(outMediaItems);
                    Resources res = mWorkContext.mGlContext.uiContext().getResources();
                    String title = res.getString(R.string.photo_albums_all);
                    titleTexture = new TitleTexture(title, 0);
                    titleTexture.setItemWH((int) args.itemWidth, TITLE_HEIGHT);
                    textureList.add(new AnimationTexture(texture));
                    albumsTexture = new AlbumsTexture(textureList, titleTexture);
                    mFileCache.put(key, albumsTexture);
                    addToAnimateList(index);
                }

            } else {

                MediaSet mediaSet;
                if (mClusterType == 0) {
                    mediaSet = mMediaSet.getSubMediaSet(index - 1);
                } else {
                    mediaSet = mMediaSet.getSubMediaSet(index);
                }
                if (mediaSet != null) {
                    // Title textures are cached per key apart from the photo stack, so the album
                    // name shows while photos are still loading.
                    titleTexture = (TitleTexture) mTitleCache.get(key);
                    if (titleTexture == null) {
                        titleTexture = new TitleTexture(mWorkContext,
                                mediaSet);
                        titleTexture.setItemWH((int) args.itemWidth - 20,
                                TITLE_HEIGHT);
                        mTitleCache.put(key, titleTexture);
                    }

                    ArrayList<MediaItem> out = mWorkContext.mMediaItemClusterCache
                            .get(mediaSet.getPath().toString());
                    // A cache miss queues a load of one item for this set. The duplicate check
                    // stops repeated frames from queuing the same request again.
                    if (out == null) {
                        int counts = 1;
                        PhotoMediaItemReq req = new PhotoMediaItemReq(
                                mWorkContext, mediaSet, PhotoMediaItemReq.MEDIAITEM_CACHE_CLUSTER);
                        req.setMediaItemRange(0, counts);
                        req.setCallMediaItemDone(this);
                        if (!mWorkContext.mWorkThread.isDuplicateWorking(req)) {
                            mWorkContext.mWorkThread.addReq(req);
                        }
                    } else {
                        // An empty cached list builds no AlbumsTexture, so such an album keeps
                        // drawing the default frame with its title.
                        if (out.size() > 0) {
                            for (int i = 0; i < out.size(); i++) {
                                MediaItem item = out.get(i);
                                Texture texture = new PhotoTexture(item);
                                textureList.add(new AnimationTexture(texture));
                            }
                            albumsTexture = new AlbumsTexture(textureList,
                                    titleTexture);
                            mFileCache.put(key, albumsTexture);
                            addToAnimateList(index);
                        }
                    }
                }

            }
        }

        // The image area is the item height minus the title strip, and the title is drawn in the
        // strip at y + h.
        float h = args.itemHeight - TITLE_HEIGHT;
        float w = args.itemWidth;
        float x = args.itemLeft;
        float y = args.itemTop;
        boolean bindOK = false;
        // Any drawn tile stops the loading spinner.
        if (mWorkContext.mLoadingSpinner != null) {
            mWorkContext.mLoadingSpinner.stopAnimation();
        }
        if (textureList != null) {
            bindOK = bindTextureList(textureList, tm);
        }

        // bindOK is false for an empty list or when any texture failed to bind, and then the
        // fallback frame is drawn instead.
        if (bindOK) {
            // Each marked position starts its animation once, on its first fully bound draw, and
            // is then unmarked.
            if (needAnimation(index)) {
                setTextureAnimation(textureList);
                removeFromAnimateList(index);
            }
            mDrawer.setZ(args.z);
            mDrawer.setDrawSize(w, h);
            int count = 0;
            // The stack fans out in 10 degree steps ending at 0. With 3 textures the rotations are
            // -20, -10 and 0 degrees, and the last drawn texture sits straight on top.
            float angle = -(textureList.size() - 1) * 10;
            float step = 0.001f;
            for (count = 0; count < textureList.size(); count++) {
                glCanvas.getGL().glPushMatrix();
                AnimationTexture animationTexture = textureList.get(count);
                mDrawer.setRotate(0, 0, (angle + count * 10));
                mDrawer.setTexture(animationTexture.mTexture);

                // Finished animations are dropped so later frames draw the texture unanimated and
                // return false.
                if (animationTexture.mAnimation != null) {
                    if (animationTexture.mAnimation.isValid()) {
                        animationTexture.mAnimation.updateApply(glCanvas,
                                System.currentTimeMillis());
                        result = true;
                    } else {
                        animationTexture.mAnimation = null;
                    }
                }
                // Each later texture is pushed slightly further along z so the stacked layers keep
                // a stable order.
                glCanvas.getGL().glTranslatef(0, 0, step * count);
                mDrawer.draw(glCanvas, (int) x, (int) y, 0);
                mDrawer.setRotate(0, 0, 0);
                glCanvas.getGL().glPopMatrix();
            }
            if (tm.bind(titleTexture)) {
                if (mDrawerTitle == null) {
                    mDrawerTitle = new VertexDrawer(-0.3f, null);
                }
                // The title z is placed after the whole stack, using the final loop count.
                mDrawerTitle.setZ(args.z + count * step);
                mDrawerTitle.setDrawSize(args.itemWidth, TITLE_HEIGHT);
                mDrawerTitle.setTexture(titleTexture);
                mDrawerTitle.draw(glCanvas, (int) args.itemLeft,
                        (int) (y + h), 0);
            }
            // Normal mode draws only the focus frame. Select mode also draws a checked or
            // unchecked mark chosen by whether the tile's path is selected.
            if (mScene.mClusterSceneMode == PhotoClusterScene.CLUSTER_SCENE_NORMAL) {
                if (args.isFocused && tm.bindForce(mFocusTexture)) {// for
                                                                    // title
                    mDrawer.setTexture(mFocusTexture);
                    mDrawer.draw(glCanvas, (int) x, (int) y, 0);
                }
            } else if (mScene.mClusterSceneMode == PhotoClusterScene.CLUSTER_SCENE_SELECT) {
                Texture selTexture;
                if (mSelectedManager.isInSelectedList(path)) {
                    selTexture = mSelectedTexture;
                } else {
                    selTexture = mSelNormalTexture;
                }
                if (args.isFocused && tm.bindForce(mFocusTexture)) {// for
                                                                    // title
                    mDrawer.setTexture(mFocusTexture);
                    mDrawer.draw(glCanvas, (int) x, (int) y, 0);
                }
                if (tm.bindForce(selTexture)) {
                    final int selWidth = 24;
                    final int selHeight = 24;
                    final int selItemWidth = 183;
                    final int selItemHeight = 170;
                    // margins of the selection mark, scaled to the item size
                    float selFactX = 16 * (w / selItemWidth);
                    float selFactY = 20 * (h / selItemHeight);
                    // Example: with w = 183 and h = 170 the margins are 16 and 20. The 24 by 24
                    // mark then sits at x + 143, y + 126, near the bottom right of the image area.
                    int selItemLeft = (int) x
                            + ((int) (w - selFactX) - selWidth);
                    int selItemTop = (int) y
                            + ((int) (h - selFactY) - selHeight);
                    if (mDrawerSel == null) {
                        mDrawerSel = new VertexDrawer(-0.3f, null);
                    }
                    // One step above the title, so the mark is drawn over the stack and the title.
                    mDrawerSel.setZ(args.z + (count + 1) * step);
                    mDrawerSel.setDrawSize(selWidth, selHeight);
                    mDrawerSel.setTexture(selTexture);
                    mDrawerSel.draw(glCanvas, selItemLeft, selItemTop, 0);
                }

            }

        } else {
            Texture defaultTexture;
            // The "all" tile uses its own frame texture object while waiting for its albums.
            if (mClusterType == 0 && index == 0) {
                defaultTexture = mAllFrameTexture;
            } else {
                defaultTexture = mDefaultTexture;
            }
            if (tm.bindForce(defaultTexture)) {
                if (mDrawerDef == null) {
                    mDrawerDef = new VertexDrawer(-0.3f, null);
                }
                mDrawerDef.setZ(args.z);
                mDrawerDef.setDrawSize(w, h);
                mDrawerDef.setTexture(defaultTexture);
                mDrawerDef.draw(glCanvas, (int) x, (int) y, 0);
            }
            // When no title texture exists or it cannot bind, a shared "loading" label is drawn
            // instead, created once at the first tile's width.
            if (titleTexture != null && tm.bind(titleTexture)) {
                if (mDrawerTitle == null) {
                    mDrawerTitle = new VertexDrawer(-0.3f, null);
                }
                mDrawerTitle.setZ(args.z);
                mDrawerTitle.setDrawSize(args.itemWidth, TITLE_HEIGHT);
                mDrawerTitle.setTexture(titleTexture);
                mDrawerTitle.draw(glCanvas, (int) args.itemLeft,
                        (int) (y + h), 0);
            } else {
                if (mLoadingTexture == null) {
                    Resources res = mWorkContext.mGlContext.uiContext().getResources();
                    String title = res
                            .getString(R.string.photo_loading_title);
                    mLoadingTexture = new TitleTexture(title, 0);
                    mLoadingTexture.setItemWH((int) args.itemWidth - 20,
                            TITLE_HEIGHT);
                }
                if (tm.bindForce(mLoadingTexture)) {
                    if (mDrawerTitle == null) {
                        mDrawerTitle = new VertexDrawer(-0.3f, null);
                    }
                    mDrawerTitle.setZ(args.z);
                    mDrawerTitle.setDrawSize(args.itemWidth, TITLE_HEIGHT);
                    mDrawerTitle.setTexture(mLoadingTexture);
                    mDrawerTitle.draw(glCanvas, (int) args.itemLeft,
                            (int) (y + h), 0);
                }
            }

        }

        return result;
    }

    /**
     * Every texture gets a bind attempt because &= does not short-circuit. The result is true only
     * if all bound, and an empty list gives false.
     */
    private boolean bindTextureList(ArrayList<AnimationTexture> textureList,
            TextureManager tm) {
        boolean result = true;
        if (textureList.size() > 0) {
            for (int i = 0; i < textureList.size(); i++) {
                AnimationTexture animationTexture = textureList.get(i);
                result &= tm.bind(animationTexture.mTexture);
            }
        } else
            result = false;
        return result;
    }

    /**
     * Gives every layer of the stack a fresh SlumpAnimation, replacing any that was still running.
     */
    private void setTextureAnimation(ArrayList<AnimationTexture> textureList) {
        for (int i = 0; i < textureList.size(); i++) {
            AnimationTexture animationTexture = textureList.get(i);
            animationTexture.mAnimation = new SlumpAnimation(1.5f, 0.02f);
        }
    }

    @Override
    public int getCount() {
        return mTotalCount;
    }

    /**
     * Always reports 0, whatever the arguments.
     */
    @Override
    public int hitTest(HitTestArgs args) {
        return 0;
    }

    @Override
    public void onItemFocusChange(int oldPos, int newPos) {
    }

    /**
     * In select mode a click edits the selection and updates the action bar title. Otherwise it
     * either returns an album path to the calling activity or opens PhotoGridScene for the chosen
     * set. Nothing happens before a media set is loaded.
     */
    @Override
    public void onItemClick(int pos, float x, float y) {

        if (mMediaSet == null) {
            return;
        }

        if (mScene.mClusterSceneMode == PhotoClusterScene.CLUSTER_SCENE_SELECT) {
            // selected photos.
            if (mClusterType == 0 && pos == 0) {
                // The "all" tile toggles everything: if position 0 is not selected, the selection
                // is rebuilt with position 0 and a null path plus every album at positions 1..n;
                // otherwise the selection is emptied.
                if (!mSelectedManager.isInSelectedList(0)) {
                    mSelectedManager.clear();
                    int counts = mMediaSet.getSubMediaSetCount();
                    // 0 for all.
                    mSelectedManager.Add2SelectedList(1, 0, null);
                    for (int i = 1; i <= counts; i++) {
                        Path path = mMediaSet.getSubMediaSet(i - 1).getPath();
                        mSelectedManager.Add2SelectedList(1, i, path);
                    }
                } else {
                    mSelectedManager.clear();
                }
            } else {
                // Grid positions under cluster type 0 are shifted by one from sub set indexes,
                // while the selection is still recorded by grid position.
                int index = pos;
                if (mClusterType == 0) {
                    index = index - 1;
                }
                Path path = mMediaSet.getSubMediaSet(index).getPath();
                mSelectedManager.Add2SelectedList(1, pos, path);
            }
            updateActionBarTitle();
            return;
        }
        String path;
        // Passed on as the root path key: 1 for the "all" tile, 2 for a single album.
        int value = 2;
        if (mClusterType == 0) {
            if (pos == 0) {
                value = 1;
                switch (mDev) {
                case 0:
                    path = mWorkContext.mDataManager
                            .getTopSetPath(65);
                    break;
                case 1:
                    path = mWorkContext.mDataManager
                            .getTopSetPath(129);
                    break;
                case 2:
                    path = mWorkContext.mDataManager
                            .getTopSetPath(257);
                    break;
                // An unknown device gives no path, so the click is ignored.
                default:
                    return;
                }
            } else {
                MediaSet mediaSet = mMediaSet.getSubMediaSet(pos - 1);
                path = mediaSet.getPath().toString();
            }
        } else {
            MediaSet mediaSet = mMediaSet.getSubMediaSet(pos);
            path = mediaSet.getPath().toString();
        }
        // Only when the scene was started with the GET_ALBUM_PATH action does the click return a
        // result and finish the activity instead of opening a scene.
        if (mData != null
                && mData.getString("action", "def").equals(
                        "com.gartalin.photo.intent.action.GET_ALBUM_PATH")) {
            // get album path;
            Intent result = new Intent();
            if (mClusterType == 0 && pos == 0) {
                result.putExtra("get-all-image", "get-all-image");
                result.putExtra("storage_device", mDev);
            } else {
                result.putExtra("photo_grid_media_path_key", path);
            }
            mWorkContext.mActivity
                    .setResult(Activity.RESULT_OK, result);
            mWorkContext.mActivity.finish();
        } else {
            // The incoming data, if any, is copied so the keys added for the grid scene do not
            // change this scene's bundle.
            Bundle savedData = mData == null ? new Bundle() : new Bundle(mData);
            savedData.putString("photo_grid_media_path_key", path);
            savedData
                    .putInt("photo_grid_media_root_path_key", value);
            savedData.putInt("photo_grid_media_device_key", mDev);
            savedData.putInt("photo_grid_animation_x", (int) x);
            savedData.putInt("photo_grid_animation_y", (int) y);
            savedData.putInt("photo_grid_media_cluseter_type", mClusterType);
            // The extras tell PhotoGridScene what to show and where the tap happened. The scene is
            // started for a result with request code 1.
            savedData.putInt("photo_grid_start_from", 4);
            if (mData != null) {
                savedData.putString("action", mData.getString("action", "def"));
            }
            mWorkContext.mSceneManager
                    .startSceneForResult(PhotoGridScene.class, 1, savedData);
        }
    }

    /**
     * A long press switches the scene into select mode, starts a new selection holding only the
     * pressed tile, and refreshes the options menu on the UI thread.
     */
    @Override
    public void onLongItemClick(int pos, float x, float y) {
        if (mMediaSet == null) {
            return;
        }

        mScene.mClusterSceneMode = PhotoClusterScene.CLUSTER_SCENE_SELECT;
        mSelectedManager.clear();
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                mWorkContext.mActivity.invalidateOptionsMenu();
            }
        }, 0);
        int index = pos;
        if (mClusterType == 0 && pos > 0) {
            index = index - 1;
        }
        // The "all" item at position 0 is recorded with no path, as select-all records it.
        Path path = mClusterType == 0 && pos == 0 ? null
                : mMediaSet.getSubMediaSet(index).getPath();
        mSelectedManager.Add2SelectedList(1, pos, path);
        updateActionBarTitle();
    }

    /**
     * SELECT_ALLUNSEL empties the selection. SELECT_ALL rebuilds it with the same positions and
     * paths as the "all" tile click, using the four-argument add. If no set is loaded, SELECT_ALL
     * returns before the title update, and other modes change nothing but the stored mode.
     */
    public void setSelectAll(int selMode) {
        mSelectMode = selMode;
        if (mSelectMode == PhotoClusterScene.SELECT_ALLUNSEL) {
            mSelectedManager.clear();
        } else if (mSelectMode == PhotoClusterScene.SELECT_ALL) {
            mSelectedManager.clear();
            if (mMediaSet == null) {
                return;
            }
            int counts = mMediaSet.getSubMediaSetCount();
            if (mClusterType == 0) {
                if (counts > 0) {
                    // 0 for all.
                    mSelectedManager.Add2SelectedList(1, 0, null, true);
                }
                for (int i = 1; i <= counts; i++) {
                    Path path = mMediaSet.getSubMediaSet(i - 1).getPath();
                    mSelectedManager.Add2SelectedList(1, i, path, true);
                }
            } else {
                for (int i = 0; i < counts; i++) {
                    Path path = mMediaSet.getSubMediaSet(i).getPath();
                    mSelectedManager.Add2SelectedList(1, i, path, true);
                }
            }

        }
        updateActionBarTitle();
    }

    /**
     * The scene's action bar is updated on the UI thread with the current selected count.
     */
    private void updateActionBarTitle() {
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                mScene.updateSelectedActionBarTitle(mSelectedManager
                        .getCounts());
            }
        }, 10);
    }

    public SelectedManager getSelectedManager() {
        return mSelectedManager;
    }

    /**
     * The content listener is detached first, so changes caused by the deletion do not trigger
     * reloads while it runs. onProgressComplete later reloads the set. Always returns true.
     */
    public boolean deleteSelectedAlbums() {
        removeContentListener();
        mSelectedManager.deleteSelectedPhoto();
        return true;
    }

    /**
     * Called once per deleted entry with its index in the selected list. On the GL thread the
     * entry's cached tile is dropped and the count lowered by one, so the grid shrinks as deletion
     * proceeds.
     */
    @Override
    public void onProgressUpdate(int index) {
        Log.d(TAG, "onProgressUpdate()" + index);
        final Path path = mSelectedManager.getSelectedPath(index);
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                String key = path.toString();
                mFileCache.remove(key);
                mTotalCount--;
                Log.d(TAG, "onProgressUpdate() remove: "+ key);
                refreshData();
            }

        }, 0);
    }

    /**
     * After deletion, a forced reload on the GL thread rebuilds all tiles and the count and then
     * clears the selection. The title update is posted separately to the UI thread.
     */
    @Override
    public void onProgressComplete(int result) {
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                changeMediaSet(mDev, mClusterType, true);
                mSelectedManager.clear();
            }

        }, 0);
        // reset actionbar title.
        updateActionBarTitle();
    }

    /**
     * Sizes stored here are what the grid reads back through getItemWidth and getItemHeight; the
     * image area is height minus TITLE_HEIGHT.
     */
    public void setItemWH(int width, int height) {
        mItemWidth = width;
        mItemHeight = height;
        Log.d(TAG, "setItemWH() itemWidth=" + width + ","+"itemHeight=" + height + ","+"imageHeight="+ (height - TITLE_HEIGHT));
    }

    @Override
    public int getItemHeight() {
        return mItemHeight;
    }

    @Override
    public int getItemWidth() {
        return mItemWidth;
    }

    /**
     * Reordering by drag is refused for every pair of positions.
     */
    @Override
    public boolean dragItem(int from, int to) {
        return false;
    }

    /**
     * Stops reload triggers from the current set. addContentListener registers the same listener
     * again.
     */
    public void removeContentListener() {
        if (mMediaSet != null) {
            mMediaSet.removeContentListener(mContentListener);
        }

    }

    public void addContentListener() {
        if (mMediaSet != null) {
            mMediaSet.addContentListener(mContentListener);
        }
    }

}
