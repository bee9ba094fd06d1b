/*
 * Edits doodles over a photo: touches select, move or rubber-band objects, or draw freehand paths
 * in paint mode, and menu calls add balloons, stickers and titles or remove, clear, undo and redo
 * them. Every change is a command kept in a CommandHistoryManager and applied to an ObjectManager.
 * The ObjectManager holds the ordered object list and the current and previous selection. To avoid
 * redrawing every object each frame, objects below the selection are cached in a back bitmap and
 * those above it in a front bitmap. onDraw composites back, the live selected object and front.
 * Both bitmaps are created in onSizeChanged, so drawing and cache rebuilds need layout to have run
 * first.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.photo.photoeditor.actions.FullscreenToolView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DoodleView extends FullscreenToolView {

    public static final String TAG = "DoodleView";
    public static final int DOODLE_EDIT = 0;
    public static final int DOODLE_SHOW = 1;

    static {
        // Loaded once when the class is first initialized, before any instance is built.
        System.loadLibrary("svgandroid");
    }

    private String mCurFilePath = null;

    private int mPathColor = Color.BLACK;
    private float mPathWidth = 5;
    /**
     * Pixels a finger must travel in one move event, outside paint mode, before the touch counts
     * as a drag rather than a tap.
     */
    private static final float TOUCH_TOLERANCE = 10;
    /**
     * Minimum per-axis travel, in pixels, before paint mode adds another segment to the freehand
     * path.
     */
    private static final float PAINT_TOLERANCE = 4;
    private boolean mTouchMoved = false;
    /**
     * Set on ACTION_UP and cleared on ACTION_DOWN; selection handles are drawn only while it is
     * set, and the rubber band only while it is clear.
     */
    private boolean mTouchUp = false;

    private float mX, mY;

    private Bitmap mBackground = null;
    /**
     * Holds every object drawn before the current selection; with no selection it holds all of
     * them.
     */
    private Bitmap mBitmapBack;
    /**
     * Holds objects that come after the current selection in the list, so they are painted over
     * the object being edited.
     */
    private Bitmap mBitmapFront;
    /**
     * -1 marks that no rubber-band selection has started; touch_start stores the start corner here
     * when the touch hits no object.
     */
    private float mTouchRectX = -1;
    private float mTouchRectY = -1;

    private Canvas mCanvasBack;
    private Canvas mCanvasFront;
    private Paint mBitmapPaint;
    private Paint mTouchRectPaint;
    private DashPathEffect mTouchRectEffect;

    private Path mPath;
    private Paint mPathPaint;

    private RectF mTouchRectF;

    /**
     * Pending change for the selected object, built on touch down and stored in history only when
     * a drag ends.
     */
    private ChangeCommand mChangeCmd;
    private CommandHistoryManager mCmdManager = new CommandHistoryManager();

    private boolean mPaintMode = false;

    public int mHeight;
    public int mWidth;
    public int mShowHeight;
    public int mShowWidth;

    private final Matrix drawingMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();

    private Paint mPaint;

    /**
     * DOODLE_EDIT draws and takes touches; DOODLE_SHOW skips the cached layers and passes touches
     * to the superclass.
     */
    private int mViewType;
    private ObjectManager mObjectManager;

    private OnDoodleChangeListener listener;

    public void setOnDoodleChangeListener(OnDoodleChangeListener listener) {
        this.listener = listener;
    }

    public void setOnCommandStatusChangeListener(CommandHistoryManager.OnCommandStatusChangeListener listener) {
        mCmdManager.setOnCommandStatusChangeListener(listener);
    }

    private OnDoodleStatusListener mOnDoodleStatusListener;

    public void setOnDoodleStatusListener(OnDoodleStatusListener listener) {
        mOnDoodleStatusListener = listener;
    }

    /**
     * Hands the whole object list to the caller and leaves the manager with a new empty list and
     * no selection. Sticker rasters are released first, so the returned stickers have no raster.
     * Returns null when there is no manager.
     */
    public Vector<DoodleObject> getDoodles() {
        Vector<DoodleObject> vector = null;
        if (this.mObjectManager != null) {
            vector = this.mObjectManager.mObjectList;
            this.mObjectManager.mObjectList = new Vector<>();
            this.mObjectManager.mCurObject = null;
            notifyDoodleObjectChange();
            this.mObjectManager.mPrevObject = null;
            if(!vector.isEmpty()){
                int size = vector.size();
                for(int i = 0; i < size; i++){
                    DoodleObject obj = vector.get(i);
                    // type 3: sticker
                    if(obj.getDoodleType() == DoodleObject.TYPE_STICKER){
                        ((StickerObject)obj).destroySvgRaster();
                    }
                }
            }
        }
        return vector;
    }


    public void forceRefresh() {
        inputObject();
        invalidate();
    }

    public DoodleView(Context context, AttributeSet attr) {
        super(context, attr);

        // Software layer; the view draws through its own bitmaps and Canvas objects.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        HandleBitmap.init(context);
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPath = new Path();
        mPathPaint = new Paint();
        mPathPaint.setColor(mPathColor);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeWidth(mPathWidth);

        mCanvasBack = new Canvas();
        mCanvasFront = new Canvas();
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(4);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(18);

        mPoints = new Vector<Float>();

        mTouchRectPaint = new Paint(Paint.DITHER_FLAG);
        // Dashes 5 px on and 5 px off, with phase 1, for the gray rubber-band rectangle.
        mTouchRectEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        mTouchRectPaint.setPathEffect(mTouchRectEffect);
        mTouchRectPaint.setColor(Color.GRAY);
        mTouchRectPaint.setStyle(Paint.Style.STROKE);
        mTouchRectPaint.setStrokeWidth(2);
        mViewType = DOODLE_EDIT;

        mTouchRectF = new RectF();
        mObjectManager = new ObjectManager();
    }

    /**
     * Canvases are first pointed at the shared 1x1 bitmap so neither one still holds a bitmap that
     * is recycled below. After this call the canvases are null, so onSizeChanged must not run
     * again on this instance.
     */
    public void deinit() {
        if (this.mCanvasBack != null) {
            mCanvasBack.setBitmap(mBitmapFree);
            this.mCanvasBack = null;
        }

        if (this.mCanvasFront != null) {
            mCanvasFront.setBitmap(mBitmapFree);
            this.mCanvasFront = null;
        }

        if (this.mBackground != null) {
            this.mBackground.recycle();
            this.mBackground = null;
        }
        if (this.mBitmapBack != null) {
            this.mBitmapBack.recycle();
            this.mBitmapBack = null;
        }

        if (this.mBitmapFront != null) {
            this.mBitmapFront.recycle();
            this.mBitmapFront = null;
        }
    }

    public void inputObject() {
    }

    public void outputObject() {
    }

    public void updateObjectRelative() {
        this.mObjectManager.finalizeSupply(this.mWidth, this.mHeight,
                this.mShowWidth, this.mShowHeight);
    }

    public void updateObjectAbsolute() {
        this.mObjectManager.initSupply(this.mWidth, this.mHeight, this.mShowWidth, this.mShowHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs with the old width, height and display size, before they are overwritten;
        // updateObjectAbsolute below then runs with the new ones. Reversing the order would give
        // both calls the new sizes.
        updateObjectRelative();

        mWidth = w;
        mHeight = h;

        mShowWidth = (int) displayBounds.width();
        mShowHeight = (int) displayBounds.height();

        updateObjectAbsolute();

        if (mBitmapBack != null) {
            mBitmapBack.recycle();
            mBitmapBack = null;
        }

        if (mBitmapFront != null) {
            mBitmapFront.recycle();
            mBitmapFront = null;
        }
        // Layer bitmaps are sized to the whole view, not to the photo, so object coordinates are
        // view pixels.
        mBitmapBack = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvasBack.setBitmap(mBitmapBack);
        mBitmapFront = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvasFront.setBitmap(mBitmapFront);
        // Refills the new, empty layers from the object list; in show mode they stay empty and
        // onDraw does not use them.
        if (mViewType == DOODLE_EDIT)
            updateCacheBitmap(true);

        RectF drawingBounds = new RectF(0, 0, getPhotoWidth(), getPhotoHeight());
        if (!drawingBounds.isEmpty()) {
            // Maps the unit square onto the photo: for a 2000x1000 photo, (0.5, 0.5) becomes
            // (1000, 500). Skipped when the photo has no size, which leaves the previous mapping.
            drawingMatrix.setRectToRect(new RectF(0, 0, 1, 1), drawingBounds,
                    Matrix.ScaleToFit.FILL);
        }

        // Maps photo pixels onto the display bounds taken from the superclass.
        displayMatrix.setRectToRect(drawingBounds, displayBounds,
                Matrix.ScaleToFit.FILL);


    }

    /**
     * Placeholder target for deinit, shared by all instances.
     */
    private static Bitmap mBitmapFree = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    private static final int VIEWER_IMAGE_MAX_WIDTH = 1280;
    private static final int VIEWER_IMAGE_MAX_HEIGHT = 1280;
    public static final int SCREEN_WIDTH = 800;
    public static final int SCREEN_HEIGHT = 480;
    private Vector<Float> mPoints;

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing can be drawn before onSizeChanged has created the back bitmap.
        if (mObjectManager == null || mBitmapBack == null)
            return;
        if (this.mViewType == DOODLE_EDIT) {
            if (this.mObjectManager.mCurObject == null) {
                canvas.drawBitmap(this.mBitmapBack, 0, 0, mBitmapPaint);
            } else {
                canvas.drawBitmap(this.mBitmapBack, 0f, 0f, mBitmapPaint);

                // The selected object is drawn live on every frame, so moving it never needs a
                // cache rebuild.
                this.mObjectManager.mCurObject.draw(canvas, mPaint);

                Vector<DoodleObject> list = this.mObjectManager.mObjectList;
                // If the selection is last in the list, nothing lies above it and the front layer
                // is empty, so it is skipped.
                if (list.lastElement() != this.mObjectManager.mCurObject) {
                    canvas.drawBitmap(this.mBitmapFront, 0, 0, mBitmapPaint);
                }
            }
        }

        // In paint mode the stroke in progress is drawn live with the current color and width,
        // which may change between strokes.
        if (mPaintMode) {
            mPathPaint.setColor(mPathColor);
            mPathPaint.setStrokeWidth(mPathWidth);
            canvas.drawPath(mPath, mPathPaint);
        } else if (!mTouchUp && (mTouchRectX != -1)) {
            canvas.drawRect(mTouchRectF, mTouchRectPaint);
        }

        if (mTouchUp) {
            mPaint.setAlpha(255);
            if (this.mObjectManager.mCurObject != null)
                this.mObjectManager.mCurObject.drawHandleBitmap(this, canvas, mPaint);
        }
    }

    /**
     * Paints every object in list order onto the given canvas, so later objects cover earlier
     * ones.
     */
    public void drawDoodle(Canvas canvas, Paint paint) {
        if (mObjectManager == null || mObjectManager.mObjectList.isEmpty())
            return;
        int size = this.mObjectManager.mObjectList.size();
        for (int i = 0; i < size; i++) {
            DoodleObject currObj = this.mObjectManager.mObjectList.get(i);
            currObj.draw(canvas, mPaint);
        }
    }

    /**
     * A touch on the current selection's handle keeps that selection and sets previous equal to
     * current, so the ACTION_DOWN cache update does not rebuild. Otherwise it hit-tests from the
     * last object to the first, so the topmost match wins. It resets the status of every object
     * below the match and makes the match, or null, the new selection.
     */
    private void touch_start(float x, float y) {
        mTouchUp = false;
        mTouchMoved = false;
        mX = x;
        mY = y;
        if (mPaintMode) {
            mPath.reset();
            // The first point starts both the Path and the flat x,y list in mPoints.
            mPath.moveTo(x, y);
            mPoints.add(Float.valueOf(x));
            mPoints.add(Float.valueOf(y));
        } else if (this.mObjectManager != null) {
            if (this.mObjectManager.mCurObject != null && this.mObjectManager.mCurObject.isInHandleArea(this, x, y)) {
                this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
            } else {
                DoodleObject currObj = null;
                if (!mObjectManager.mObjectList.isEmpty()) {
                    int size = this.mObjectManager.mObjectList.size();
                    for (int i = size - 1; i >= 0; i--) {
                        DoodleObject obj = this.mObjectManager.mObjectList.get(i);
                        if (obj.contains(x, y)) {
                            currObj = obj;
                            for (int j = i - 1; j >= 0; j--) {
                                DoodleObject sobj = this.mObjectManager.mObjectList.get(j);
                                sobj.resetStatus();
                            }
                            break;
                        }
                    }
                }
                this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
                this.mObjectManager.mCurObject = currObj;
                notifyDoodleObjectChange();
            }
            // One change command lasts across touches until a drag stores it; later touches only
            // re-point it at the object now selected.
            if (this.mObjectManager.mCurObject != null && mChangeCmd == null) {
                mChangeCmd = new ChangeCommand(this.mObjectManager.mCurObject);
                this.mTouchRectF.setEmpty();
            } else if (this.mObjectManager.mCurObject != null) {
                mChangeCmd.update(this.mObjectManager.mCurObject);
                this.mTouchRectF.setEmpty();
            } else {
                // No object under the finger, so this point becomes one corner of a possible
                // rubber-band selection.
                mTouchRectX = x;
                mTouchRectY = y;
            }
        }
    }

    private void touch_move(float x, float y) {

        float dx = x - mX;
        float dy = y - mY;

        if (mPaintMode) {
            if ((Math.abs(dx) >= PAINT_TOLERANCE) || (Math.abs(dy) >= PAINT_TOLERANCE)) {
                // Smooths the stroke with a quadratic curve to the midpoint. From (10,10) to
                // (16,12), dx is 6 ≥ 4, so the control point is (10,10) and the end is (13,11).
                // Smaller moves are dropped without updating mX and mY, so the gap builds up until
                // it passes the tolerance.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
                mPoints.add(Float.valueOf(mX));
                mPoints.add(Float.valueOf(mY));
                mTouchMoved = true;
            }
        } else {
            // mX and mY follow every event, so dx and dy are per-event deltas. A drag whose steps
            // all stay under 10 px never counts as moved. Once one step passes, mTouchMoved stays
            // set and smaller steps are then applied too.
            mX = x;
            mY = y;
            if (mTouchMoved || (Math.abs(dx) >= TOUCH_TOLERANCE) || (Math.abs(dy) >= TOUCH_TOLERANCE)) {
                mTouchMoved = true;
                if (this.mObjectManager.mCurObject == null) {
                    mTouchRectF.set(mTouchRectX, mTouchRectY, x, y);
                } else {
                    this.mObjectManager.mCurObject.actionMove(this, dx, dy);
                }
            }
        }
    }

    /**
     * Paint mode keeps a stroke only if it moved. It is drawn straight onto the back layer so it
     * shows before any cache rebuild, then stored in history and executed. mPath and mPoints are
     * reset afterwards for the next stroke.
     */
    private void touch_up(float x, float y) {
        mTouchUp = true;

        if (mPaintMode) {
            mPath.lineTo(mX, mY);
            mPoints.add(Float.valueOf(mX));
            mPoints.add(Float.valueOf(mY));

            if (mTouchMoved) {
                PathObject path = new PathObject(mPath, mPoints, mPathColor, mPathWidth);
                AddCommand pathcmd = new AddCommand(this.mObjectManager, path);
                mCmdManager.storeCommand(pathcmd);

                path.draw(mCanvasBack, mPaint);
                pathcmd.execute();
            }
            mPath.reset();
            mPoints.clear();
            if (!mTouchMoved) {
            }
        } else {
            if (!mTouchMoved) {
                if (this.mObjectManager.mCurObject == null) {
                    if (this.mObjectManager.mCurObject == this.mObjectManager.mPrevObject) {

                        ((Activity) getContext()).openOptionsMenu();
                    }
                    mTouchRectX = -1;
                    mTouchRectY = -1;
                } else if (this.mObjectManager.mCurObject == this.mObjectManager.mPrevObject) {
                    if (this.mObjectManager.mCurObject.isInHandleArea(this, x, y)) {
                    }

                }

            } else if (this.mObjectManager.mCurObject != null) {
                // Only a drag of a selected object records a change in history; taps leave
                // mChangeCmd pending.
                if (mChangeCmd != null) {
                    mCmdManager.storeCommand(mChangeCmd);
                    mChangeCmd = null;
                }
            } else {
                // The band may be dragged in any direction, so its corners are swapped into order.
                // Start (100,80) and end (40,20) give (100,80,40,20), then (40,80,100,20), then
                // (40,20,100,80).
                if (mTouchRectF.left >= mTouchRectF.right) {
                    mTouchRectF.set(mTouchRectF.right, mTouchRectF.top,
                            mTouchRectF.left, mTouchRectF.bottom);
                }
                if (mTouchRectF.top >= mTouchRectF.bottom) {
                    mTouchRectF.set(mTouchRectF.left, mTouchRectF.bottom,
                            mTouchRectF.right, mTouchRectF.top);
                }
                DoodleObject currobj = null;
                if (!mObjectManager.mObjectList.isEmpty()) {
                    int size = this.mObjectManager.mObjectList.size();
                    // Same top-down pick as touch_start, but by intersection with the band rather
                    // than by a point hit.
                    for (int i = size - 1; i >= 0; i--) {
                        DoodleObject obj = this.mObjectManager.mObjectList.get(i);
                        if (obj.intersect(mTouchRectF)) {
                            currobj = obj;
                            for (int j = i - 1; j >= 0; j--) {
                                DoodleObject sobj = this.mObjectManager.mObjectList.get(j);
                                sobj.resetStatus();
                            }
                            break;
                        }
                    }
                }
                this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
                this.mObjectManager.mCurObject = currobj;
                notifyDoodleObjectChange();
                mTouchRectF.setEmpty();

                mTouchRectX = -1;
                mTouchRectY = -1;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // In show mode the event goes to the superclass and false is returned, so this view does
        // not claim the gesture.
        if (this.mViewType == DOODLE_SHOW) {
            super.onTouchEvent(event);
            ret = false;
        } else {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    // Rebuilds the layers only if the touch changed the selection, since
                    // updateCacheBitmap(false) compares current with previous.
                    updateCacheBitmap(false);
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    touch_up(x, y);
                    updateCacheBitmap(false);
                    invalidate();
                    break;
            }
        }
        return ret;
    }

    /**
     * The new object is placed at the last touch point and becomes the selection. As a new object
     * it cannot equal the previous selection, so updateCacheBitmap(false) always rebuilds here.
     * onMenuSvg and onMenuTitle follow the same steps.
     */
    public void onMenuBalloon() {
        this.mPaintMode = false;
        BalloonObject balloon = new BalloonObject(this, mX, mY, null);
        this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
        this.mObjectManager.mCurObject = balloon;
        notifyDoodleObjectChange();
        AddCommand addcmd = new AddCommand(this.mObjectManager, balloon);
        mCmdManager.storeCommand(addcmd);
        addcmd.execute();

        updateCacheBitmap(false);
        invalidate();
    }

    public void onMenuSvg(int svgID) {
        this.mPaintMode = false;
        StickerObject sticker = new StickerObject(this, svgID, mX, mY);
        this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
        this.mObjectManager.mCurObject = sticker;
        notifyDoodleObjectChange();
        AddCommand svgcmd = new AddCommand(this.mObjectManager, sticker);
        mCmdManager.storeCommand(svgcmd);
        svgcmd.execute();

        updateCacheBitmap(false);
        invalidate();
    }

    public TitleObject onMenuTitle(String title, float textsize) {
        this.mPaintMode = false;
        TitleObject t = new TitleObject(title, mX, mY, textsize);
        this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
        this.mObjectManager.mCurObject = t;
        notifyDoodleObjectChange();
        AddCommand addcmd = new AddCommand(this.mObjectManager, t);
        mCmdManager.storeCommand(addcmd);
        addcmd.execute();

        updateCacheBitmap(false);
        invalidate();
        return t;
    }

    /**
     * Leaving or entering paint mode drops any selection and forces a rebuild, so every object
     * goes into the back layer.
     */
    public void onMenuPaint(boolean paintMode) {
        this.mObjectManager.mPrevObject = null;
        this.mObjectManager.mCurObject = null;

        mPaintMode = paintMode;
        notifyDoodleObjectChange();
        updateCacheBitmap(true);
    }

    public boolean isMenuPaintMode() {
        return this.mPaintMode;
    }

    /**
     * Splits the list at the current selection. For [A, B, C] with B selected, A goes to back, B
     * is skipped and drawn live by onDraw, and C goes to front. With no selection or no match,
     * every object goes to back. Without forceupdate it does nothing while current and previous
     * selection are the same object.
     */
    private void updateCacheBitmap(boolean forceupdate) {
        if (forceupdate || (this.mObjectManager.mCurObject != this.mObjectManager.mPrevObject)) {
            // Both layers are cleared to transparent so removed or moved objects leave no trace.
            this.mBitmapBack.eraseColor(0x00000000);
            this.mBitmapFront.eraseColor(0x00000000);
            if (!this.mObjectManager.mObjectList.isEmpty()) {
                boolean candraw = false;
                int size = this.mObjectManager.mObjectList.size();
                for (int i = 0; i < size; i++) {
                    DoodleObject currObj = this.mObjectManager.mObjectList.get(i);
                    if (candraw) {
                        currObj.draw(this.mCanvasFront, mPaint);
                    } else {
                        if (currObj != this.mObjectManager.mCurObject) {
                            currObj.draw(this.mCanvasBack, mPaint);
                        } else {
                            candraw = true;
                        }
                    }
                }
            }
        }
    }

    public void onMenuRemove() {
        if (this.mObjectManager.mCurObject != null) {
            // The object's status is reset before removal, so it leaves no selection state set.
            this.mObjectManager.mCurObject.resetStatus();
            RemoveCommand removecmd = new RemoveCommand(this.mObjectManager,
                    this.mObjectManager.mCurObject);
            mCmdManager.storeCommand(removecmd);
            removecmd.execute();
            this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
            this.mObjectManager.mCurObject = null;
            notifyDoodleObjectChange();

            updateCacheBitmap(false);
            invalidate();
        }
    }

    public DoodleObject getCurObject() {
        return this.mObjectManager.mCurObject;
    }

    /**
     * Returns 0 when nothing is selected.
     */
    public int getCurObjectType() {
        return ((this.mObjectManager.mCurObject != null)
                ? this.mObjectManager.mCurObject.getDoodleType()
                : 0);
    }

    /**
     * History can add or drop any object, so the selection is cleared and the cache is rebuilt
     * even though current equals previous. onMenuRedo does the same.
     */
    public void onMenuUndo() {
        this.mObjectManager.mCurObject = null;
        notifyDoodleObjectChange();
        this.mObjectManager.mPrevObject = null;
        mCmdManager.undo();
        updateCacheBitmap(true);
        invalidate();
    }

    public boolean isMenuUndoNull() {
        return mCmdManager.undoNull();
    }

    public void onMenuRedo() {
        this.mObjectManager.mCurObject = null;
        notifyDoodleObjectChange();
        this.mObjectManager.mPrevObject = null;
        mCmdManager.redo();
        updateCacheBitmap(true);
        invalidate();
    }

    public boolean isMenuRedoNull() {
        return mCmdManager.redoNull();
    }

    public boolean isMenuClearNull() {
        return this.mObjectManager.mObjectList.isEmpty();
    }

    /**
     * Returns false when the doodle could not be written.
     */
    public boolean onMenuSave() {
        this.outputObject();
        return saveBitmap2file();
    }

    public void onMenuClear() {
        this.mPaintMode = false;
        // An empty list is left alone, so no empty clear command enters history.
        if (!this.mObjectManager.mObjectList.isEmpty()) {
            ClearCommand clearcmd = new ClearCommand(mObjectManager);
            mCmdManager.storeCommand(clearcmd);
            clearcmd.execute();
            mObjectManager.mCurObject = null;
            notifyDoodleObjectChange();
            mObjectManager.mPrevObject = null;
            updateCacheBitmap(true);
            invalidate();
        }
    }

    public int getLineColor() {
        return this.mPathColor;
    }

    public void setLineColor(int color) {
        this.mPathColor = color;
    }

    public float getLineWidth() {
        return this.mPathWidth;
    }

    public void setLineWidth(float width) {
        this.mPathWidth = width;
    }

    private void notifyDoodleObjectChange() {
        if (mOnDoodleStatusListener != null) {
            mOnDoodleStatusListener.onDoodleObjectChange();
        }
    }

    public interface OnDoodleStatusListener {
        void onDoodleObjectChange();
    }

    public interface OnDoodleChangeListener {
        void onDoodleInPhotoBounds();
        void onDoodleFinished(Vector<DoodleObject> doodles);
    }

    /**
     * Writes "/dir/img.png" as "/dir/img_doodle.jpg". The path must contain a '.', since
     * lastIndexOf returns -1 otherwise and substring throws. With no path nothing is written and
     * the result is false.
     */
    private boolean saveBitmap2file() {
        if (mCurFilePath == null) {
            return false;
        }
        // Saved next to the source file with a "_doodle" suffix
        int pos = mCurFilePath.lastIndexOf(".");
        String filename = mCurFilePath.substring(0,pos) + "_doodle.jpg";

        // With no current object, updateCacheBitmap draws every object into the back bitmap, which
        // is the one written out. It only rebuilds if something was selected before this call.
        this.mObjectManager.mPrevObject = this.mObjectManager.mCurObject;
        this.mObjectManager.mCurObject = null;
        notifyDoodleObjectChange();

        updateCacheBitmap(false);

        OutputStream stream = null;
        boolean bSaveResult = false;
        try {
            stream = new FileOutputStream(filename);
            // JPEG at quality 100. The result is true only if compress succeeds and closing the
            // stream throws nothing; any exception leaves it false.
            boolean compressed = mBitmapBack.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
            bSaveResult = compressed;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bSaveResult;
    }

}
