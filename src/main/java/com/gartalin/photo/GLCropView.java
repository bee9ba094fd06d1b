/*
 * Draws an image on an OpenGL canvas with a draggable crop rectangle over it, a half-transparent
 * shade outside the crop, edge handles and an optional inner spotlight outline. onLayout first
 * sets the border to the whole view and a provisional crop rect. On the first render where the
 * image texture binds, calculateBorder shrinks the border to the image's fitted area and recenters
 * the crop inside it. A touch-down picks what to drag as bits in mMoveFlag. Moves then resize
 * edges freely when no aspect ratio is set, or scale by corner while keeping the ratio. Up or
 * cancel clears the bits.
 */
package com.gartalin.photo;

import android.app.Activity;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.gartalin.data.MediaItem;
import com.gartalin.opengl.FloatAnim;
import com.gartalin.opengl.GLCanvas;
import com.gartalin.opengl.GLContext;
import com.gartalin.opengl.GLView;
import com.gartalin.opengl.LayoutParam;
import com.gartalin.opengl.ResourceTexture;
import com.gartalin.opengl.Texture;
import com.gartalin.opengl.VertexDrawer;
import com.gartalin.photo.texture.MediaItemTexture;
import com.gartalin.photo.texture.UriTexture;

public class GLCropView extends GLView {

    private static final String TAG = "GLCropView";
    /**
     * Sentinel compared with == against mAspectRatio; any other value is taken as a width/height
     * ratio for the crop rect.
     */
    public static final float UNSPECIFIED = -1.0f;

    /**
     * Same depth is passed to the VertexDrawer and to every fillRect, so the image and the outline
     * strips are drawn at one Z.
     */
    private static final float CROP_VIEW_Z = -0.3f;

    /**
     * LINE_WIDTH is the thickness of each outline strip; BORDER_WIDTH is the half-width of the
     * touch band around each crop edge, and 2 * BORDER_WIDTH (30) is the smallest width or height
     * the crop may take.
     */
    private final float LINE_WIDTH = 3;
    private final float BORDER_WIDTH = 15;

    /**
     * Bits are OR'd into mMoveFlag; a corner drag sets two edge bits at once.
     */
    private static final int MOVE_LEFT = 0x00000001;
    private static final int MOVE_TOP = 0x00000002;
    private static final int MOVE_RIGHT = 0x00000004;
    private static final int MOVE_BOTTOM = 0x00000008;
    private static final int MOVE_CROP_RECT = 0x00000010;

    /**
     * Holds the view size after onLayout, then the texture's own size once calculateBorder has
     * run.
     */
    private float mImageWidth;
    private float mImageHeight;
    private Texture mCropImageTexture;
    private Uri mCropImageUri;

    /**
     * mBorderRect is the area the image is drawn into, in view coordinates; mCropRect is kept
     * inside it by checkCropRect, moveCropRect and isCropRectValid.
     */
    private RectF mBorderRect;
    private RectF mCropRect;

    private Texture mCropHoloTexture;
    private Texture mBackgroundTexture;

    private VertexDrawer mVertexDrawer;

    private float mAspectRatio = UNSPECIFIED;

    /**
     * Stays false until the first frame where the texture binds; onLayout resets it so the border
     * is recomputed after every layout.
     */
    private boolean mIsLoadTexture;

    private int mMoveFlag = 0;

    /**
     * Fractions of the crop width and height; the spotlight is drawn only when both are nonzero.
     */
    private float mSpotlightRatioX = 0f;
    private float mSpotlightRatioY = 0f;

    /**
     * Started 0 to 1 over 1000 ms by calculateBorder; onRender only uses it to keep requesting
     * frames while it runs.
     */
    private final FloatAnim mRenderFloatAnim = new FloatAnim();

    /**
     * When is_photo_source is true the image is read from uri, otherwise from item; the
     * VertexDrawer is bound to that same texture.
     */
    public GLCropView(GLContext glContext, Uri uri, MediaItem item, boolean is_photo_source) {
        super(glContext, 23);

        mCropImageUri = uri;
        if (!is_photo_source) {
            mCropImageTexture = new MediaItemTexture(item);
        } else {
            mCropImageTexture = new UriTexture(mCropImageUri);
        }

        mCropHoloTexture = new ResourceTexture(R.drawable.camera_crop_holo, true);
        mBackgroundTexture = new ResourceTexture(R.drawable.toolbar, true);
        mVertexDrawer = new VertexDrawer(CROP_VIEW_Z, mCropImageTexture);

        mBorderRect = new RectF();
        mCropRect = new RectF();
    }

    /**
     * Returns the live RectF, so a caller that changes it changes what this view draws and clamps
     * against.
     */
    public RectF getCropRect() {
        return mCropRect;
    }

    public RectF getBorderRect() {
        return mBorderRect;
    }

    @Override
    public void createSubViews() {

    }

    /**
     * Only stored; the crop rect is resized to it at the next onLayout or calculateBorder, and
     * touch handling switches mode on the next move.
     */
    public void setAspectRatio(float aspectRatio) {
        this.mAspectRatio = aspectRatio;
    }

    public void setSpotlightRatio(float x, float y) {
        mSpotlightRatioX = x;
        mSpotlightRatioY = y;
    }

    public float getImageWidth() {
        return mImageWidth;
    }

    public float getImageHeight() {
        return mImageHeight;
    }

    @Override
    protected void onGetLayoutParam(LayoutParam lp) {
        lp.setFullSize();
    }

    /**
     * Example with a 1000x600 view and no ratio: center (500,300), crop (250,150,750,450), half
     * the view each way. With ratio 1.0, 1000/600 is not below 1, so the half-width is 1*600/4 =
     * 150 and the crop is (350,150,650,450).
     */
    @Override
    protected void onLayout(boolean changeSize) {

        int width = getWidth();
        int height = getHeight();

        mVertexDrawer.setDrawSize(width, height);

        mBorderRect.left = 0;
        mBorderRect.top = 0;
        mBorderRect.right = width;
        mBorderRect.bottom = height;
        float centerX = mBorderRect.centerX();
        float centerY = mBorderRect.centerY();

        float imageWidth = mBorderRect.right - mBorderRect.left;
        float imageHeight = mBorderRect.bottom - mBorderRect.top;

        mImageWidth = imageWidth;
        mImageHeight = imageHeight;

        if (mAspectRatio == UNSPECIFIED) {
            mCropRect.left = centerX - imageWidth / 4f;
            mCropRect.top = centerY - imageHeight / 4f;
            mCropRect.right = imageWidth / 4f + centerX;
            mCropRect.bottom = imageHeight / 4f + centerY;
        } else {
            if (imageWidth / imageHeight < mAspectRatio) {
                mCropRect.left = centerX - imageWidth / 4f;
                mCropRect.top = centerY - imageWidth / mAspectRatio / 4f;
                mCropRect.right = imageWidth / 4f + centerX;
                mCropRect.bottom = imageWidth / mAspectRatio / 4f + centerY;
            } else {
                mCropRect.left = centerX - mAspectRatio * imageHeight / 4f;
                mCropRect.top = centerY - imageHeight / 4f;
                mCropRect.right = mAspectRatio * imageHeight / 4f + centerX;
                mCropRect.bottom = imageHeight / 4f + centerY;
            }
        }
        mIsLoadTexture = false;
    }

    /**
     * bind returns true once the texture is ready; until then nothing is drawn and only the
     * animation check below runs.
     */
    @Override
    protected void onRender(GLCanvas canvas, int left, int top) {
        if (canvas.getTextureManager().bind(mCropImageTexture)) {
            // Runs once per layout: fits the border to the image, then hides the activity's
            // indeterminate progress indicator on the UI thread.
            if (!mIsLoadTexture) {
                mIsLoadTexture = true;
                calculateBorder();
                glContext().postUIThreadRunnable(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) glContext().uiContext())
                                .setProgressBarIndeterminateVisibility(false);
                    }}, 0);
            }

            // Draw image
            mVertexDrawer.draw(canvas, (int) mBorderRect.left, (int) mBorderRect.top, 0);

            // Draw crop border line
            canvas.fillRect(0xff0099cc, mCropRect.left, mCropRect.top, CROP_VIEW_Z, LINE_WIDTH, mCropRect.bottom - mCropRect.top);
            canvas.fillRect(0xff0099cc, mCropRect.right - LINE_WIDTH, mCropRect.top, CROP_VIEW_Z, LINE_WIDTH, mCropRect.bottom - mCropRect.top);
            canvas.fillRect(0xff0099cc, mCropRect.left, mCropRect.top, CROP_VIEW_Z, mCropRect.right - mCropRect.left, LINE_WIDTH);
            canvas.fillRect(0xff0099cc, mCropRect.left, mCropRect.bottom - LINE_WIDTH, CROP_VIEW_Z, mCropRect.right - mCropRect.left, LINE_WIDTH);

            // Draws two outlines centered in the crop: spX by spY and the same box turned a
            // quarter (spY by spX). Example: crop 400x200 with ratios 0.5 gives spX 200 and spY
            // 100, so one 200x100 and one 100x200 outline.
            if (mSpotlightRatioX != 0 && mSpotlightRatioY != 0) {
                float spX = mCropRect.width() * mSpotlightRatioX;
                float spY = mCropRect.height() * mSpotlightRatioY;
                float spCX = mCropRect.centerX();
                float spCY = mCropRect.centerY();

                // Draw spotlight border line
                canvas.fillRect(0xff0099cc, spCX - spX / 2, spCY - spY / 2, CROP_VIEW_Z, LINE_WIDTH, spY);
                canvas.fillRect(0xff0099cc, spX / 2 + spCX - LINE_WIDTH, spCY - spY / 2, CROP_VIEW_Z, LINE_WIDTH, spY);
                canvas.fillRect(0xff0099cc, spCX - spX / 2, spCY - spY / 2, CROP_VIEW_Z, spX, LINE_WIDTH);
                canvas.fillRect(0xff0099cc, spCX - spX / 2, spY / 2 + spCY - LINE_WIDTH, CROP_VIEW_Z, spX, LINE_WIDTH);

                canvas.fillRect(0xff0099cc, spCX - spY / 2, spCY - spX / 2, CROP_VIEW_Z, LINE_WIDTH, spX);
                canvas.fillRect(0xff0099cc, spY / 2 + spCX - LINE_WIDTH, spCY - spX / 2, CROP_VIEW_Z, LINE_WIDTH, spX);
                canvas.fillRect(0xff0099cc, spCX - spY / 2, spCY - spX / 2, CROP_VIEW_Z, spY, LINE_WIDTH);
                canvas.fillRect(0xff0099cc, spCX - spY / 2, spX / 2 + spCY - LINE_WIDTH, CROP_VIEW_Z, spY, LINE_WIDTH);
            }

            // Draw shadow
            canvas.setColor(1, 1, 1, 0.5f);
            // Left and right strips span only the crop's height, top and bottom span the full
            // border width, so each shaded area is covered once; color is reset to opaque
            // afterwards so later draws are not dimmed.
            canvas.draw2D(mBackgroundTexture, mBorderRect.left, mCropRect.top, mCropRect.left - mBorderRect.left, mCropRect.height());
            canvas.draw2D(mBackgroundTexture, mBorderRect.left, mBorderRect.top, mBorderRect.width(), mCropRect.top - mBorderRect.top);
            canvas.draw2D(mBackgroundTexture, mBorderRect.left, mCropRect.bottom, mBorderRect.width(), mBorderRect.bottom - mCropRect.bottom);
            canvas.draw2D(mBackgroundTexture, mCropRect.right, mCropRect.top, mBorderRect.right - mCropRect.right, mCropRect.height());
            canvas.setColor(1, 1, 1, 1);

            // draw drag point
            float holoSize = 10;

            // Each handle's top-left is placed holoSize (10) above and left of an edge midpoint;
            // the right and bottom handles are moved a further 2 px.
            float x = mCropRect.left - holoSize;
            float y = mCropRect.centerY() - holoSize;
            canvas.draw2D(mCropHoloTexture, x, y);

            x = mCropRect.centerX() - holoSize;
            y = mCropRect.top - holoSize;
            canvas.draw2D(mCropHoloTexture, x, y);

            x = mCropRect.right - holoSize - 2;
            y = mCropRect.centerY() - holoSize - 2;
            canvas.draw2D(mCropHoloTexture, x, y);

            x = mCropRect.centerX() - holoSize - 2;
            y = mCropRect.bottom - holoSize - 2;
            canvas.draw2D(mCropHoloTexture, x, y);

        }

        // The value is read and discarded; while the animation reports it is running, invalidate
        // keeps frames coming.
        mRenderFloatAnim.getCurValue();

        if (mRenderFloatAnim.isAnimating()) {
            invalidate();
        }
    }

    /**
     * Every event is consumed and triggers a redraw. DOWN stores lastX/lastY as the reference for
     * delta-based moves.
     */
    @Override
    protected boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = x;
                lastY = y;
                setMoveFlag(x, y);
            }break;

            case MotionEvent.ACTION_MOVE: {
                // Without a ratio, edges follow the finger directly; with a ratio, the rect scales
                // from a corner by deltas.
                if (mAspectRatio == UNSPECIFIED) {
                    changeCropRect(x, y);
                } else {
                    scaleCropRect(x, y);
                }
            }break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mMoveFlag = 0;
            }break;
        }
        invalidate();
        return true;
    }

    /**
     * Fits the image into the view while keeping its proportions, then pads the border evenly.
     * Example: view 1000x600, texture 800x800: 1000/600 >= 1, so widthScale = (600*800/800)/1000 =
     * 0.6, horizontal padding = 1000*0.4/2 = 200, border (200,0,800,600).
     */
    private void calculateBorder() {
        int destWidth = getWidth();
        int destHeight = getHeight();

        float imageWidth = mCropImageTexture.mWidth;
        float imageHeight = mCropImageTexture.mHeight;

        mImageWidth = imageWidth;
        mImageHeight = imageHeight;

        float widthScale;
        float heightScale;

        if (destWidth / (float) destHeight >= imageWidth / imageHeight) {
            widthScale = (destHeight * imageWidth / imageHeight) / destWidth;
            heightScale = 1;
        } else {
            widthScale = 1;
            heightScale = (destWidth * imageHeight / imageWidth) / destHeight;
        }

        float paddingHorizontal = destWidth * (1 - widthScale) / 2f;
        float paddingVertical = destHeight * (1 - heightScale) / 2f;

        // Padding is applied to the full-view border set by onLayout, so this must run after
        // onLayout, once per layout, or the padding would stack.
        mBorderRect.left += paddingHorizontal;
        mBorderRect.right -= paddingHorizontal;
        mBorderRect.top += paddingVertical;
        mBorderRect.bottom -= paddingVertical;

        float centerX = mBorderRect.centerX();
        float centerY = mBorderRect.centerY();

        float width = mBorderRect.right - mBorderRect.left;
        float height = mBorderRect.bottom - mBorderRect.top;


        // Same placement as onLayout but on the fitted border; with the example border
        // (200,0,800,600) and no ratio, the crop becomes (350,150,650,450).
        if (mAspectRatio == UNSPECIFIED) {
            mCropRect.left = centerX - width / 4f;
            mCropRect.top = centerY - height / 4f;
            mCropRect.right = width / 4f + centerX;
            mCropRect.bottom = height / 4f + centerY;
        } else {
            if (width / height < mAspectRatio) {
                mCropRect.left = centerX - width / 4f;
                mCropRect.top = centerY - width / mAspectRatio / 4f;
                mCropRect.right = width / 4f + centerX;
                mCropRect.bottom = width / mAspectRatio / 4f + centerY;
            } else {
                mCropRect.left = centerX - mAspectRatio * height / 4f;
                mCropRect.top = centerY - height / 4f;
                mCropRect.right = mAspectRatio * height / 4f + centerX;
                mCropRect.bottom = height / 4f + centerY;
            }
        }

        // Image is drawn at the fitted size at the border's top-left in onRender.
        mVertexDrawer.setDrawSize(mBorderRect.right - mBorderRect.left, mBorderRect.bottom - mBorderRect.top);
        mRenderFloatAnim.animateValue(0, 1, 1000);
    }

    /**
     * Tests the touch against a band of ±BORDER_WIDTH around each edge and against the interior
     * that starts past each band, so one touch-down never sets MOVE_CROP_RECT together with an
     * edge bit. With a ratio, every edge hit also adds the perpendicular edge on the touched half,
     * turning it into a corner for scaleCropRect. Example: crop (350,150,650,450), touch
     * (360,200): inside the left band 335..365, above center 300, so LEFT|TOP.
     */
    private void setMoveFlag(float x, float y) {
        float left = mCropRect.left;
        float top = mCropRect.top;
        float right = mCropRect.right;
        float bottom = mCropRect.bottom;
        float centerX = mCropRect.centerX();
        float centerY = mCropRect.centerY();

        if (x >= left - BORDER_WIDTH && x <= left + BORDER_WIDTH
                && y >= top && y <= bottom) {
            mMoveFlag |= MOVE_LEFT;

            if (mAspectRatio != UNSPECIFIED) {
                if (y < centerY) {
                    mMoveFlag |= MOVE_TOP;
                } else {
                    mMoveFlag |= MOVE_BOTTOM;
                }
            }
        }

        if (x >= right - BORDER_WIDTH && x <= right + BORDER_WIDTH
                && y >= top && y <= bottom) {
            mMoveFlag |= MOVE_RIGHT;

            if (mAspectRatio != UNSPECIFIED) {
                if (y < centerY) {
                    mMoveFlag |= MOVE_TOP;
                } else {
                    mMoveFlag |= MOVE_BOTTOM;
                }
            }
        }

        if (x >= left && x <= right
                && y >= top - BORDER_WIDTH && y <= top + BORDER_WIDTH) {
            mMoveFlag |= MOVE_TOP;

            if (mAspectRatio != UNSPECIFIED) {
                if (x < centerX) {
                    mMoveFlag |= MOVE_LEFT;
                } else {
                    mMoveFlag |= MOVE_RIGHT;
                }
            }
        }

        if (x >= left && x <= right
                && y >= bottom - BORDER_WIDTH && y < bottom + BORDER_WIDTH) {
            mMoveFlag |= MOVE_BOTTOM;

            if (mAspectRatio != UNSPECIFIED) {
                if (x < centerX) {
                    mMoveFlag |= MOVE_LEFT;
                } else {
                    mMoveFlag |= MOVE_RIGHT;
                }
            }
        }

        if (x > left + BORDER_WIDTH && x < right - BORDER_WIDTH
                && y > top + BORDER_WIDTH && y < bottom - BORDER_WIDTH) {
            mMoveFlag |= MOVE_CROP_RECT;
        }
    }

    /**
     * Flagged edges jump to the absolute touch position, then are held at least 2 * BORDER_WIDTH
     * from the opposite edge. Example: left 350, right dragged to x 360 becomes 380.
     */
    private void changeCropRect(float x, float y) {
        if ((mMoveFlag & MOVE_LEFT) != 0) {
            mCropRect.left = x;
            if (mCropRect.left > mCropRect.right - 2 * BORDER_WIDTH) {
                mCropRect.left = mCropRect.right - 2 * BORDER_WIDTH;
            }
        }

        if ((mMoveFlag & MOVE_RIGHT) != 0) {
            mCropRect.right = x;
            if (mCropRect.right < mCropRect.left + 2 * BORDER_WIDTH) {
                mCropRect.right = mCropRect.left + 2 * BORDER_WIDTH;
            }
        }

        if ((mMoveFlag & MOVE_TOP) != 0) {
            mCropRect.top = y;
            if (mCropRect.top > mCropRect.bottom - 2 * BORDER_WIDTH) {
                mCropRect.top = mCropRect.bottom - 2 * BORDER_WIDTH;
            }
        }

        if ((mMoveFlag & MOVE_BOTTOM) != 0) {
            mCropRect.bottom = y;
            if (mCropRect.bottom < mCropRect.top + 2 * BORDER_WIDTH) {
                mCropRect.bottom = mCropRect.top + 2 * BORDER_WIDTH;
            }
        }

        // The border clamp is skipped when moving the whole rect, since moveCropRect refuses any
        // step that leaves the border.
        if ((mMoveFlag & MOVE_CROP_RECT) != 0) {
            moveCropRect(x, y);
        } else {
            checkCropRect();
        }
    }

    /**
     * Each edge is clamped on its own, so a rect pushed past the border loses size instead of
     * moving back.
     */
    private void checkCropRect() {
        if (mCropRect.left < mBorderRect.left) {
            mCropRect.left = mBorderRect.left;
        }

        if (mCropRect.top < mBorderRect.top) {
            mCropRect.top = mBorderRect.top;
        }

        if (mCropRect.right > mBorderRect.right) {
            mCropRect.right = mBorderRect.right;
        }

        if (mCropRect.bottom > mBorderRect.bottom) {
            mCropRect.bottom = mBorderRect.bottom;
        }
    }

    /**
     * Last touch position: set on DOWN and advanced by moveCropRect and by the corner branches of
     * scaleCropRect, so each move works with the delta since the last handled event.
     */
    private float lastX;
    private float lastY;

    /**
     * The move is all-or-nothing. If any edge would pass the border, the whole step is
     * dropped rather than slid along that edge. lastX/lastY advance either way, so the dropped
     * distance is not recovered.
     */
    private void moveCropRect(float x, float y) {
        float dx = x - lastX;
        float dy = y - lastY;
        // Example: crop (350,150,650,450) in border (200,0,800,600) with dx 200 puts right at 850,
        // beyond 800, so the rect does not move at all.
        if (mCropRect.left + dx >= mBorderRect.left
            && mCropRect.right + dx <= mBorderRect.right
            && mCropRect.top + dy >= mBorderRect.top
            && mCropRect.bottom + dy <= mBorderRect.bottom) {
            mCropRect.left += dx;
            mCropRect.right += dx;
            mCropRect.top += dy;
            mCropRect.bottom += dy;
        }
        lastX = x;
        lastY = y;
    }

    /**
     * The larger-magnitude delta drives the scale, and the horizontal change is the ratio times
     * the vertical one, so width/height stays equal to mAspectRatio. Example: ratio 2, top-left
     * drag dx 10, dy 4 gives dl 10, left +20, top +10. Branches are tried in order, so if more
     * than two bits are set (possible when the rect is small enough for bands to overlap) the
     * first matching pair wins.
     */
    private void scaleCropRect(float x, float y) {
        float dx = x - lastX;
        float dy = y - lastY;
        float dl;
        if (Math.abs(dx) > Math.abs(dy)) {
            dl = dx;
        } else {
            dl = dy;
        }

        float left = mCropRect.left;
        float right = mCropRect.right;
        float top = mCropRect.top;
        float bottom = mCropRect.bottom;

        if ((mMoveFlag & MOVE_TOP) != 0 && (mMoveFlag & MOVE_LEFT) != 0) {
            mCropRect.left += mAspectRatio * dl;
            mCropRect.top += dl;
            lastX = x;
            lastY = y;
        } else if ((mMoveFlag & MOVE_RIGHT) != 0 && (mMoveFlag & MOVE_BOTTOM) != 0) {
            mCropRect.right += mAspectRatio * dl;
            mCropRect.bottom += dl;
            lastX = x;
            lastY = y;
        } else if ((mMoveFlag & MOVE_LEFT) != 0 && (mMoveFlag & MOVE_BOTTOM) != 0) {
            // For these corners the sign flips with the dominant axis: dragging right shrinks the
            // left-bottom corner and dragging down grows it.
            if (dl == dx) {
                mCropRect.left += mAspectRatio * dl;
                mCropRect.bottom -= dl;
            } else {
                mCropRect.left -= mAspectRatio * dl;
                mCropRect.bottom += dl;
            }
            lastX = x;
            lastY = y;
        } else if ((mMoveFlag & MOVE_TOP) != 0 && (mMoveFlag & MOVE_RIGHT) != 0) {
            if (dl == dx) {
                mCropRect.top -= dl;
                mCropRect.right += mAspectRatio * dl;
            } else {
                mCropRect.top += dl;
                mCropRect.right -= mAspectRatio * dl;
            }
            lastX = x;
            lastY = y;
        }

        // Any scale that leaves the border or drops below the minimum size is undone entirely;
        // lastX/lastY were already advanced, so that delta is lost.
        if (!isCropRectValid()) {
            mCropRect.left = left;
            mCropRect.right = right;
            mCropRect.top = top;
            mCropRect.bottom = bottom;
        }

        // Interior drags in ratio mode reach moveCropRect here; no corner branch ran, so
        // lastX/lastY still hold the previous position.
        if ((mMoveFlag & MOVE_CROP_RECT) != 0) {
            moveCropRect(x, y);
        }
    }

    /**
     * Valid means inside the border and at least 2 * BORDER_WIDTH wide and tall.
     */
    private boolean isCropRectValid() {
        if (mCropRect.left < mBorderRect.left) {
            return false;
        }

        if (mCropRect.top < mBorderRect.top) {
            return false;
        }

        if (mCropRect.right > mBorderRect.right) {
            return false;
        }

        if (mCropRect.bottom > mBorderRect.bottom) {
            return false;
        }

        if (mCropRect.left > mCropRect.right - 2 * BORDER_WIDTH) {
            return false;
        }

        if (mCropRect.right < mCropRect.left + 2 * BORDER_WIDTH) {
            return false;
        }

        if (mCropRect.top > mCropRect.bottom - 2 * BORDER_WIDTH) {
            return false;
        }

        if (mCropRect.bottom < mCropRect.top + 2 * BORDER_WIDTH) {
            return false;
        }

        return true;
    }
}
