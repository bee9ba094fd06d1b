/*
 * Shows one media item at a time, full screen in OpenGL, from a list, with swipe paging, pinch and
 * double-tap zoom, quarter-turn rotation, a thumbnail strip, an info panel and play/close buttons.
 * Gesture callbacks run on the UI thread and change the shared scroll, scale and index fields
 * while holding the render-thread lock. On each frame, onRender calls updateAnimation to advance
 * the FloatAnims and the scroller, then draws the previous, current and neighbouring pictures,
 * showing thumbnails until the full textures bind. changeIndex resets the per-picture state and
 * registers an idle listener that primes the neighbouring textures into the shared LRU cache. When
 * the view is opened from a file Uri, a background thread scans the sibling images and swaps the
 * new list in on the GL thread.
 */
package com.gartalin.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.gartalin.data.MediaItem;
import com.gartalin.data.Path;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.ImageButton;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.TextureManager;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.photo.texture.MediaItemTexture;
import com.gartalin.photo.texture.PhotoInfoTexture;
import com.gartalin.photo.texture.ThumbTexture;
import com.gartalin.photo.tool.VirtualLocalImage;
import com.gartalin.scene.Scene;
import com.gartalin.util.LruCache;
import com.gartalin.util.WmtScroller;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL11;

public class GLSingleView extends GLView {

    /**
     * Duration in milliseconds of each 90-degree rotation step, used by both rotate animations.
     */
    private static final int mRotateAnimationTime = 500;
    private static final String TAG = "GLSingleView";
    /**
     * List shared with mThumbGridAdapter; the directory scan and deletePhoto replace or shrink it
     * on the GL thread.
     */
    private ArrayList<MediaItem> mMediaItemList;
    private int mCurrentIndex;
    /**
     * Horizontal pan in unzoomed pixels; onScroll divides finger distance by mCurrentScale.
     * Negative values reveal the next picture and positive values the previous one; reaching about
     * one PHOTO_WIDTH commits a page change.
     */
    private float mScrollX = 0;
    private float mScrollY = 0;
    private WmtScroller mScroller;
    private WorkContext mWorkContext;
    /**
     * mMinX..mMaxY bound panning and are set by calculateTranslateByScale; all four are zero at
     * scale 1 or below.
     */
    private float mMinX = 0;
    private float mMaxX = 0;
    private float mMinY = 0;
    private float mMaxY = 0;
    /**
     * Info texture and the index it was built for; -1 forces a build on first use.
     */
    private Texture mInfoTexture;
    private int mInfoTextureIndex = -1;

    // Animation
    private static final int INDEX_ANIMATION_TIME = 500;
    /**
     * These two animate the fitted texture scale on X and Y when rotation or fit mode changes;
     * updateAnimation copies them into mCurTextureScaleX/Y.
     */
    private final FloatAnim mScaleXFade = new FloatAnim();
    private final FloatAnim mScaleYFade = new FloatAnim();
    /**
     * Runs 0 to 1 while switching index; the previous picture is drawn with 1 minus this value and
     * the current one with this value.
     */
    private final FloatAnim mIndexFloatAnim = new FloatAnim();
    /**
     * Started in onLayout for 1000 ms; its value is discarded and only its isAnimating state keeps
     * frames coming after layout.
     */
    private final FloatAnim mRenderFloatAnim = new FloatAnim();
    /**
     * While true, drawPicture uses the animated mCurTextureScale values instead of recomputing the
     * fit through textureScaleOn.
     */
    private boolean mTextureScaleAnimation = false;
    private float mCurTextureScaleX;
    private float mCurTextureScaleY;
    private float mPreTextureScaleX;
    private float mPreTextureScaleY;
    /**
     * Scratch output of textureScaleOn, thumbScaleOn and setScaleAnimation; each call overwrites
     * it before it is read.
     */
    private float mTextureScaleX;
    private float mTextureScaleY;

    private int mRotateState = 0; // 0 => 0 degree; 1 => 90 degree; 2 => 180
    // degree; 3 => 270 degree
    private boolean mRotateAnimation = false;
    private final FloatAnim mRotateFade = new FloatAnim();
    /**
     * Angle in degrees applied only to the current picture; changeIndex resets it to 0.
     */
    private float mRotateAngle = 0;

    /**
     * Separate drawers keep the full-texture and thumbnail texture/scale settings from overwriting
     * each other within one frame.
     */
    private VertexDrawer mVertexDrawer = null;
    private VertexDrawer mThumbVertexDrawer = null;

    // For init the View
    private boolean mNeedInitScale = true;

    /**
     * Zoom factor of the current picture, where 1 is the fitted size; pinch, zoom keys and double
     * tap keep it within MIN_SCALE_MULTIPLE..MAX_SCALE_MULTIPLE.
     */
    private float mCurrentScale = 1;

    // Animation
    private FloatAnim mScaleFloatAnim = new FloatAnim();
    /**
     * While true, updateAnimation copies mScaleFloatAnim's value into mCurrentScale each frame.
     */
    private boolean mScaleAnimation = false;

    private static final int SCALE_ANIMATION_TIME = 200;

    // Touch extention
    private static final float MIN_SCALE_MULTIPLE = 0.75f;
    /**
     * Zoom is clamped to 0.75..4 and zoomIn/zoomOut move by 0.25; for example, zoomIn at 3.9
     * targets 4.15, which is clamped to 4.
     */
    private static final float MAX_SCALE_MULTIPLE = 4.0f;
    private static final float DEFAULT_SCALE_MULTIPLE = 1.0f;
    private static final float SCALE_STEP_SIZE = 0.25f;
    private boolean mSupportMultiTouch;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private Scene mScene;
    /**
     * When true, textures are drawn at scale 1,1 or the swapped ratio for quarter turns, instead
     * of aspect-fitted.
     */
    private boolean mIsFitWindows; // Model

    // is show Information Bar
    private boolean mIsShowInfo;

    /**
     * Both texture caches come from WorkContext and are keyed by the item's path string, so other
     * views share the same entries.
     */
    private LruCache<String, Texture> mTextureCache;
    private LruCache<String, Texture> mThumbCache;
    /**
     * Per-path fade state for the thumbnail-to-full-texture transition, limited to 10 entries.
     */
    private LruCache<String, ThumbAnimation> mThumbAnimationCache;
    // Controller
    private GLGridView mThumbGridView;
    private ImageButton mCloseButton;
    /**
     * True while the index cross-fade runs; updateAnimation clears it, together with mLockThumb,
     * when mIndexFloatAnim stops.
     */
    private boolean mSetIndexAnimation = false;
    private float mIndexAlphaValue;
    private PhotoPageScene.BarStatusListener mBarStatusListener;
    /**
     * Index that fades out during a switch; -1 until the first change.
     */
    private int mPreviousIndex = -1;

    /**
     * Fling speed in pixels per second; above it, bounce completes a page turn instead of snapping
     * back.
     */
    private static final int SCROLL_TO_NEXT_VELOCITY = 500;

    /**
     * Set by onFling and cleared to 0 by onTapUp, so bounce only pages when the release was a
     * fling.
     */
    private int mInitialVelocityX;

    // Private Data
    private int PHOTO_WIDTH;
    /**
     * Surface size captured in onGetLayoutParam; PHOTO_WIDTH is the page distance for paging and
     * drawing neighbours.
     */
    private int PHOTO_HEIGHT;

    // Thumb Adapter
    private ThumbGridAdapter mThumbGridAdapter;

    private ProgressDialog mProgressDialog;

    /**
     * Reset at the start of every frame by updateAnimation; any running animation sets it so
     * onRender calls invalidate again.
     */
    private boolean mRequestRender;

    /**
     * Position of the externally opened file within the scanned directory list, written by
     * scanDirFile.
     */
    private int mExternalIndex;
    /**
     * Set by drawThumbPicture during an index fade so the current picture keeps showing its
     * thumbnail until the fade ends, rather than switching to the full texture mid-fade.
     */
    private boolean mLockThumb;

    private ImageButton mPlayButton;
    private Texture mBackgroundTexture;
    /**
     * How much a picture shrinks while paging; at a drag of half the width, the current picture is
     * scaled by 0.75.
     */
    private static final float MOVE_SCALE = 0.5f;
    private static final float SINGLE_VIEW_Z = -0.3f;
    /**
     * Lets onScroll run System.gc once per drag; tap-up callbacks set it again.
     */
    private boolean mNeedGC = true;// whether need run gc
    /**
     * Gate for bounce; it starts true and onScaleEnd sets it true.
     */
    private boolean mDoBounce = true;
    /**
     * Called by the thumbnail adapter with the clicked position; collects garbage before loading
     * the new picture.
     */
    private ThumbListener mThumbListener = new ThumbListener() {
        public void onClick(int index) {
            System.gc();
            setIndex(index);
        }
    };
    // Uri of an image opened from outside; its siblings are scanned from the same directory
    private Uri mExternalUri;

    public ArrayList<MediaItem> getMediaItemList() {
        return mMediaItemList;
    }

    /**
     * Out-of-range or unchanged indexes only trigger a redraw. Otherwise it starts the 500 ms
     * cross-fade from the old index and resets per-picture state through changeIndex.
     */
    public void setIndex(int index) {
        if (index >= 0 && index < mMediaItemList.size() && mCurrentIndex != index) {
            mPreviousIndex = mCurrentIndex;
            mSetIndexAnimation = true;
            mCurrentIndex = index;
            mIndexFloatAnim.animateValue(0, 1, INDEX_ANIMATION_TIME);
            changeIndex();
        }
        invalidate();
    }

    public void setBarStatusListener(PhotoPageScene.BarStatusListener barStatusListener) {
        mBarStatusListener = barStatusListener;
    }

    /**
     * Adding 4 before the modulo keeps the state in 0..3, because Java's % keeps the sign: 0
     * becomes -1, then 3, then 3 % 4 = 3.
     */
    public void turnLeft() {
        mRotateState--;
        mRotateState += 4;
        mRotateState %= 4;
        setRotateLeftAnimation();
        setScaleAnimation();
        invalidate();
    }

    /**
     * Wraps 3 to 0; the rotate animation then runs from 270 to 360 so the picture keeps turning
     * the same way.
     */
    public void turnRight() {
        mRotateState++;
        mRotateState %= 4;
        setRotateRightAnimation();
        setScaleAnimation();
        invalidate();
    }

    /**
     * Builds the thumbnail strip, close button and play button, and starts the directory scan for
     * file Uris. It reads mMediaItemList and mCurrentIndex, so it must run after a constructor,
     * and because a Thread can only be started once it is meant to run once per view.
     */
    public void createSubViews() {
        // Create ImagePartGrid view
        GLContext glContext = glContext();
        mThumbGridView = new GLGridView(glContext);
        mThumbGridView.setHorizontalSpace(4);
        mThumbGridView.setVerticalSpace(0);

        mThumbGridView.setScrollMode(0);
        mThumbGridView.setHorizontalScrollBarRes(R.drawable.track_h, R.drawable.thumb_h);
        mThumbGridAdapter = new ThumbGridAdapter(mMediaItemList, mThumbCache, mThumbGridView);
        mThumbGridAdapter.setThumbListener(mThumbListener);
        // The adapter gets the same list and thumbnail cache the view uses, so later setData calls
        // must update both sides.
        mThumbGridAdapter.setCurrentIndex(mCurrentIndex);
        mThumbGridView.setGridAdapter(mThumbGridAdapter);
        mThumbGridView.setOnItemClickListener(mThumbGridAdapter);
        mThumbGridView.setSlideMode(0);
        mThumbGridView.setSelectedItem(mCurrentIndex);
        mThumbGridView.setVisibility(false);

        mCloseButton = new ImageButton(glContext, -0.2f);
        mCloseButton.setImage(0, R.drawable.close);
        mCloseButton.setVisibility(false);
        // The close button hides the info panel and refreshes the activity's options menu, since
        // the info mode is also reflected there.
        mCloseButton.setUIThreadAction(new Runnable() {

            public void run() {
                mIsShowInfo = false;
                mCloseButton.setVisibility(false);
                mWorkContext.mActivity.invalidateOptionsMenu();
            }
        });

        mPlayButton = new ImageButton(glContext);
        mPlayButton.setImage(0, R.drawable.play_normal);
        mPlayButton.setVisibility(false);
        mPlayButton.setAction(new Runnable() {

            public void run() {
                mBarStatusListener.startSlideShow();
            }
        });

        addView(mThumbGridView);
        addView(mCloseButton);
        addView(mPlayButton);

        // scan file start
        if (mExternalUri != null && "file".equals(mExternalUri.getScheme())) {
            mScanFileThread.start();
        }

        if (mExternalUri != null) {
            // Stores the list right away (one item), and again from the scan thread once the
            // directory list replaces it.
            mBarStatusListener.storeExternalMediaList();
        }
        // scan file end
    }

    private Thread mScanFileThread = new Thread() {

        @Override
        public void run() {
            // Parent directory with a trailing slash; scanDirFile lists the images directly inside
            // it.
            String dirPath = new File(mExternalUri.getPath()).getParent() + "/";
            final ArrayList<MediaItem> dirFileList = scanDirFile(dirPath);
            if (dirFileList != null && dirFileList.size() > 0) {
                // The list is swapped on the GL thread, where onRender reads it.
                mWorkContext.mGlContext.postRunnable(new Runnable() {
                    public void run() {
                        mMediaItemList = dirFileList;
                        mThumbGridAdapter.setData(dirFileList);
                        // If the opened file is first in the directory, mExternalIndex equals the
                        // current index 0, so setIndex only redraws and no cross-fade runs.
                        setIndex(mExternalIndex);
                        mThumbGridAdapter.setCurrentIndex(mExternalIndex);
                        mBarStatusListener.storeExternalMediaList();
                    }
                }, 0);
            }
        }
    };

    /**
     * Flips between aspect-fit and fill, then animates the current texture's scale from its shown
     * value to the new target.
     */
    public void changeWindowsMode() {
        mIsFitWindows = !mIsFitWindows;
        setScaleAnimation();
        invalidate();
    }

    /**
     * The close button follows the info flag here; onRender also re-evaluates its visibility every
     * frame from the strip alpha.
     */
    public void changeInfoMode() {
        mIsShowInfo = !mIsShowInfo;
        mCloseButton.setVisibility(mIsShowInfo);
        invalidate();
    }

    public boolean getWindowsMode() {
        return mIsFitWindows;
    }

    public boolean getInfoMode() {
        return mIsShowInfo;
    }

    /**
     * Steps from the animation's current value, so repeated presses during a running zoom build on
     * the shown scale; 1.0 targets 1.25.
     */
    public void zoomIn() {
        mCurrentScale = mScaleFloatAnim.getCurValue();
        zoom(mCurrentScale + SCALE_STEP_SIZE);
    }

    public void zoomOut() {
        mCurrentScale = mScaleFloatAnim.getCurValue();
        zoom(mCurrentScale - SCALE_STEP_SIZE);
    }

    /**
     * Builds the dialog on the caller's thread, shows it on the UI thread, deletes on the GL
     * thread, and finally posts the dismiss back to the UI thread.
     */
    public void deletePhoto() {

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWorkContext.mActivity);
        }

        mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
            public void run() {
                mProgressDialog.setTitle(R.string.menu_delete);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }, 0);

        mWorkContext.mGlContext.postRunnable(new Runnable() {
            public void run() {
                MediaItem dltItem = mMediaItemList.get(mCurrentIndex);

                // The item is removed from the list before its delete call, so the list never
                // holds an item that is being deleted.
                mMediaItemList.remove(mCurrentIndex);
                dltItem.delete();

                // Deleting the last entry moves back one; with 3 items and index 2, the size
                // becomes 2 and the index 1.
                if (mCurrentIndex >= mMediaItemList.size()) {
                    mCurrentIndex = mMediaItemList.size() - 1;
                    mThumbGridAdapter.setCurrentIndex(mCurrentIndex);
                }

                // An emptied list yields index -1; it is reset to 0 and the scene is finished,
                // since nothing remains to show.
                if (mCurrentIndex < 0) {
                    mCurrentIndex = 0;
                    changeIndex();
                    mWorkContext.mSceneManager.finishScene(mScene);
                }

                changeIndex();
                mThumbGridAdapter.setData(mMediaItemList);
                // Dismissed on the UI thread, after the show posted there above.
                mWorkContext.mGlContext.postUIThreadRunnable(new Runnable() {
                    public void run() {
                        mProgressDialog.dismiss();
                    }
                }, 0);

                // Only views opened from an external Uri broadcast a refresh of the deleted file's
                // parent directory.
                if (mExternalUri != null) {
                    String deleteParentPath = dltItem.getPath().getParent().toString();
                    Log.d(TAG, "scan Parent path: " + deleteParentPath);
                    refreshDataBase(mWorkContext.mGlContext.uiContext(),
                            deleteParentPath);
                }
            }

        }, 0);
    }

    private void refreshDataBase(Context context, String scanPath) {
        Intent intent = new Intent("com.gartalin.dbrefresh");
        intent.setData(Uri.parse("file://" + scanPath));
        context.sendBroadcast(intent);
    }

    /**
     * An invalid index is moved to the last item, or to 0 for a null or empty list: index 5 of 3
     * items becomes 2, and -1 of 3 items also becomes 2. It needs createSubViews and
     * setBarStatusListener first, because changeIndex uses both.
     */
    public void setData(ArrayList<MediaItem> itemList, int currentIndex) {
        mMediaItemList = itemList;
        mCurrentIndex = currentIndex;

        if (mMediaItemList == null || mCurrentIndex < 0 || mCurrentIndex >= mMediaItemList.size()) {
            mCurrentIndex = mMediaItemList == null || mMediaItemList.size() <= 0 ? 0 : mMediaItemList.size() - 1;
        }

        changeIndex();
        mThumbGridAdapter.setData(mMediaItemList);
        mThumbGridAdapter.setCurrentIndex(mCurrentIndex);
    }

    /**
     * Wraps the Uri in a one-item list, reusing the object already registered for that path if
     * there is one; createSubViews may later replace the list with the whole directory.
     */
    public GLSingleView(GLContext glContext, Uri fullImagePath, WorkContext workContext, Scene scene) {
        super(glContext, 7);
        mExternalUri = fullImagePath;
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        Path virtualPath = Path.fromString(fullImagePath.getPath());
        MediaItem item = (VirtualLocalImage) virtualPath.getObject();
        if (item == null) {
            item = new VirtualLocalImage(virtualPath, fullImagePath);
        }
        list.add(item);
        init(glContext, list, 0, workContext, scene);
    }

    /**
     * Shows an existing list starting at imgIndx; the index is not range-checked here, and drawing
     * skips invalid indexes.
     */
    public GLSingleView(GLContext glContext, ArrayList<MediaItem> list, int imgIndx, WorkContext workContext, Scene scene) {
        super(glContext, 7);
        init(glContext, list, imgIndx, workContext, scene);
    }

    /**
     * Captures the surface size as the page size before layout, so the drawers and paging math use
     * the real dimensions.
     */
    @Override
    protected void onGetLayoutParam(LayoutParam lp) {
        PHOTO_WIDTH = glContext().glCanvas().getSurfaceWidth();
        PHOTO_HEIGHT = glContext().glCanvas().getSurfaceHeight();
        mVertexDrawer.setDrawSize(PHOTO_WIDTH, PHOTO_HEIGHT);
        mThumbVertexDrawer.setDrawSize(PHOTO_WIDTH, PHOTO_HEIGHT);
        lp.setFullSize();
    }

    /**
     * Places the thumbnail strip along the bottom and the play button below centre, then runs a
     * 1000 ms render animation so frames keep coming right after layout.
     */
    @Override
    protected void onLayout(boolean changed) {
        int width = glContext().glCanvas().getSurfaceWidth();
        int height = glContext().glCanvas().getSurfaceHeight();

        mThumbGridView.layoutWH(0, height - 80 - 15, width, 90);
        mCloseButton.layoutWH(317, mWorkContext.mPhotoActionBar.getHeight() + 5 + 3, 17, 17);
        mPlayButton.layoutWH(width / 2, height / 2 + 50, 39, 39);

        mRenderFloatAnim.animateValue(0, 1, 1000);

        requestFocus();
    }

    /**
     * Each event goes to both detectors so a pinch and a pan can be seen in the same stream; the
     * gesture detector stays null until its UI-thread creation has run.
     */
    @Override
    protected boolean onTouchEvent(MotionEvent event) {

        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }

        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Frame order: advance animations, prime the current texture, draw the fading-out picture, the
     * current one and a neighbour being dragged in, then the overlays. Keeps invalidating while
     * anything still moves.
     */
    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        updateAnimation();

        prefetchTexture(mCurrentIndex, canvas.getTextureManager());

        // The previous picture is drawn first so the current one blends over it during the
        // cross-fade.
        if (mSetIndexAnimation) {
            drawPicture(mPreviousIndex, canvas);
        }

        drawPicture(mCurrentIndex, canvas);

        // A neighbour is only drawn once the pan passes the bounds: dragging left past mMinX shows
        // the next item, dragging right past mMaxX the previous one.
        if (mScrollX < mMinX && mMediaItemList != null && mCurrentIndex + 1 < mMediaItemList.size()) {

            drawPicture(mCurrentIndex + 1, canvas);
        } else if (mScrollX > mMaxX && mCurrentIndex - 1 >= 0) {
            drawPicture(mCurrentIndex - 1, canvas);
        }

        if (mThumbGridView.isVisibility() && mIsShowInfo == true) {
            drawInfo(canvas, mCurrentIndex);
        }

        // The close button only appears once the strip has fully faded in and info mode is on.
        if (mThumbGridAdapter.getThumbGridAlpha() >= 1 && mIsShowInfo == true) {
            mCloseButton.setVisibility(true);
        } else {
            mCloseButton.setVisibility(false);
        }
        float a = mThumbGridAdapter.getThumbGridAlpha();

        // A strip alpha strictly between 0 and 1 means the strip is fading, so another frame is
        // needed.
        if (a != 0 && a != 1) {
            mRequestRender = true;
        }

        if (a != 0) {
            int width = glContext().glCanvas().getSurfaceWidth();
            int height = glContext().glCanvas().getSurfaceHeight();
            // The toolbar background under the strip is drawn at half the strip's alpha, then the
            // colour is restored to opaque white for later draws.
            canvas.setColor(1, 1, 1, a * 0.5f);
            canvas.draw2D(mBackgroundTexture, 0, height - 80 - 20, width, 100);
            canvas.setColor(1, 1, 1, 1);
        }

        if (mRequestRender) {
            invalidate();
        }
    }

    /**
     * Wires shared caches, drawers and detectors, and starts the thumbnail fade for the first
     * picture. The GestureDetector is built on the UI thread because, with a null Handler, it
     * needs that thread's Looper.
     */
    private void init(GLContext glContext, ArrayList<MediaItem> itemList, int imgNum, WorkContext context, Scene scene) {

        final Context uiContext = glContext.uiContext();
        Runnable r = new Runnable() {

            public void run() {
                mGestureDetector = new MyGestureDetector(uiContext,
                        new MyGestureListener(), null, true);
                mGestureDetector.setIsLongpressEnabled(true);
            }
        };
        glContext.postUIThreadRunnable(r, 0);

        mMediaItemList = itemList;
        mCurrentIndex = imgNum;
        mWorkContext = context;

        mScene = scene;
        mScrollX = 0;
        mScrollY = 0;
        mScroller = new WmtScroller(glContext.uiContext());

        // Texture caches come from WorkContext, so pictures decoded here stay available to other
        // views.
        mTextureCache = context.mTextureCache;
        mThumbCache = context.mThumbTextureCache;
        mWorkContext = context;
        mVertexDrawer = new VertexDrawer(SINGLE_VIEW_Z, null);
        mThumbVertexDrawer = new VertexDrawer(SINGLE_VIEW_Z, null);
        mThumbAnimationCache = new LruCache<String, ThumbAnimation>(10);
        // A zero-length animation pins the zoom at 1, so the first getCurValue in zoomIn or
        // onDoubleTap reads 1.
        mScaleFloatAnim.animateValue(1, 1, 0);

        updateMultiTouchSupport(glContext.uiContext());

        mBackgroundTexture = new ResourceTexture(R.drawable.toolbar, true);
        makeTextureShowAnimation(mCurrentIndex);
    }

    /**
     * Makes sure the thumbnail texture is cached and restarts the fade timestamp, so the full
     * texture fades in over it when it is ready.
     */
    private void makeTextureShowAnimation(int index) {
        if (mMediaItemList != null && index >= 0 && index < mMediaItemList.size()) {
            MediaItem mediaItem = mMediaItemList.get(index);
            String filePath = mediaItem.getPath().toString();
            Texture thumb = mThumbCache.get(filePath);
            if (thumb == null) {
                thumb = new ThumbTexture(mediaItem);
                mThumbCache.put(filePath, thumb);
            }
            ThumbAnimation showAnim = mThumbAnimationCache.get(filePath);
            if (showAnim == null) {
                showAnim = new ThumbAnimation();
                mThumbAnimationCache.put(filePath, showAnim);
            }
            showAnim.mShowAnimation = true;
            showAnim.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Creates and primes the full texture only when it is not cached; an existing entry is left as
     * is.
     */
    private void prefetchTexture(int index, TextureManager textureManager) {
        if (mMediaItemList != null && index >= 0 && index < mMediaItemList.size()) {
            MediaItem mediaItem = mMediaItemList.get(index);

            Texture texture = mTextureCache.get(mediaItem.getPath().toString());
            if (texture == null) {
                texture = new MediaItemTexture(mediaItem);
                textureManager.prime(texture, true);
                mTextureCache.put(mediaItem.getPath().toString(), texture);
            }
        }
    }

    /**
     * Draws one list entry offset by PHOTO_WIDTH times its distance from the current index. It
     * uses the thumbnail until the full texture binds, applies paging shrink, zoom and rotation,
     * and restores the drawer state afterwards.
     */
    private void drawPicture(int index, GLCanvas canvas) {
        if (mMediaItemList == null || mMediaItemList.size() == 0) {
            return;
        }
        if (index < 0 || index >= mMediaItemList.size()) {
            return;
        }

        MediaItem mediaItem = mMediaItemList.get(index);
        String filePath = mediaItem.getPath().toString();
        Texture texture = mTextureCache.get(filePath);
        // A texture created here is only cached, not primed, so bind below usually fails on this
        // frame and the thumbnail is shown.
        if (texture == null) {
            texture = new MediaItemTexture(mediaItem);
            mTextureCache.put(mediaItem.getPath().toString(), texture);
            mVertexDrawer.scale(mCurTextureScaleX, mCurTextureScaleY, 1);
        }

        // Fall back to the thumbnail while the full texture is not ready
        if (!canvas.getTextureManager().bind(texture)
                || (mSetIndexAnimation && mLockThumb && index == mCurrentIndex)) {
            ThumbAnimation showAnim = mThumbAnimationCache.get(filePath);
            if (showAnim == null) {
                showAnim = new ThumbAnimation();
                mThumbAnimationCache.put(filePath, showAnim);
            }
            showAnim.mShowAnimation = true;
            showAnim.startTime = System.currentTimeMillis();
            drawThumbPicture(index, canvas);
            return;
        }
        mVertexDrawer.setTexture(texture);

        // The baseline fit scale is computed once per index change, on the first frame the current
        // texture binds, since its size is only known then.
        if (index == mCurrentIndex && mNeedInitScale) {
            initScaleAnimation(texture);
            mNeedInitScale = false;
        }

        // Shrink while paging: with width 800 and mScrollX -200, the current picture gets 1 - 0.5
        // * 200/800 = 0.875 and the next gets 1 - 0.5 * 600/800 = 0.625, so one grows as the other
        // shrinks.
        float mov = 1;
        if (mScrollX < 0) {
            if (index == mCurrentIndex) {
                mov = 1 - MOVE_SCALE * (Math.abs(mScrollX) / PHOTO_WIDTH);
            } else if (index > mCurrentIndex) {
                mov = 1 - MOVE_SCALE * ((PHOTO_WIDTH - Math.abs(mScrollX)) / PHOTO_WIDTH);
            }
        }

        if (mScrollX > 0) {
            if (index == mCurrentIndex) {
                mov = 1 - MOVE_SCALE * (Math.abs(mScrollX) / PHOTO_WIDTH);
            } else if (index < mCurrentIndex) {
                mov = 1 - MOVE_SCALE * ((PHOTO_WIDTH - Math.abs(mScrollX)) / PHOTO_WIDTH);
            }
        }
        if (index == mCurrentIndex) {
            mVertexDrawer.setRotate(0, 0, mRotateAngle);
        }

        float scaleX, scaleY;
        if (mTextureScaleAnimation) {
            scaleX = mCurTextureScaleX * mov;
            scaleY = mCurTextureScaleY * mov;
        } else {
            textureScaleOn(canvas.getGL(), texture, index);
            scaleX = mTextureScaleX * mov;
            scaleY = mTextureScaleY * mov;
        }

        // When zoomed, the mov factor is divided back out, so a zoomed picture keeps its size
        // while panning; at scale 2 with mov 0.875, the result is just the fit scale times 2.
        if (index == mCurrentIndex) {
            scaleX *= mCurrentScale;
            scaleY *= mCurrentScale;
            if (mCurrentScale != 1) {
                scaleX /= mov;
                scaleY /= mov;
            }
        }

        mVertexDrawer.scale(scaleX, scaleY, 1);
        // During a cross-fade only the previous and current indexes are drawn; a dragged neighbour
        // is skipped until the fade ends.
        if (mSetIndexAnimation) {
            if (index == mPreviousIndex) {
                canvas.setAlpha(1 - mIndexAlphaValue);
                mVertexDrawer.draw(canvas, this.getBounds().left + (int) mScrollX,
                        this.getBounds().top, 0);
            } else if (index == mCurrentIndex) {
                canvas.setAlpha(mIndexAlphaValue);
                mVertexDrawer.draw(canvas, this.getBounds().left + (int) mScrollX
                        + PHOTO_WIDTH * (index - mCurrentIndex),
                        this.getBounds().top, 0);
            }
        } else {

            // After a thumbnail fallback, the full texture fades in over 500 ms while the
            // thumbnail fades out; at 250 ms both are drawn at alpha 0.5.
            ThumbAnimation showAnim = mThumbAnimationCache.get(filePath);
            if (showAnim != null && showAnim.mShowAnimation) {
                long curTime = System.currentTimeMillis();
                float alpha = 1;
                if (curTime - showAnim.startTime >= INDEX_ANIMATION_TIME) {
                    showAnim.mShowAnimation = false;
                } else {
                    alpha = (curTime - showAnim.startTime) / (float) INDEX_ANIMATION_TIME;
                    mRequestRender = true;
                }
                canvas.setAlpha(alpha);
                mVertexDrawer.draw(canvas, this.getBounds().left + (int) mScrollX
                        + PHOTO_WIDTH * (index - mCurrentIndex),
                        this.getBounds().top, 0);

                canvas.setAlpha(1 - alpha);
                drawThumbPicture(index, canvas);
            } else {
                // Both the page offset and the vertical pan are multiplied by the zoom; the next
                // item sits one PHOTO_WIDTH to the right of the current one.
                mVertexDrawer.draw(canvas, this.getBounds().left + (int) ((mScrollX + PHOTO_WIDTH
                        * (index - mCurrentIndex)) * mCurrentScale), this.getBounds().top
                        + (int) (mScrollY) * mCurrentScale, 0);
            }
        }
        // The drawer is shared by every picture in the frame, so scale, rotation and alpha are
        // reset for the next call.
        mVertexDrawer.scale(1, 1, 1);
        mVertexDrawer.setRotate(0, 0, 0);
        canvas.setAlpha(1);
    }

    /**
     * Same placement and paging shrink as drawPicture, but it uses the thumbnail drawer and
     * thumbScaleOn, so there is no rotation, and it draws only when bindForce succeeds.
     */
    private void drawThumbPicture(int index, GLCanvas canvas) {
        MediaItem mediaItem = mMediaItemList.get(index);
        String filePath = mediaItem.getPath().toString();
        Texture thumb = mThumbCache.get(filePath);
        if (thumb == null) {
            thumb = new ThumbTexture(mediaItem);
            mThumbCache.put(mediaItem.getPath().toString(), thumb);
        }
        mThumbVertexDrawer.setTexture(thumb);

        float mov = 1;
        if (mScrollX < 0) {
            if (index == mCurrentIndex) {
                mov = 1 - MOVE_SCALE * (Math.abs(mScrollX) / PHOTO_WIDTH);
            } else if (index > mCurrentIndex) {
                mov = 1 - MOVE_SCALE * ((PHOTO_WIDTH - Math.abs(mScrollX)) / PHOTO_WIDTH);
            }
        }

        if (mScrollX > 0) {
            if (index == mCurrentIndex) {
                mov = 1 - MOVE_SCALE * (Math.abs(mScrollX) / PHOTO_WIDTH);
            } else if (index < mCurrentIndex) {
                mov = 1 - MOVE_SCALE * ((PHOTO_WIDTH - Math.abs(mScrollX)) / PHOTO_WIDTH);
            }
        }

        float scaleX, scaleY;
        thumbScaleOn(canvas.getGL(), thumb, index);
        scaleX = mTextureScaleX * mov;
        scaleY = mTextureScaleY * mov;

        if (index == mCurrentIndex) {
            scaleX *= mCurrentScale;
            scaleY *= mCurrentScale;
            if (mCurrentScale != 1) {
                scaleX /= mov;
                scaleY /= mov;
            }
        }

        mThumbVertexDrawer.scale(scaleX, scaleY, 1);
        // bindForce is used here, unlike the plain bind for full textures, so the fallback path
        // has something to draw.
        if (canvas.getTextureManager().bindForce(thumb)) {
            if (mSetIndexAnimation) {
                if (index == mPreviousIndex) {
                    canvas.setAlpha(1 - mIndexAlphaValue);
                    mThumbVertexDrawer.draw(canvas, this.getBounds().left + (int) mScrollX,
                            this.getBounds().top, 0);
                } else if (index == mCurrentIndex) {
                    canvas.setAlpha(mIndexAlphaValue);
                    mThumbVertexDrawer
                            .draw(canvas, this.getBounds().left + (int) mScrollX + PHOTO_WIDTH
                                    * (index - mCurrentIndex), this.getBounds().top, 0);
                    // Locks the thumbnail for the current picture until updateAnimation ends the
                    // index fade, so drawPicture keeps falling back here.
                    mLockThumb = true;
                }
            } else {
                mThumbVertexDrawer
                        .draw(canvas, this.getBounds().left
                                + (int) ((mScrollX + PHOTO_WIDTH * (index - mCurrentIndex)) * mCurrentScale),
                                this.getBounds().top + (int) (mScrollY), 4);
            }
        }

        mThumbVertexDrawer.scale(1, 1, 1);
        canvas.setAlpha(1);
    }

    /**
     * Starts a scroller animation that brings the pan back within bounds or completes a page turn.
     * With width 800, a rightward fling of 800 px/s at mScrollX 100 gives a distance of 700, so
     * the scroll ends at 800 and updateAnimation switches to the previous picture.
     */
    private void bounce() {
        float scrollXDistance = 0;
        float scrollYDistance = 0;
        if (mDoBounce) {
            // Vertical pan outside mMinY..mMaxY is brought back to the nearer bound.
            if (mScrollY < mMinY || mScrollY > mMaxY) {
                if (mScrollY > mMaxY) {
                    scrollYDistance = mMaxY - mScrollY;
                } else {
                    scrollYDistance = mMinY - mScrollY;
                }
            }
            if (mScrollX < mMinX || mScrollX > mMaxX || Math.abs(mInitialVelocityX) > SCROLL_TO_NEXT_VELOCITY) {
                // The right-hand branch covers a pan past mMaxX or any rightward fling; everything
                // else, including a slow pan past mMinX, goes to the left-hand branch.
                if (mScrollX > mMaxX || mInitialVelocityX > 0) {
                    float hiddenDistance = mScrollX - PHOTO_WIDTH;
                    if (mCurrentIndex != 0 && mInitialVelocityX > 0 && mInitialVelocityX >= SCROLL_TO_NEXT_VELOCITY) {
                        Log.d(TAG, "==============bounce:to prev image================");
                        scrollXDistance = -hiddenDistance;
                    } else {
                        Log.d(TAG, "==============bounce:to cur image1================");
                        scrollXDistance = mMaxX - mScrollX;
                    }
                } else {
                    // A leftward fling from mScrollX -100 at width 800 gives a hidden distance of
                    // 700; scrolling by -700 reaches -800, which updateAnimation turns into the
                    // next picture.
                    float hiddenDistance = PHOTO_WIDTH + mScrollX;
                    if (mCurrentIndex != mMediaItemList.size() - 1 && mInitialVelocityX < 0 && mInitialVelocityX <= -SCROLL_TO_NEXT_VELOCITY) {
                        Log.d(TAG, "==============bounce:to next image================");
                        scrollXDistance = -hiddenDistance;
                    } else {
                        Log.d(TAG, "==============bounce:to cur image2================");
                        scrollXDistance = mMinX - mScrollX;
                    }
                }
            }
            if (scrollXDistance != 0 || scrollYDistance != 0) {
                Log.i(TAG, "totalDistanceX : " + scrollXDistance + " totalDistanceY : " + scrollYDistance);
                // The start positions are truncated to ints for the scroller while the distances
                // stay fractional.
                mScroller.bounce(scrollXDistance, (int) (mScrollX), scrollYDistance, (int) mScrollY);
            }
        }
    }

    /**
     * Runs at the start of each frame: it copies every running FloatAnim into its field, requests
     * another frame while any runs, and clears the flags of the ones that finished.
     */
    private void updateAnimation() {
        mRequestRender = false;
        if (mRotateAnimation) {
            mRotateAngle = mRotateFade.getCurValue();
            if (mRotateFade.isAnimating()) {
                mRequestRender = true;
            } else {
                mRotateAnimation = false;
            }
        }

        if (mTextureScaleAnimation) {
            mCurTextureScaleX = mScaleXFade.getCurValue();
            mCurTextureScaleY = mScaleYFade.getCurValue();

            if (mScaleXFade.isAnimating() || mScaleYFade.isAnimating()) {
                mRequestRender = true;
            } else {
                mTextureScaleAnimation = false;
            }
        }

        if (mSetIndexAnimation) {
            mIndexAlphaValue = mIndexFloatAnim.getCurValue();
            if (mIndexFloatAnim.isAnimating()) {
                mRequestRender = true;
            } else {
                mSetIndexAnimation = false;
                mLockThumb = false;
            }
        }

        if (mScaleAnimation) {
            mCurrentScale = mScaleFloatAnim.getCurValue();
            if (mScaleFloatAnim.isAnimating()) {
                mRequestRender = true;
            } else {
                mScaleAnimation = false;
            }

        }

        // While the scroller runs it owns the pan. Once it stops, a pan within 2 px of a full page
        // commits the switch; for example, at width 800, a mScrollX of 799 (at least 798) moves to
        // the previous index and resets the pan to 0.
        if (mScroller.computeScrollOffset()) {
            mScrollX = mScroller.getCurrX();
            mScrollY = mScroller.getCurrY();
            mRequestRender = true;
        } else if (mScrollX >= PHOTO_WIDTH - 2) {
            mScrollX = 0;
            mCurrentIndex--;
            // At either end of the list the index is clamped back without calling changeIndex, so
            // the picture's state is kept.
            if (mCurrentIndex < 0) {
                mCurrentIndex = 0;
            } else {
                mPreviousIndex = mCurrentIndex + 1;
                changeIndex();
            }
            mRequestRender = true;
        } else if (mScrollX <= -PHOTO_WIDTH + 2) {
            mScrollX = 0;
            mCurrentIndex++;
            if (mCurrentIndex >= mMediaItemList.size()) {
                mCurrentIndex = mMediaItemList.size() - 1;
            } else {
                mPreviousIndex = mCurrentIndex - 1;
                changeIndex();
            }
            mRequestRender = true;
        }

        mRenderFloatAnim.getCurValue();
        if (mRenderFloatAnim.isAnimating()) {
            mRequestRender = true;
        }
    }

    /**
     * Fits the thumbnail to the view by aspect ratio, then shrinks it when the thumbnail is larger
     * than the item's reported size. For a 400x300 thumb in an 800x480 view, scaleX is
     * 480*400/300/800 = 0.8; if the item is 200x150, both axes are multiplied by 150/480. Fill
     * mode leaves 1,1.
     */
    private void thumbScaleOn(GL11 gl, Texture thumbTexture, int index) {
        mTextureScaleX = 1;
        mTextureScaleY = 1;

        float TextureWidth = thumbTexture.mWidth;
        float TextureHeight = thumbTexture.mHeight;

        float mWidth = this.getWidth();
        float mHeight = this.getHeight();

        float rwidth = mMediaItemList.get(index).getWidth();
        float rheight = mMediaItemList.get(index).getHeight();

        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        if (thumbTexture == null || thumbTexture.mHeight == 0 || thumbTexture.mWidth == 0) {
            return;
        }

        if (index < 0 || mMediaItemList == null || index >= mMediaItemList.size() || mMediaItemList.get(index) == null) {
            return;
        }

        if (mIsFitWindows == false) {
            if (mWidth / mHeight >= TextureWidth / TextureHeight) {
                mTextureScaleX = mHeight * TextureWidth / TextureHeight / mWidth;
                mTextureScaleY = 1;
            } else {
                mTextureScaleX = 1;
                mTextureScaleY = mWidth * TextureHeight / TextureWidth / mHeight;
            }

            if (TextureWidth > rwidth && TextureHeight > rheight) {
                if (mWidth / mHeight >= TextureWidth / TextureHeight) {
                    mTextureScaleX *= rheight / mHeight;
                    mTextureScaleY *= rheight / mHeight;
                } else {
                    mTextureScaleX *= rwidth / mWidth;
                    mTextureScaleY *= rwidth / mWidth;
                }
            }
        }
    }

    /**
     * Fits the full texture to the view; quarter turns of the current picture use the swapped
     * aspect ratio. Textures smaller than the view are shown at pixel size: 400x240 in 800x480
     * first fits to 1,1, then both axes are multiplied by 240/480 = 0.5.
     */
    private void textureScaleOn(GL11 gl, Texture texture, int index) {
        mTextureScaleX = 1;
        mTextureScaleY = 1;

        float TextureWidth = texture.mWidth;
        float TextureHeight = texture.mHeight;

        float mWidth = this.getWidth();
        float mHeight = this.getHeight();

        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        if (texture == null || texture.mHeight == 0 || texture.mWidth == 0) {
            return;
        }

        // Fill mode stretches to the view, except that a quarter-turned current picture gets
        // mWidth/mHeight and mHeight/mWidth.
        if (mIsFitWindows == false) {
            if (mRotateState != 0 && mRotateState != 2 && index == mCurrentIndex) {
                if (mWidth / mHeight >= TextureHeight / TextureWidth) {
                    mTextureScaleX = TextureHeight / TextureWidth;
                    mTextureScaleY = mHeight / mWidth;
                } else {
                    mTextureScaleX = mWidth / mHeight;
                    mTextureScaleY = TextureWidth / TextureHeight;
                }
            } else {
                if (mWidth / mHeight >= TextureWidth / TextureHeight) {
                    mTextureScaleX = mHeight * TextureWidth / TextureHeight / mWidth;
                    mTextureScaleY = 1;
                } else {
                    mTextureScaleX = 1;
                    mTextureScaleY = mWidth * TextureHeight / TextureWidth / mHeight;
                }
            }

            if (TextureWidth < mWidth && TextureHeight < mHeight) {
                if (TextureWidth / mWidth > TextureHeight / mHeight) {
                    mTextureScaleX *= (TextureWidth / mWidth);
                    mTextureScaleY *= (TextureWidth / mWidth);
                } else {
                    mTextureScaleX *= (TextureHeight / mHeight);
                    mTextureScaleY *= (TextureHeight / mHeight);
                }
            }
        } else {
            if (mRotateState != 0 && mRotateState != 2 && index == mCurrentIndex) {
                mTextureScaleX = mWidth / mHeight;
                mTextureScaleY = mHeight / mWidth;
            }
        }
    }

    /**
     * Called after mRotateState has changed, so each case animates from the previous angle to the
     * new one. Wrapping to state 0 runs 270 to 360, which looks the same as 0, so the turn does
     * not spin backwards.
     */
    private void setRotateRightAnimation() {
        mRotateAnimation = true;
        switch (mRotateState) {
            case 0:
                mRotateFade.animateValue(270, 360, mRotateAnimationTime);
                break;

            case 1:
                mRotateFade.animateValue(0, 90, mRotateAnimationTime);
                break;

            case 2:
                mRotateFade.animateValue(90, 180, mRotateAnimationTime);
                break;

            case 3:
                mRotateFade.animateValue(180, 270, mRotateAnimationTime);
                break;

        }
    }

    /**
     * State 3 after wrapping from 0 animates 360 to 270 rather than going through negative angles.
     */
    private void setRotateLeftAnimation() {
        mRotateAnimation = true;
        switch (mRotateState) {
            case 0:
                mRotateFade.animateValue(90, 0, mRotateAnimationTime);
                break;

            case 1:
                mRotateFade.animateValue(180, 90, mRotateAnimationTime);
                break;

            case 2:
                mRotateFade.animateValue(270, 180, mRotateAnimationTime);
                break;

            case 3:
                mRotateFade.animateValue(360, 270, mRotateAnimationTime);
                break;
        }
    }

    /**
     * Computes the current picture's target fit scale like textureScaleOn and animates to it over
     * 500 ms from the scale now shown. It does nothing when the view has no size or the current
     * texture is not yet cached or sized.
     */
    private void setScaleAnimation() {
        Texture texture = null;

        float mWidth = this.getWidth();
        float mHeight = this.getHeight();

        if (mCurrentIndex < mMediaItemList.size() && mCurrentIndex >= 0) {
            texture = mTextureCache.get(mMediaItemList.get(mCurrentIndex).getPath().toString());
        }
        if (mWidth == 0 || mHeight == 0) {
            return;
        }

        if (texture == null || texture.mHeight == 0 || texture.mWidth == 0) {
            return;
        }

        // The starting point is the displayed scale, so a rotation started during another scale
        // animation continues smoothly.
        mPreTextureScaleX = mCurTextureScaleX;
        mPreTextureScaleY = mCurTextureScaleY;
        mTextureScaleX = 1;
        mTextureScaleY = 1;
        float TextureWidth = texture.mWidth;
        float TextureHeight = texture.mHeight;

        if (mIsFitWindows == false) {
            if (mRotateState != 0 && mRotateState != 2) {
                if (mWidth / mHeight >= TextureHeight / TextureWidth) {
                    mTextureScaleX = TextureHeight / TextureWidth;
                    mTextureScaleY = mHeight / mWidth;
                } else {
                    mTextureScaleX = mWidth / mHeight;
                    mTextureScaleY = TextureWidth / TextureHeight;
                }
            } else {
                if (mWidth / mHeight >= TextureWidth / TextureHeight) {
                    mTextureScaleX = mHeight * TextureWidth / TextureHeight / mWidth;
                    mTextureScaleY = 1;
                } else {
                    mTextureScaleX = 1;
                    mTextureScaleY = mWidth * TextureHeight / TextureWidth / mHeight;
                }
            }

            if (TextureWidth < mWidth && TextureHeight < mHeight) {
                if (TextureWidth / mWidth > TextureHeight / mHeight) {
                    mTextureScaleX *= (TextureWidth / mWidth);
                    mTextureScaleY *= (TextureWidth / mWidth);
                } else {
                    mTextureScaleX *= (TextureHeight / mHeight);
                    mTextureScaleY *= (TextureHeight / mHeight);
                }
            }
        } else {
            if (mRotateState != 0 && mRotateState != 2) {
                mTextureScaleX = mWidth / mHeight;
                mTextureScaleY = mHeight / mWidth;
            }
        }

        mTextureScaleAnimation = true;
        Log.i(TAG, "setScaleAnimation");
        mScaleXFade.animateValue(mPreTextureScaleX, mTextureScaleX, 500);
        mScaleYFade.animateValue(mPreTextureScaleY, mTextureScaleY, 500);
    }

    /**
     * Sets mCurTextureScaleX/Y directly, without animation, as the baseline that setScaleAnimation
     * later animates from; drawPicture calls it once per index change.
     */
    private void initScaleAnimation(Texture texture) {
        Log.i(TAG, "initScaleAnimation");
        float TextureWidth = texture.mWidth;
        float TextureHeight = texture.mHeight;
        Log.i(TAG, "TextureWidth" + TextureWidth);
        Log.i(TAG, "TextureHeight" + TextureHeight);
        float mWidth = this.getWidth();
        float mHeight = this.getHeight();

        if (mIsFitWindows == false) {
            if (mRotateState != 0 && mRotateState != 2) {
                if (mWidth / mHeight >= TextureHeight / TextureWidth) {
                    mCurTextureScaleX = mHeight / mWidth;
                    mCurTextureScaleY = TextureHeight / TextureWidth;
                } else {
                    mCurTextureScaleX = TextureWidth / TextureHeight;
                    mCurTextureScaleY = mWidth / mHeight;
                }
            } else {
                if (mWidth / mHeight >= TextureWidth / TextureHeight) {
                    mCurTextureScaleX = mHeight * TextureWidth / TextureHeight / mWidth;
                    mCurTextureScaleY = 1;
                } else {
                    mCurTextureScaleX = 1;
                    mCurTextureScaleY = mWidth * TextureHeight / TextureWidth / mHeight;
                }
            }

            if (TextureWidth < mWidth && TextureHeight < mHeight) {
                if (TextureWidth / mWidth > TextureHeight / mHeight) {
                    mCurTextureScaleX *= (TextureWidth / mWidth);
                    mCurTextureScaleY *= (TextureWidth / mWidth);
                } else {
                    mCurTextureScaleX *= (TextureHeight / mHeight);
                    mCurTextureScaleY *= (TextureHeight / mHeight);
                }
            }
        } else {
            if (mRotateState != 0 && mRotateState != 2) {
                mCurTextureScaleX = mWidth / mHeight;
                mCurTextureScaleY = mHeight / mWidth;
            } else {
                mCurTextureScaleX = 1;
                mCurTextureScaleY = 1;
            }
        }
    }

    // Sets the allowed scroll range for the given zoom factor
    private void calculateTranslateByScale(float scale) {
        if (scale <= 1) {
            mMinX = 0;
            mMaxX = 0;
            mMinY = 0;
            mMaxY = 0;
        } else {
            mMinX = -(scale - 1) * PHOTO_WIDTH / 2;
            mMaxX = (scale - 1) * PHOTO_WIDTH / 2;
            mMinY = -(scale - 1) * PHOTO_HEIGHT / 2;
            mMaxY = (scale - 1) * PHOTO_HEIGHT / 2;
        }

    }

    /**
     * Pinch zoom that keeps the picture point under the fingers' focus fixed while the scale
     * changes.
     */
    private class ScaleDetectorListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        // Initialize with values when touch-down
        private float mToScale;

        // Parameters for calculation during touch-move
        float mFocusBitmapX;
        float mFocusBitmapY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.d(TAG, "==========================onScaleBegin=========================");
            mToScale = mCurrentScale;
            // Converts the focus to picture coordinates relative to the centre, undoing zoom and
            // pan; Y is flipped because screen Y grows downward.
            mFocusBitmapX = ((detector.getFocusX() - PHOTO_WIDTH / 2.0f) / mCurrentScale - mScrollX);
            mFocusBitmapY = ((PHOTO_HEIGHT / 2.0f - detector.getFocusY()) / mCurrentScale + mScrollY);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d(TAG, "==========================onScaleEnd=========================");
            mDoBounce = true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float scale = detector.getScaleFactor();
            // The scale factor is cumulative since the pinch began, and it is clamped to 0.75..4
            // on every step.
            mToScale *= scale;

            if (mToScale < MIN_SCALE_MULTIPLE) {
                mToScale = MIN_SCALE_MULTIPLE;
            }
            if (mToScale > MAX_SCALE_MULTIPLE) {
                mToScale = MAX_SCALE_MULTIPLE;
            }
            mCurrentScale = mToScale;
            // A zero-length animation keeps mScaleFloatAnim in step, so later zoomIn or double-tap
            // reads start from the pinch scale.
            mScaleFloatAnim.animateValue(mCurrentScale, mCurrentScale, 0);
            calculateTranslateByScale(mCurrentScale);

            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // Solves for the pan that puts the focus point back under the fingers: with width 800,
            // focus X 600 gives a picture X of 200, and at scale 2 the pan becomes 600-400 = 200,
            // 200/2 - 200 = -100.
            mScrollX = ((focusX - PHOTO_WIDTH / 2.0f) / mToScale) - mFocusBitmapX;
            mScrollY = mFocusBitmapY - (PHOTO_HEIGHT / 2 - focusY) / mToScale;

            invalidate();

            return true;
        }
    }

    /**
     * Creates the pinch detector once; the flag is set to true right after the feature query, so
     * the detector is created whatever the query returns.
     */
    private void updateMultiTouchSupport(Context context) {
        mSupportMultiTouch = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        mSupportMultiTouch = true;

        if (mSupportMultiTouch && mScaleDetector == null) {
            mScaleDetector = new ScaleGestureDetector(context, new ScaleDetectorListener());
        } else if (!mSupportMultiTouch && mScaleDetector != null) {
            mScaleDetector = null;
        }

    }

    /**
     * Clamps the target, animates from the shown scale over SCALE_ANIMATION_TIME, sets pan bounds
     * for the target scale, and bounces the pan into them; zoomOut at 0.75 clamps 0.5 back to
     * 0.75.
     */
    private void zoom(float zoomTo) {
        mScaleAnimation = true;
        mCurrentScale = mScaleFloatAnim.getCurValue();
        if (zoomTo < MIN_SCALE_MULTIPLE) {
            zoomTo = MIN_SCALE_MULTIPLE;
        }
        if (zoomTo > MAX_SCALE_MULTIPLE) {
            zoomTo = MAX_SCALE_MULTIPLE;
        }
        mScaleFloatAnim.animateValue(mCurrentScale, zoomTo, SCALE_ANIMATION_TIME);
        calculateTranslateByScale(zoomTo);
        bounce();
        invalidate();
    }

    /**
     * Same as zoom(float) with a caller-chosen duration in milliseconds.
     */
    private void zoom(float zoomTo, int time) {
        mScaleAnimation = true;
        mCurrentScale = mScaleFloatAnim.getCurValue();
        if (zoomTo < MIN_SCALE_MULTIPLE) {
            zoomTo = MIN_SCALE_MULTIPLE;
        }
        if (zoomTo > MAX_SCALE_MULTIPLE) {
            zoomTo = MAX_SCALE_MULTIPLE;
        }
        mScaleFloatAnim.animateValue(mCurrentScale, zoomTo, time);
        calculateTranslateByScale(zoomTo);
        bounce();
        invalidate();
    }

    /**
     * Rebuilds the info texture only when the index changes, and uploads it on every call.
     * Metadata is filled only for a positive size: 1,572,864 bytes is 1536 K, above 1024, so it
     * shows as 1.5M, while 512,000 bytes shows as 500K.
     */
    private Texture getInfoTexture(int index) {
        if (mInfoTextureIndex != index || mInfoTexture == null) {
            if (mMediaItemList == null || index < 0 || index >= mMediaItemList.size()) {
                return null;
            }

            MediaItem mediaItem = mMediaItemList.get(index);
            if (mediaItem == null) {
                return null;
            }

            String resolution = null;
            String modtime = null;
            String filesize = null;
            String sName = mediaItem.getFilePath();

            if (mediaItem.getSize() > 0) {
                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DecimalFormat mDF = new DecimalFormat("0.##");

                Date d = new Date(mediaItem.getDateInMs());
                modtime = mDateFormat.format(d);
                resolution = mediaItem.getWidth() + "X" + mediaItem.getHeight();
                if (mediaItem.getSize() / 1024.0 > 1024) {
                    filesize = mDF.format((mediaItem.getSize() / 1024.0) / 1024.0) + "M";
                } else {
                    filesize = mDF.format(mediaItem.getSize() / 1024.0) + "K";
                }
            }

            mInfoTextureIndex = index;
            mInfoTexture = new PhotoInfoTexture(glContext().uiContext(),
                    isJpegImage(mediaItem), sName, filesize, modtime, resolution, mediaItem);
        }

        if (mInfoTexture != null) {
            glContext().glCanvas().getTextureManager().uploadTexture(mInfoTexture);
        }
        return mInfoTexture;
    }

    /**
     * Case-insensitive check of the MIME type; a null item or null type counts as not JPEG.
     */
    private boolean isJpegImage(MediaItem item) {
        if (item != null) {
            String type = item.getMimeType();
            return type != null && type.equalsIgnoreCase("image/jpeg");
        }
        return false;
    }

    /**
     * The info panel fades together with the thumbnail strip by sharing its alpha.
     */
    private void drawInfo(GLCanvas canvas, int index) {
        Texture texture;
        float alpha = mThumbGridAdapter.getThumbGridAlpha();
        texture = getInfoTexture(index);
        canvas.setAlpha(alpha);
        if (canvas.getTextureManager().bind(texture)) {
            canvas.draw3D(texture, 5, mWorkContext.mPhotoActionBar.getHeight() + 5, SINGLE_VIEW_Z, 332,
                    215);
        }

        canvas.setAlpha(1);

    }

    /**
     * Resets rotation, zoom, vertical pan and pan bounds for the new current picture, then
     * re-registers the neighbour prefetch. It calls mBarStatusListener and mThumbGridView without
     * null checks, so both must be set first.
     */
    private void changeIndex() {
        mRotateState = 0;
        mRotateAngle = 0;
        mScrollY = 0;
        mNeedInitScale = true;
        mScaleFloatAnim.animateValue(1, 1, 0);
        mCurrentScale = 1;
        calculateTranslateByScale(mCurrentScale);

        if (mMediaItemList != null && mMediaItemList.size() > mCurrentIndex) {

            mBarStatusListener.setFileName(mMediaItemList.get(mCurrentIndex).getName(),
                    mCurrentIndex);

            mThumbGridAdapter.setCurrentIndex(mCurrentIndex);
        }

        glContext().addIdleListener(mGLIdleListener);
        mThumbGridView.setSelectedItem(mCurrentIndex);
    }

    /**
     * On GL idle, primes the textures of the items just before and after the current one if they
     * are not cached, so paging to them shows the full picture sooner.
     */
    private GLContext.GLIdleListener mGLIdleListener = new GLContext.GLIdleListener() {
        public boolean onGLIdle(GLContext glContext, GLCanvas canvas) {
            TextureManager manager = canvas.getTextureManager();
            int index = mCurrentIndex;
            if (index - 1 >= 0 && index - 1 < mMediaItemList.size()) {
                MediaItem mediaItem = mMediaItemList.get(index - 1);
                Texture texture = mTextureCache.get(mediaItem.getPath().toString());
                if (texture == null) {
                    // Garbage is collected before each new neighbour texture is allocated.
                    System.gc();
                    texture = new MediaItemTexture(mediaItem);
                    manager.prime(texture, true);
                    mTextureCache.put(mediaItem.getPath().toString(), texture);
                }
            }
            if (index + 1 >= 0 && index + 1 < mMediaItemList.size()) {
                MediaItem mediaItem = mMediaItemList.get(index + 1);
                Texture texture = mTextureCache.get(mediaItem.getPath().toString());
                if (texture == null) {
                    System.gc();
                    texture = new MediaItemTexture(mediaItem);
                    manager.prime(texture, true);
                    mTextureCache.put(mediaItem.getPath().toString(), texture);
                }
            }
            return false;
        }
    };

    /**
     * Lists image files directly in dirPath by case-sensitive extension, in whatever order
     * listFiles returns, and stops after 256 entries. If the opened file lies beyond entry 256, it
     * is never reached and mExternalIndex keeps its old value.
     */
    private ArrayList<MediaItem> scanDirFile(String dirPath) {
        ArrayList<MediaItem> dirFileList = new ArrayList<MediaItem>();
        File dirFile = new File(dirPath);
        if (dirFile.isDirectory()) {
            FileFilter filter = new FileFilter() {

                public boolean accept(File pathname) {
                    if (!pathname.isDirectory()) {
                        String name = pathname.getName();
                        return name.endsWith(".jpg") || name.endsWith(".gif")
                                || name.endsWith(".jpeg") || name.endsWith(".bmp")
                                || name.endsWith(".png");
                    }
                    return false;
                }
            };
            File[] fileArray = dirFile.listFiles(filter);
            if (fileArray != null) {
                int len = fileArray.length;
                for (int i = 0; i < len; i++) {
                    if (i == 256) {
                        return dirFileList;
                    }
                    File tmpFile = fileArray[i];
                    Uri fullImagePath = Uri.parse("file://" + tmpFile.getPath());
                    MediaItem item;
                    // The opened file keeps its existing list item and records its position, so
                    // the item shown before the scan stays the same object.
                    if (fullImagePath.getPath().endsWith(mExternalUri.getPath())) {
                        item = mMediaItemList.get(0);
                        mExternalIndex = i;
                    } else {
                        Path virtualPath = Path.fromString(fullImagePath.getPath());
                        item = (VirtualLocalImage) virtualPath.getObject();
                        if (item == null) {
                            item = new VirtualLocalImage(virtualPath, fullImagePath);
                        }
                    }

                    dirFileList.add(item);
                }
            }
        }
        return dirFileList;
    }

    /**
     * Gesture callbacks arrive on the UI thread; each one that changes view state holds the
     * render-thread lock so a frame never sees a half-updated pan or index.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A confirmed single tap toggles the bars, the thumbnail strip and the play button
         * together.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            glContext().lockRenderThread();
            try {
                if (mBarStatusListener != null) {
                    mThumbGridAdapter.changeThumbBarStatus();
                    mBarStatusListener.onBarStatusChange();
                    mPlayButton.setVisibility(!mPlayButton.isVisibility());
                    invalidate();
                }
            } finally {
                glContext().unlockRenderThread();
            }
            return true;
        }

        /**
         * Called by MyGestureDetector on a release that is not a fling; clearing the velocity
         * makes bounce only snap back, never page.
         */
        public void onTapUp(MotionEvent ev) {
            glContext().lockRenderThread();
            try {
                mNeedGC = true;
                mInitialVelocityX = 0;
                if (mScroller.isFinished()) {
                    bounce();
                }
            } finally {
                glContext().unlockRenderThread();
            }
            invalidate();
        }

        /**
         * At scale 1, zooms to 2 and scrolls so the tapped point stays put; with width 800, a tap
         * at X 600 gives a picture X of 200, and the pan target is 200/2 - 200 = -100. At any
         * other scale it zooms back to 1.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            glContext().lockRenderThread();
            try {
                mCurrentScale = mScaleFloatAnim.getCurValue();
                if (mCurrentScale == 1) {
                    zoom(2f);
                    float mFocusBitmapX = ((e.getX() - PHOTO_WIDTH / 2f) / 1f - mScrollX);
                    float mFocusBitmapY = ((PHOTO_HEIGHT / 2f - e.getY()) / 1f + mScrollY);
                    float oldfx = e.getX();
                    float oldfy = e.getY();
                    float fx = ((oldfx - PHOTO_WIDTH / 2f) / 2f - mFocusBitmapX);
                    float fy = (mFocusBitmapY - (PHOTO_HEIGHT / 2f - oldfy) / 2f);
                    mScroller.startScroll((int) mScrollX, (int) mScrollY, (int) (fx - mScrollX),
                            (int) (fy - mScrollY), SCALE_ANIMATION_TIME);
                } else {
                    zoom(1f);
                }
            } finally {
                glContext().unlockRenderThread();
            }
            invalidate();
            return true;
        }

        /**
         * Records the fling velocity and lets bounce decide between completing a page turn and
         * snapping back.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            glContext().lockRenderThread();
            try {
                mInitialVelocityX = (int) velocityX;
                bounce();
            } finally {
                glContext().unlockRenderThread();
            }
            invalidate();
            return true;
        }

        /**
         * Moves the pan by finger distance divided by zoom, clamps only Y, and pages once X passes
         * half a width. With width 800, a pan of -410 moves to the next index with pan 390, so the
         * incoming picture stays where it was on screen.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            glContext().lockRenderThread();
            try {
                mScrollX += -distanceX / mCurrentScale;
                mScrollY += -distanceY / mCurrentScale;

                if (mScrollY < mMinY) {
                    mScrollY = mMinY;
                } else if (mScrollY > mMaxY) {
                    mScrollY = mMaxY;
                }

                if (mScrollX < -PHOTO_WIDTH / 2) {
                    mCurrentIndex += 1;
                    // On the last item the index is clamped and the pan is kept, so the picture
                    // can be pulled past the edge until bounce returns it.
                    if (mCurrentIndex >= mMediaItemList.size()) {
                        mCurrentIndex = mMediaItemList.size() - 1;
                    } else {
                        mScrollX += PHOTO_WIDTH;
                        mPreviousIndex = mCurrentIndex - 1;
                        changeIndex();
                    }

                }
                if (mScrollX > PHOTO_WIDTH / 2) {
                    mCurrentIndex -= 1;
                    if (mCurrentIndex < 0) {
                        mCurrentIndex = 0;
                    } else {
                        mScrollX -= PHOTO_WIDTH;
                        mPreviousIndex = mCurrentIndex + 1;
                        changeIndex();
                    }
                }
                // Collects garbage once per drag, at its first move.
                if (mNeedGC) {
                    System.gc();
                    mNeedGC = false;
                }
            } finally {
                glContext().unlockRenderThread();
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            glContext().lockRenderThread();
            glContext().unlockRenderThread();
            invalidate();
            return true;
        }

        /**
         * Re-arms the once-per-drag garbage collection in onScroll.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mNeedGC = true;
            return true;
        }
    }

    /**
     * GestureDetector that also reports non-fling releases to onTapUp, which the base class has no
     * callback for.
     */
    private class MyGestureDetector extends GestureDetector {
        int minimumFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();

        private VelocityTracker velocityTracker;
        MyGestureListener myGestureListener;

        public MyGestureDetector(Context context, MyGestureListener listener, Handler handler,
                boolean ignoreMultitouch) {
            super(context, listener, handler, ignoreMultitouch);
            myGestureListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {

            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            // Every event is added to the tracker before the base class handles it, so velocity
            // covers the whole gesture.
            velocityTracker.addMovement(ev);
            boolean ret = super.onTouchEvent(ev);

            if (ev.getAction() == MotionEvent.ACTION_UP) {
                final VelocityTracker vTracker = velocityTracker;
                int velocityDuration = 1000;
                vTracker.computeCurrentVelocity(velocityDuration, minimumFlingVelocity);

                float velocityY = vTracker.getYVelocity();
                float velocityX = vTracker.getXVelocity();

                if ((Math.abs(velocityY) > minimumFlingVelocity)
                        || (Math.abs(velocityX) > minimumFlingVelocity)) {
                    // onTapUp will not be invoked from myGestureListener
                } else {
                    myGestureListener.onTapUp(ev);
                }
            }
            return ret;
        }
    }

    /**
     * Starts from the play button's surface rectangle when the button exists.
     */
    @Override
    protected void getFocusReferenceRect(Rect out) {
        if (mPlayButton != null) {
            mPlayButton.getSurfaceRect(out);
        }
        out.intersect(2, 2, 2, 2);
    }

    /**
     * When the view gains focus while the play button is showing, focus passes to the thumbnail
     * strip so key navigation moves through thumbnails.
     */
    @Override
    protected void onFocusChanged(boolean gain) {
        if (gain) {
            if (mPlayButton.isVisibility()) {
                mThumbGridView.requestFocus();
            }
        }
    }

    /**
     * With the play button hidden it returns false so the caller handles back; otherwise it hides
     * the bars and returns true, even if the listener is null.
     */
    public boolean onBackPressed() {
        boolean result = false;

        if (!mPlayButton.isVisibility()) {
            return result;
        }

        glContext().lockRenderThread();
        try {
            if (mBarStatusListener != null) {
                mThumbGridAdapter.changeThumbBarStatus();
                mBarStatusListener.onBarStatusChange();
                mPlayButton.setVisibility(false);
                requestFocus();
                invalidate();
            }
        } catch (Exception e) {
        } finally {
            glContext().unlockRenderThread();
            result = true;
        }

        return result;
    }

    /**
     * On key-up, centre/enter shows the bars and back/escape hides them, returning true at once.
     * Zoom and paging keys act and then fall through, like every other event, to the superclass,
     * whose result is returned.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {
        boolean result = true;
        final int keyCode = event.getKeyCode();

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && !mPlayButton.isVisibility())
                    || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !mPlayButton.isVisibility())
                    || ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE)
                            && mPlayButton.isVisibility())) {

                glContext().lockRenderThread();
                try {
                    if (mBarStatusListener != null) {
                        mThumbGridAdapter.changeThumbBarStatus();
                        mBarStatusListener.onBarStatusChange();
                        mPlayButton.setVisibility(!mPlayButton.isVisibility());
                        if (mPlayButton.isVisibility()) {
                            mThumbGridView.requestFocus();
                        } else {
                            requestFocus();
                        }
                        invalidate();
                    }
                } finally {
                    glContext().unlockRenderThread();
                }
                return result;
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_ZOOM_IN:
                    zoomIn();
                    break;
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    zoomOut();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    // DPAD navigation only works while the play button is hidden
                    if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || !mPlayButton.isVisibility()) {
                        if (mMediaItemList != null
                                && (mCurrentIndex + 1) < mMediaItemList.size()) {
                            System.gc();
                            setIndex(mCurrentIndex + 1);
                        } else {
                            // At either end of the list a short toast appears instead of paging.
                            glContext().getToast().stringShow(R.string.is_last_image, 500);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (keyCode == KeyEvent.KEYCODE_PAGE_UP || !mPlayButton.isVisibility()) {
                        if (mMediaItemList != null
                                && (mCurrentIndex - 1) >= 0) {
                            System.gc();
                            setIndex(mCurrentIndex - 1);
                        } else {
                            glContext().getToast().stringShow(R.string.is_first_image, 500);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        result = super.onKeyEvent(event);
        return result;
    }

    /**
     * Callback the thumbnail adapter uses to report the clicked thumbnail's index.
     */
    public static interface ThumbListener {

        public void onClick(int index);
    }

    /**
     * Per-path fade state: startTime is a currentTimeMillis stamp, and mShowAnimation stays true
     * until 500 ms have passed since it.
     */
    static class ThumbAnimation {

        long startTime;
        boolean mShowAnimation = false;
    }

}
