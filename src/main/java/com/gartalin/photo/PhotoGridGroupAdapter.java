/*
 * Supplies a GL grid with one cell per sub set of a media set. The constructor queues a
 * PhotoMediaGroupReq on the work thread. setResultMediaSet applies only the result of the latest
 * such request, records the count and invalidates the root view. drawItem builds each cell's
 * textures lazily, either from the cluster cache or by queuing a one-item request whose completion
 * invalidates again, and keeps them in an LRU cache keyed by sub set path. Content changes are
 * merged through a handler made on the UI thread into updateMediaSet, which clears the cache and
 * reloads. Delete progress callbacks drop cache entries and the count, and completion either
 * finishes the scene or reloads.
 */
package com.gartalin.photo;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import com.gartalin.photo.dialog.WmtProgressDialog;
import com.gartalin.photo.texture.PhotoTexture;
import com.gartalin.photo.texture.TitleTexture;
import com.gartalin.photo.tool.SlumpAnimation;
import com.gartalin.scene.Scene;
import com.gartalin.util.LruCache;

import java.util.ArrayList;

/**
 * Acts as its own grid adapter and as listener for focus, click, long click, item load results and
 * delete progress, so every callback works on the same mMediaSet, mTotalCount and texture cache.
 */
public class PhotoGridGroupAdapter
        implements IGLGridAdapter,
                   GLGridView.IOnItemFocusChangeListener,
                   GLGridView.IOnItemClickListener,
                   GLGridView.IOnItemLongClickListener,
                   PhotoMediaItemReq.IOnMediaItemDoneListener,
                   WmtProgressDialog.ProgressListener {

    private static final String TAG = "PhotoGridGroupAdapter";

    private WorkContext mWorkContext;
    private PhotoGridGroupScene mScene;
    private Bundle mData;
    /**
     * Holds up to 64 texture bundles keyed by sub set path string. It is cleared on reload and
     * loses single entries as groups are deleted.
     */
    private LruCache<String, WorkContext.AlbumsTexture> mFileCache;
    /**
     * Draws the fanned photo layers and is the only drawer built in the constructor; the other
     * three are created on first use in drawItem.
     */
    private VertexDrawer mDrawer;
    private VertexDrawer mDrawerDef;
    private VertexDrawer mDrawerTitle;
    private VertexDrawer mDrawerSel;
    private Texture mDefaultTexture;
    /**
     * Used instead of mDefaultTexture for cell 0 when the cluster type is 0; both load the same
     * drawable.
     */
    private Texture mAllFrameTexture;
    private Texture mSelectedTexture;
    private Texture mSelNormalTexture;
    /**
     * Built once, on the first placeholder draw, and sized from that cell's width.
     */
    private TitleTexture mLoadingTexture;
    private String mPath;
    /**
     * Indices whose textures were just built and should play the slump animation on their next
     * successful draw; every access synchronizes on the list itself.
     */
    private ArrayList<Integer> mAnimatedList;
    private int mSelectMode = 0;
    private MediaSet mMediaSet = null;
    private SelectedManager mSelectedManager;
    /**
     * Device value passed on to the child scene's bundle.
     */
    private int mDev = -1;
    private int mClusterType = -1;

    /**
     * Pending group load request, read and replaced under the adapter's lock so that a stale
     * result can be recognised and dropped.
     */
    private PhotoMediaGroupReq mGroupReq;
    /**
     * Count reported to the grid: 0 until a set arrives, reset on reload, and decremented once per
     * deleted group.
     */
    private int mTotalCount = 0;
    private static final int ON_CONTENT_DIRTY = 1002;
    /**
     * Window in milliseconds used both to merge content change notifications and as the delay
     * before a reload.
     */
    private static final int MIN_REPEAT_TIME = 1000;
    private long mDelayTime = 0;

    private ContentListener mContentListener;
    /**
     * Volatile because it is written by a runnable on the UI thread and read by whichever thread
     * delivers onContentDirty.
     */
    private volatile Handler mHandler;

    private int mItemWidth = 0;
    private int mItemHeight = 0;

    /**
     * The scene must be a PhotoGridGroupScene, or the cast throws. Loading begins here, before the
     * handler exists.
     */
    public PhotoGridGroupAdapter(WorkContext workContext, Scene scene, String subPath, int clusterType, int subPathDev) {
        mWorkContext = workContext;
        mScene = (PhotoGridGroupScene) scene;
        mData = mScene.getData();
        mDev = subPathDev;
        mFileCache = new LruCache<String, WorkContext.AlbumsTexture> (64);
        mDefaultTexture = new ResourceTexture(R.drawable.photo_n3, true);
        mAllFrameTexture = new ResourceTexture(R.drawable.photo_n3, true);
        mSelNormalTexture = new ResourceTexture(R.drawable.sel_normal,true);
        mSelectedTexture = new ResourceTexture(R.drawable.sel_selected, true);
        mSelectedManager = new SelectedManager(mWorkContext, this);
        mDrawer = new VertexDrawer(-0.3f, null);

         mPath = subPath;
        mClusterType = clusterType;
        requestLoadMediaSet();
        mAnimatedList = new ArrayList<Integer>();

        mContentListener = new ContentListener() {
            @Override
            public void onContentDirty() {
                Log.d(TAG, "onContentDirty() delay" +
                        (System.currentTimeMillis() - mDelayTime)/1000);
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
                // Within 1000 ms of the previous notice the queued message is replaced, so a burst
                // yields one reload. For notices at t=0, 400 and 900 ms, the messages queued at 0
                // and 400 are removed and a single reload runs near 1900 ms. Notices 1000 ms or
                // more apart leave the earlier message queued.
                if (System.currentTimeMillis() - mDelayTime < MIN_REPEAT_TIME) {
                    mHandler.removeMessages(ON_CONTENT_DIRTY);
                }
                mHandler.sendMessageDelayed(mHandler.obtainMessage(ON_CONTENT_DIRTY), MIN_REPEAT_TIME);
                mDelayTime = System.currentTimeMillis();
            }
        };

        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                // The no-argument Handler binds to the looper of the thread that creates it, here
                // the UI thread, so updateMediaSet is called there and then posts its work to the
                // GL thread.
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.what == ON_CONTENT_DIRTY) {
                            updateMediaSet();
                        }
                    }
                };
            }
        }, 0);
    }

    /**
     * Receives a finished group request. A result from any request other than mGroupReq is
     * ignored, and clearing mGroupReq under the lock marks that nothing is pending.
     */
    public void setResultMediaSet(PhotoMediaGroupReq req, MediaSet mediaSet) {
        synchronized (this) {
            if (req != mGroupReq) {
                return;
            }
            mGroupReq = null;
        }

        mMediaSet = mediaSet;
        // Registering here means every set that is loaded gets the listener, including sets
        // reloaded after changes or deletes.
        mMediaSet.addContentListener(mContentListener);
        mTotalCount = mMediaSet.getSubMediaSetCount();
        refreshData();
        Log.d(TAG, "setResultMediaSet() Path=" + mMediaSet.getPath().toString() +
                " ,mTotalCount=" + mTotalCount +
                ", mClusterType=" + mClusterType);
    }

    /**
     * Cancels any pending request before queuing its replacement, under the same lock as the check
     * in setResultMediaSet, so only the newest request's result is applied.
     */
    private void requestLoadMediaSet() {
        synchronized(this) {
            if (mGroupReq != null) {
                mGroupReq.cancel();
            }
            mGroupReq = new PhotoMediaGroupReq(this, mWorkContext, mPath, mClusterType);
            mWorkContext.mWorkThread.addReq(mGroupReq);
        }
    }

    /**
     * Runs on the GL thread. It drops the cache and the old set's listener and zeroes the count,
     * so the grid shows no cells until the new set arrives, then it requests the set again and
     * redraws.
     */
    public void updateMediaSet() {
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                mFileCache.clear();
                if (mMediaSet != null) {
                    mMediaSet.removeContentListener(mContentListener);
                }
                mMediaSet = null;
                mTotalCount = 0;
                requestLoadMediaSet();
                refreshData();
            }
        }, 0);
    }

    /**
     * Only redraws; the next drawItem for that cell finds the items in the cluster cache.
     */
    @Override
    public void onMediaItemLoadDone(PhotoMediaItemReq req, MediaSet mediaSet,
            int id, int position) {
        refreshData();

    }

    private void refreshData() {
        mWorkContext.mGlContext.glRootView().invalidate();
    }

    private static final int TITLE_HEIGHT = Config.TITLE_HEIGHT;

    /**
     * Returns true while any layer animation is still running so the grid keeps redrawing. It
     * returns false when no set is loaded and for placeholder cells.
     */
    @Override
    public boolean drawItem(GridDrawArgs args) {
        GLCanvas canvas = args.canvas;
        TextureManager tm = args.tm;
        boolean repeat = false;
        if (mMediaSet == null) {
            return false;
        }
        // The spinner is stopped as soon as any cell is drawn with a loaded set.
        if (mWorkContext.mLoadingSpinner != null) {
            mWorkContext.mLoadingSpinner.stopAnimation();
        }
        int index = args.itemIndex;

        String key = null;
        Path subSetModelPath = null;
        MediaSet subSetModel = mMediaSet.getSubMediaSet(index);

        if (subSetModel != null) {
            key = subSetModel.getPath().toString();
            subSetModelPath = subSetModel.getPath();
        }

        TitleTexture title = null;
        ArrayList<WorkContext.AnimationTexture> textureList = null;
        WorkContext.AlbumsTexture albumsTexture = mFileCache.get(key);
        if (albumsTexture != null) {
            title = (TitleTexture) albumsTexture.mTitleTexture;
            textureList = albumsTexture.mFrameTextureList;
        }
        // A cache miss. The cell is built from the shared cluster cache, or, if the cluster is not
        // there yet, a load is queued and a placeholder is drawn this frame.
        if (textureList == null) {
            /*
             * texture not ready, request to load it
             */
            textureList = new ArrayList<WorkContext.AnimationTexture>();
            MediaSet subSetMore = mMediaSet.getSubMediaSet(index);
            if (subSetMore != null) {
                ArrayList<MediaItem> mediaItemList =
                        mWorkContext.mMediaItemClusterCache.get(subSetMore.getPath().toString());
                if (null == mediaItemList) {
                    int COUNT = 1;
                    // Requests the item range starting at 0 with a count of 1, and names this
                    // adapter as the callback so completion triggers a redraw.
                    PhotoMediaItemReq mediaItemReq = new PhotoMediaItemReq(mWorkContext, subSetMore, PhotoMediaItemReq.MEDIAITEM_CACHE_CLUSTER);
                    mediaItemReq.setMediaItemRange(0, COUNT);
                    mediaItemReq.setCallMediaItemDone(this);
                    mWorkContext.mWorkThread.addReq(mediaItemReq);
                } else if (mediaItemList.size() > 0) {
                    for (int i = 0; i < mediaItemList.size(); i++) {
                        MediaItem mediaItem = mediaItemList.get(i);
                        Texture texture = new PhotoTexture(mediaItem);
                        textureList.add(new WorkContext.AnimationTexture(texture));
                    }

                    title = new TitleTexture(mWorkContext, subSetMore);
                    title.setItemWH((int)args.itemWidth - 20, TITLE_HEIGHT);
                    albumsTexture = new WorkContext.AlbumsTexture(textureList, title);

                    mFileCache.put(key, albumsTexture);

                    addToAnimateList(index);
                }
            }
        }

        float w = args.itemWidth;
        // The photo area is the cell height minus TITLE_HEIGHT, and the title strip is drawn below
        // it at y + h.
        float h = args.itemHeight - TITLE_HEIGHT;
        float x = args.itemLeft;
        float y = args.itemTop;

        boolean result = false;
        if (textureList != null) {
            // True only when the list is non-empty and every texture in it is bound.
            result = bindTextureList(textureList, tm);
        }
        if (result) {
            // The index is removed right after the animations are attached, so the slump effect
            // starts once for each time the index is added.
            if (needAnimation(index)) {
                setTextureAnimation(textureList);
                removeFromAnimateList(index);
            }
            mDrawer.setDrawSize(w, h);
            mDrawer.setZ(args.z);
            int count = 0;
            int angleStep = 10;
            // Fans the layers: layer i is rotated by i*10 + offset with offset = -(n-1)*10, so the
            // last layer is upright. For n=3 the angles are -20, -10 and 0.
            float offset = - (textureList.size() - 1) * angleStep;
            float zOffset = 0.001f;
            for (count = 0; count < textureList.size(); count++) {
                canvas.getGL().glPushMatrix();
                WorkContext.AnimationTexture item = textureList.get(count);

                mDrawer.setRotate(0, 0, count * angleStep + offset);
                mDrawer.setTexture(item.mTexture);

                // Valid animations are applied and keep repeat true; finished ones are dropped so
                // later frames skip them.
                if (item.mAnimation != null) {
                    if (item.mAnimation.isValid()) {
                        item.mAnimation.updateApply(canvas, System.currentTimeMillis());
                        repeat = true;
                    } else {
                        item.mAnimation = null;
                    }
                }
                // Inside push/pop each layer is moved 0.001 further in z, so later layers sit at
                // distinct depths while the matrix is restored for the next one.
                canvas.getGL().glTranslatef(0, 0, count*zOffset);
                mDrawer.draw(canvas, (int)x, (int)y, 0);
                mDrawer.setRotate(0, 0, 0);
                canvas.getGL().glPopMatrix();
            }
            if (tm.bindForce(title)) {
                if (mDrawerTitle == null) {
                    mDrawerTitle = new VertexDrawer(-0.3f, null);
                }
                // The title is placed just past the last photo layer's depth.
                mDrawerTitle.setZ(args.z + count*zOffset);
                mDrawerTitle.setDrawSize(args.itemWidth, TITLE_HEIGHT);
                mDrawerTitle.setTexture(title);
                mDrawerTitle.draw(canvas, (int)args.itemLeft, (int)(y + h), 0);
            }
            if (mScene.mGridSceneMode == PhotoGridGroupScene.GRID_SCENE_NORMAL) {
                if (args.isFocused) {
                }
            } else if (mScene.mGridSceneMode == PhotoGridGroupScene.GRID_SCENE_SELECT){
                // In select mode every cell gets a check mark, either selected or normal depending
                // on whether its path is in the selected list.
                Texture texture = mSelNormalTexture;
                if (mSelectedManager.isInSelectedList(subSetModelPath)) {
                    texture = mSelectedTexture;
                }
                if (tm.bindForce(texture)) {
                    int selW = 24;
                    int selH = 24;
                    int paddingH = 20;
                    int paddingW = 16;
                    float stdWidth = 183;
                    float stdHeight = 170;
                    // Puts the 24x24 mark at the bottom right of the photo area, with padding
                    // scaled from a 183x170 reference cell. For w=183 and h=170 the mark lands at
                    // left+143, top+126. For w=366 the horizontal padding becomes 32, giving
                    // left+310.
                    int xOffset = (int)args.itemLeft + (int)(w - paddingW*(w/stdWidth)) - selW;
                    int yOffset = (int)args.itemTop + (int)(h - paddingH*(h/stdHeight)) - selH;
                    if (mDrawerSel == null) {
                        mDrawerSel = new VertexDrawer(-0.3f, null);
                    }
                    mDrawerSel.setZ(args.z + count*zOffset);
                    mDrawerSel.setDrawSize(selW, selH);
                    mDrawerSel.setTexture(texture);
                    mDrawerSel.draw(canvas, xOffset, yOffset, 0);
                }
            }
            return repeat;
        }
        // Placeholder path, reached when the texture list is empty or not fully bound.
        Texture texture = null;
        if (mClusterType == 0 && index == 0) {
            texture = mAllFrameTexture;
        } else {
            texture = mDefaultTexture;
        }
        if (tm.bindForce(texture)) {
            if (mDrawerDef == null) {
                mDrawerDef = new VertexDrawer(-0.3f, null);
            }
            mDrawerDef.setZ(args.z);
            mDrawerDef.setDrawSize(w, h);
            mDrawerDef.setTexture(texture);
            mDrawerDef.draw(canvas, (int)x, (int)y, 0);
        }
        // The loading caption is read from resources on the UI context.
        if (mLoadingTexture == null) {
            Resources resource = mWorkContext.mGlContext.uiContext().getResources();
            String tip =  resource.getString(R.string.photo_loading_title);
            mLoadingTexture = new TitleTexture(tip, Color.TRANSPARENT);
            mLoadingTexture.setItemWH((int)args.itemWidth - 20, TITLE_HEIGHT);
        }
        if (tm.bindForce(mLoadingTexture)) {
            if (mDrawerTitle == null) {
                mDrawerTitle = new VertexDrawer(-0.3f, null);
            }
            mDrawerTitle.setZ(args.z);
            mDrawerTitle.setDrawSize(args.itemWidth, TITLE_HEIGHT);
            mDrawerTitle.setTexture(mLoadingTexture);
            mDrawerTitle.draw(canvas, (int)args.itemLeft, (int)(y + h), 0);
        }
        return false;
    }

    /**
     * Calls bind, not bindForce, on every texture and ANDs the results. All textures are still
     * tried after one fails, and an empty list counts as failure.
     */
    private boolean bindTextureList(
            ArrayList<WorkContext.AnimationTexture> textureList, TextureManager tm) {
        boolean result = true;
        int count = textureList.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                WorkContext.AnimationTexture child = textureList.get(i);
                boolean bvalue = tm.bind(child.mTexture);
                result &= bvalue;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Gives each layer a fresh SlumpAnimation, replacing any that is still running.
     */
    private void setTextureAnimation(ArrayList<WorkContext.AnimationTexture> textureList) {
        int count = textureList.size();
        for (int i = 0; i < count; i++) {
            WorkContext.AnimationTexture child = textureList.get(i);
            child.mAnimation = new SlumpAnimation(1.5f, 0.02f);
        }
    }

    private boolean needAnimation(int index) {
        return inAnimationList(index);
    }

    private boolean inAnimationList(int index) {
        synchronized (mAnimatedList) {
            for (Integer value : mAnimatedList) {
                if (value == index) {
                    return true;
                }
            }
            return false;
        }
    }

    private void removeFromAnimateList(int index) {
        synchronized (mAnimatedList) {
            // Boxing the index makes remove match the value rather than treat it as a list
            // position.
            mAnimatedList.remove(new Integer(index));
        }
    }

    /**
     * The nested lock inside inAnimationList is on the same list and Java monitors are reentrant,
     * so the check and the add happen together.
     */
    private void addToAnimateList(int index) {
        synchronized (mAnimatedList) {
            if (!inAnimationList(index)) {
                mAnimatedList.add(new Integer(index));
            }
        }
    }

    /**
     * This marks every index from 0 to count-1. Indices already present are not added again.
     */
    public void startSlumpAnimation() {
        // The count is read before the lock is taken.
        int count = getCount();
        synchronized (mAnimatedList) {
            for (int i = 0; i < count; i++) {
                addToAnimateList(i);
            }
        }
    }

    @Override
    public int getCount() {
        return mTotalCount;
    }

    @Override
    public boolean dragItem(int from, int to) {
        // Drags are always refused.
        return false;
    }

    @Override
    public int hitTest(HitTestArgs args) {
        return 0;
    }

    @Override
    public void onItemFocusChange(int oldPos, int newPos) {
    }

    @Override
    public void onItemClick(int pos, float x, float y) {
        // In select mode a click adds the sub set's path to the selection and refreshes the title
        // count.
        if (mScene.mGridSceneMode == PhotoGridGroupScene.GRID_SCENE_SELECT) {
            // The group grid has no "all" item, so the position is the sub set index.
            Path subSetModelPath = null;
            MediaSet subSetModel = mMediaSet.getSubMediaSet(pos);
            subSetModelPath = subSetModel.getPath();
            mSelectedManager.Add2SelectedList(1, pos, subSetModelPath);
            updateActionBarTitle();
        } else {
            // Otherwise a click opens PhotoGridScene for result with request code 1. It passes the
            // sub set path, root path key 2, the device, the touch point for the opening
            // animation, the cluster type and start-from value 3. It also forwards the scene's
            // action, which defaults to "def".
            int pathKey = 2;
            MediaSet mediaSet = mMediaSet.getSubMediaSet(pos);
            String path = mediaSet.getPath().toString();
            Bundle bundle = new Bundle();
            bundle.putString("photo_grid_media_path_key", path);
            bundle.putInt("photo_grid_media_root_path_key", pathKey);
            bundle.putInt("photo_grid_media_device_key", mDev);
            bundle.putInt("photo_grid_animation_x", (int) x);
            bundle.putInt("photo_grid_animation_y", (int) y);
            bundle.putInt("photo_grid_media_cluseter_type", mClusterType);
            bundle.putInt("photo_grid_start_from", 3);
            if (mData != null) {
                bundle.putString("action",
                        mData.getString("action", "def"));
            }
            mWorkContext.mSceneManager.startSceneForResult(PhotoGridScene.class, 1, bundle);
        }
    }

    @Override
    public void onLongItemClick(int pos, float x, float y) {
        // A long click switches to select mode and starts a new selection holding only the pressed
        // cell. The options menu is rebuilt on the UI thread because the mode changed.
        mScene.mGridSceneMode = PhotoGridGroupScene.GRID_SCENE_SELECT;
        mSelectedManager.clear();
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            @Override
            public void run() {
                mWorkContext.mActivity.invalidateOptionsMenu();
            }
        }, 0);
        int index = pos;
        Path subSetModelPath = null;
        MediaSet subSetModel = mMediaSet.getSubMediaSet(index);
         subSetModelPath = subSetModel.getPath();
         mSelectedManager.Add2SelectedList(1, pos, subSetModelPath);
         updateActionBarTitle();
         mWorkContext.mGlContext.glRootView().invalidate();
    }

    /**
     * SELECT_ALLUNSEL empties the selection, and SELECT_ALL rebuilds it with every sub set of the
     * current set. Any other value only stores the mode. The title is refreshed in every case.
     */
    public void setSelectAll(int selMode) {
        mSelectMode = selMode;
        if (mSelectMode == PhotoGridGroupScene.SELECT_ALLUNSEL) {
            mSelectedManager.clear();
        } else if (mSelectMode == PhotoGridGroupScene.SELECT_ALL) {
            mSelectedManager.clear();
            int count = mMediaSet.getSubMediaSetCount();
            for (int i = 0; i < count; i++) {
                Path subSetModelPath = null;

                MediaSet subSetModel = mMediaSet.getSubMediaSet(i);

                subSetModelPath = subSetModel.getPath();
                mSelectedManager.Add2SelectedList(1, i,
                        subSetModelPath, true);
            }
        }
        updateActionBarTitle();
    }

    private void updateActionBarTitle() {
        // Posted with a 10 ms delay, and it reads the selected count when it runs, not when it is
        // posted.
        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {

            @Override
            public void run() {
                mScene.updateSelectedActionBarTitle(mSelectedManager.getCounts());

            }}, 10);

    }

    public SelectedManager getSelectedManager() {
        return mSelectedManager;
    }

    /**
     * The content listener is removed first so changes made by the deletion do not queue reloads;
     * the progress callbacks below handle cleanup instead. It always returns true.
     */
    public boolean deleteSelectedGroupPhoto() {
        removeContentListener();
        mSelectedManager.deleteSelectedPhoto();
        return true;
    }

    @Override
    public void onProgressUpdate(int result) {
        // The progress value is used as an index into the selected paths. On the GL thread that
        // group's cached textures are dropped and the count shrinks by one, so the grid loses a
        // cell per deleted group.
        final Path key = mSelectedManager.getSelectedPath(result);
        mWorkContext.mGlContext.postRunnable(new Runnable() {

            @Override
            public void run() {
                String k = key.toString();
                mFileCache.remove(k);
                mTotalCount--;
                Log.d(TAG, "onProgressUpdate() remove: " + k);
                refreshData();
            }
        }, 0);
    }

    @Override
    public void onProgressComplete(int result) {
        // Once deletion ends the selection is emptied. On the GL thread the scene finishes if no
        // groups remain, and otherwise the set is reloaded, which registers the listener on the
        // new set.
        mSelectedManager.clear();
        updateActionBarTitle();
        mWorkContext.mGlContext.postRunnable(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onProgressComplete() mTotalCount=" + mTotalCount);
                if (mTotalCount <= 0) {
                    mScene.finishScene();
                } else {
                    updateMediaSet();
                }
            }
        }, 0);
    }

    /**
     * Stores the cell size that the grid reads back through getItemWidth and getItemHeight.
     */
    public void setItemWH(int itemWidth, int itemHeight) {
        mItemWidth = itemWidth;
        mItemHeight = itemHeight;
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
     * Paired with addContentListener. Both do nothing while no set is loaded.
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
