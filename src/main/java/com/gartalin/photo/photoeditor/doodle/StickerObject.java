/*
 * Places an SVG sticker, chosen by index from a fixed resource table, as a rectangle that can be
 * moved or resized from one corner handle. Absolute geometry lives in the transient mX0, mY0,
 * mWidth and mHeight, while relative fields and the flip flags are serialized. A touch first goes
 * through isInHandleArea or contains, which set mStatus, and actionMove then applies drags
 * according to that status. A drag can leave the width or height negative; drawHandleBitmap turns
 * the size positive again, toggles a flip flag that draw uses to mirror the image, and refreshes
 * the hit rectangle. The parsed image is a native SvgRaster handle created from mId and released
 * through destroySvgRaster or replaceSvg.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;

import com.toolkits.libsvgandroid.SvgRaster;
import com.gartalin.photo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
* Description:
*          When drawing the sticker, first determine the orientation of the doodleobject
*          Upset it if it is upside down.
* */

public class StickerObject extends DoodleObject implements Serializable {
    
    private static final long serialVersionUID = 1L;
    public static final String TAG = "StickerObject";
    
    /**
     * The position in this table is the sticker id stored in mId, so reordering it changes which
     * image a stored id loads.
     */
    private static final int mSvgIds[] = {
        R.raw.wmt_heart,
    	R.raw.wmt_two_sixteeth_notes_1,
    	R.raw.wmt_santa_hat,
        R.raw.wmt_flag_of_china,
        R.raw.wmt_jack_pirate_logo,
        R.raw.wmt_plane_silhouet,
        R.raw.wmt_basketball,
        R.raw.wmt_soccer_ball,
        R.raw.wmt_clock,
        R.raw.wmt_cd_dvd,
        R.raw.wmt_pencil,
        R.raw.wmt_balin_book,
        R.raw.wmt_flower,
        R.raw.wmt_tree,
        R.raw.wmt_cup_of_coffee,
        R.raw.wmt_sheep,
        R.raw.wmt_magnifying_glass,
        R.raw.wmt_cartoon_eye,
        R.raw.wmt_a_new_computer,
        R.raw.wmt_decorative_sun,
        R.raw.wmt_fire_extinguisher,
        R.raw.wmt_glasses,
        R.raw.wmt_house,
        R.raw.wmt_padlock,
        R.raw.wmt_thumbtack_pushpin,
        R.raw.wmt_warning_notification,
        R.raw.wmt_teddy_bear,
        R.raw.wmt_alarm_clock,
        R.raw.wmt_red_umbrella,
        R.raw.wmt_glossy_emoticons,
    };
    /**
     * View-pixel geometry; width and height can be negative between a scaling drag and the next
     * drawHandleBitmap.
     */
    private transient float mWidth, mHeight;
    private transient float mX0, mY0;
    private int mId = 0;
    /**
     * Toggled each time drawHandleBitmap flips a negative size, so the image stays mirrored after
     * the size is positive again.
     */
    private boolean mXUpset = false;
    private boolean mYUpset = false;
    private transient RectF mRectF;

    private static final int STATUS_NULL = 0;
    private static final int STATUS_MOVE = 1;
    /**
     * The four scale states must stay consecutive, because isInHandleArea adds an offset of 0 to 3
     * to STATUS_SCALE_1ST.
     */
    private static final int STATUS_SCALE_1ST = 2;
    private static final int STATUS_SCALE_2ND = 3;
    private static final int STATUS_SCALE_3RD = 4;
    private static final int STATUS_SCALE_4TH = 5;
    private int mStatus = STATUS_NULL;
    
    /**
     * Default size as a fraction of the view. Example: an 800x600 view gives a 100x132 sticker.
     */
    private double mRelWidth = 0.125;
    private double mRelHeight = 0.22;
    private double mRelX0 = 0.0;
    private double mRelY0 = 0.0;

    /**
     * Native handle from SvgRaster; draw renders through it.
     */
    private long svgId;
    
    public class StickerData extends DoodleData {
    };
    
    /** [FUNCTION] StickerObject: the constructor. Creates a sticker centered
     *             on the given point and loads its SVG.
     * [PARAMETER]@param v: the doodle view the sticker belongs to;
     *            @param id: the id of the sticker to be showed;
     *            @param x: the x coordinate
     *            @param y: the y coordinate
     **/
    public StickerObject(DoodleView v, int id, float x, float y) {
        super();

        // Centers the sticker on (x, y) and then clamps it inside the view. Example: view 800x600,
        // size 100x132 and touch (20,300) give mX0 -30, clamped to 0, and mY0 234.
        mWidth = (float)(mRelWidth * v.mWidth);
        mHeight = (float)(mRelHeight * v.mHeight);
        mId = id;
    	mX0 = x - mWidth / 2;
    	mY0 = y - mHeight / 2;
        
        if (mX0 < 0) {
            mX0 = 0; 
        } else if (mX0 > v.mWidth - mWidth) { 
            mX0 = v.mWidth - mWidth; 
        }

        if (mY0 < 0) {
            mY0 = 0; 
        } else if (mY0 > v.mHeight - mHeight) { 
            mY0 = v.mHeight - mHeight; 
        }

        mRectF = new RectF(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
        // The raw resource is read line by line, joined with newlines and handed as one string to
        // the native parser, which also gets antialiasing turned on.
        try (InputStream input = v.getContext().getResources().openRawResource(mSvgIds[id])) {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            svgId = SvgRaster.svgAndroidCreate();
            SvgRaster.svgAndroidParseBuffer(svgId, stringBuilder.toString());
            SvgRaster.svgAndroidSetAntialiasing(svgId, true);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
    }

    public void replaceSvg(Context c, int idIndex) {
    	// The current native handle is released before the new one replaces it. mId follows the
    	// replacement, so createSvgRaster loads the new image.
    	SvgRaster.svgAndroidDestroy(svgId);
    	mId = idIndex;
    	try (InputStream input = c.getResources().openRawResource(mSvgIds[idIndex])) {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            svgId = SvgRaster.svgAndroidCreate();
            SvgRaster.svgAndroidParseBuffer(svgId, stringBuilder.toString());
            SvgRaster.svgAndroidSetAntialiasing(svgId, true);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
    }
    
    /**
     * Frees the native image; draw needs createSvgRaster to run again first.
     */
    public void destroySvgRaster() {
    	SvgRaster.svgAndroidDestroy(svgId);
    }
    /**
     * Rebuilds the native image from mId, which survives serialization while the handle's image
     * does not.
     */
    public void createSvgRaster(Context c) {
    	try (InputStream input = c.getResources().openRawResource(mSvgIds[mId])) {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            svgId = SvgRaster.svgAndroidCreate();
            SvgRaster.svgAndroidParseBuffer(svgId, stringBuilder.toString());
            SvgRaster.svgAndroidSetAntialiasing(svgId, true);
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

    }
    /**
     * Same centering as in finalizeSupply, reversed. Example: canvas 1000, view 800 and mRelX0
     * 0.25 give mX0 100 + 200 = 300.
     */
    @Override
    public void initSupply(int canvasW, int canvasH, int viewW, int viewH) {
        float x0v = (canvasW - viewW) / 2.0f;
        float y0v = (canvasH - viewH) / 2.0f;
        mX0 = (float)(x0v + mRelX0 * viewW);
        mY0 = (float)(y0v + mRelY0 * viewH);
        mWidth = (float)(mRelWidth * viewW);
        mHeight = (float)(mRelHeight * viewH);
        mRectF = new RectF(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
    }

    /**
     * Stores placement and size as fractions of the view so initSupply can restore them on a view
     * of another size.
     */
    @Override
    public void finalizeSupply(int canvasW, int canvasH, int viewW, int viewH) {
        float x0v = (canvasW - viewW) / 2.0f;
        float y0v = (canvasH - viewH) / 2.0f;
        mRelX0 = (mX0 - x0v) / viewW;
        mRelY0 = (mY0 - y0v) / viewH;
        mRelWidth = mWidth / viewW;
        mRelHeight = mHeight / viewH;
    }

    @Override
    public void drawHandleBitmap(DoodleView v, Canvas c, Paint p) {
    	
        float x;
        float y;
        
        // Check the mass center of the sticker against the center of the view, to 
        // determine the proper location to show the doodle handle;
        if ((mX0 +  mWidth / 2 - v.mWidth / 2) < 0) {
            // The handle sits on the corner that faces the view center, and the abs term picks the
            // larger x even for a negative width. Example: view 800, mX0 100, width 100 gives
            // center 150 < 400, so x = 200, the right edge.
            x = mX0 + mWidth / 2 + Math.abs(mWidth / 2);
        } else {
            x = mX0 + mWidth / 2 - Math.abs(mWidth / 2);
        }
        
        if ((mY0 + mHeight / 2 - v.mHeight / 2) < 0) {
            y = mY0 + mHeight / 2 + Math.abs(mHeight / 2);
        } else {
            y = mY0 + mHeight / 2 - Math.abs(mHeight / 2);
        }

        // Display the handle bitmap on the proper position;
        c.drawBitmap(HandleBitmap.getBmpScale(), x - HandleBitmap.getBmpScale().getWidth() / 2,
                y - HandleBitmap.getBmpScale().getHeight() / 2, p);
        
        // A drag past the opposite edge leaves a negative size; the edge is moved to the smaller
        // coordinate and the flip flag toggled. Example: mX0 200, width -50 becomes mX0 150, width
        // 50.
        if (mWidth < 0) {
            mX0 = mX0 + mWidth;
            mWidth = -mWidth;
            mXUpset = !mXUpset; 
        }
        if (mHeight < 0) {
            mY0 = mY0 + mHeight;
            mHeight = -mHeight;
            mYUpset = !mYUpset;
        }
        // mRectF, used by contains and intersect, is refreshed only here, in the constructor and
        // in initSupply.
        mRectF.set(mX0, mY0, mX0 + mWidth, mY0 + mHeight);
    }

    @Override
    public void draw(Canvas c, Paint p) {
        int x0,y0,width,height;
        // A flipped axis is passed with the far edge as origin and a negated size; each term is
        // truncated separately. Example: mX0 150.7, width 50.6 gives x0 200 and width -50.
        if(mXUpset){
            x0 = (int)(mX0) + (int)(mWidth);
            width = (int)-mWidth;
        }
        else{
           x0 = (int)(mX0);
           width = (int)(mWidth);
        }
        
        if(mYUpset){
            y0 = (int)(mY0) + (int)(mHeight);
            height = (int)-mHeight;
        }
        else{
            y0 = (int)(mY0);
            height = (int)(mHeight);
        }
    
        SvgRaster.svgAndroidRenderToArea(svgId, c, x0, y0, width, height);

    }
    
    @Override
    public boolean isInHandleArea(DoodleView v, float x, float y) {

        /** Determine whether you have clicked the scale handle. 
         * The handle sits at the corner facing the view center, so the
         * matching scale status is determined here.*/

        float xv;
        float yv;
        // Handle corner to status offset: 0 bottom-right, 1 top-right, 2 bottom-left, 3 top-left,
        // matching the four scale cases in actionMove.
        int tmpStatus;
        RectF rectF = new RectF();
        if ((mX0 + mWidth / 2 - v.mWidth / 2) < 0) {
            xv = mX0 + mWidth / 2 + Math.abs(mWidth / 2);
            if ((mY0 + mHeight / 2 - v.mHeight / 2) < 0) {
                yv = mY0 + mHeight / 2 + Math.abs(mHeight / 2);
                tmpStatus = 0;
            } else {
                yv = mY0 + mHeight / 2 - Math.abs(mHeight / 2);
                tmpStatus = 1;
            }
        } else {
            xv = mX0 + mWidth / 2 - Math.abs(mWidth / 2);
            if ((mY0 + mHeight / 2 - v.mHeight / 2) < 0) {
                yv = mY0 + mHeight / 2 + Math.abs(mHeight / 2);
                tmpStatus = 2;
            } else {
                yv = mY0 + mHeight / 2 - Math.abs(mHeight / 2);
                tmpStatus = 3;
            }
        }
        // The hit area is the handle bitmap's size, centered on the chosen corner.
        rectF.set(xv - HandleBitmap.getBmpScale().getWidth() / 2, 
                yv - HandleBitmap.getBmpScale().getHeight() / 2,
                HandleBitmap.getBmpScale().getWidth() / 2 + xv,
                HandleBitmap.getBmpScale().getHeight() / 2 + yv);

        if (rectF.contains(x, y)) {
            mStatus = STATUS_SCALE_1ST;
            mStatus = mStatus + tmpStatus;
            return true;
        }
        return false;
    }

    /**
     * Overwrites mStatus, so calling it after isInHandleArea replaces a scale status set there.
     */
    @Override
    public boolean contains(float x, float y) {
        boolean contains;
        if (mRectF.contains(x, y)) {
            mStatus = STATUS_MOVE;
            contains = true;
        } else {
            mStatus = STATUS_NULL;
            contains = false;
        }
        return contains;
    }

    @Override
    public boolean intersect(RectF r) {
        boolean intersect;
        if (RectF.intersects(mRectF, r)) {
            mStatus = STATUS_MOVE;
            intersect = true;
        } else {
            mStatus = STATUS_NULL;
            intersect = false;
        }
        return intersect;
    }

    /**
     * Each scale state keeps the corner opposite the handle fixed. Example: in STATUS_SCALE_4TH a
     * drag of dx 10 adds 10 to mX0 and subtracts 10 from the width, so the right edge stays put.
     */
    @Override
    public void actionMove(DoodleView v, float dx, float dy) {
        if (mStatus == STATUS_MOVE) {
            mX0 += dx;
            mY0 += dy;
        } else if (mStatus == STATUS_SCALE_1ST) {
            mWidth += dx;
            mHeight += dy;
        } else if (mStatus == STATUS_SCALE_2ND) {
            mWidth += dx;
            mHeight -= dy;
            mY0 += dy;
        } else if (mStatus == STATUS_SCALE_3RD) {
            mWidth -= dx;
            mX0 += dx;
            mHeight += dy;
        } else if (mStatus == STATUS_SCALE_4TH) {
            mWidth -= dx;
            mX0 += dx;
            mHeight -= dy;
            mY0 += dy;
        }
    }

    public void changeStatus() {
    }

    @Override
    public void resetStatus() {
        mStatus = STATUS_NULL;
    }

    @Override
    public int getDoodleType() {
        return TYPE_STICKER;
    }

    @Override
    public DoodleData storeData() {
        StickerData sData = new StickerData();
        sData.mWidth = mWidth;
        sData.mHeight = mHeight;
        sData.mX0 = mX0;
        sData.mY0 = mY0;
        return sData;
    }

    /**
     * Restores geometry without touching mRectF, which is rebuilt on the next drawHandleBitmap.
     */
    @Override
    public void setData(DoodleData data) {
        mWidth = data.mWidth;
        mHeight = data.mHeight;
        mX0 = data.mX0;
        mY0 = data.mY0;
    }

    /**
     * Exchanges geometry with data, so two calls with the same object restore both sides.
     */
    @Override
    public void switchData(DoodleData data) {
        StickerData stkData = (StickerData)data;
        float tmpWidth = stkData.mWidth;
        float tmpHeight = stkData.mHeight;
        float tmpx0 = stkData.mX0;
        float tmpy0 = stkData.mY0;
        stkData.mWidth = mWidth;
        stkData.mHeight = mHeight;
        stkData.mX0 = mX0;
        stkData.mY0 = mY0;
        mWidth = tmpWidth;
        mHeight = tmpHeight;
        mX0 = tmpx0;
        mY0 = tmpy0;
    }

    /**
     * Stickers carry no color; type is ignored and setColor does nothing.
     */
    @Override
    public int getColor(int type) {
            return 0;
    }

    @Override
    public void setColor(int color, int type) {
    }
    
    // ----- Parcelable Interface ------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
