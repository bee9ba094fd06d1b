/*
 * Decodes the move, scale and rotate handle images once into static fields shared by every caller.
 * getBitmap maps the MOVE, SCALE and ROTATE codes to them.
 */
package com.gartalin.photo.photoeditor.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gartalin.photo.R;

public class HandleBitmap
{
    public static final String TAG = "HandleBitmap";
    public static final int MOVE = 0;
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    static private Bitmap mBmpMove = null;
    static private Bitmap mBmpScale = null;
    static private Bitmap mBmpRotate = null;
    
    /**
     * Each image is decoded only while its field is null, so repeated calls, such as one per
     * DoodleView constructed, reuse the first decode.
     */
    static void init(Context c)
    {
        if(mBmpMove == null)
            mBmpMove = BitmapFactory.decodeResource(c.getResources(), R.drawable.handle_move);
        if(mBmpScale == null)
            mBmpScale = BitmapFactory.decodeResource(c.getResources(), R.drawable.handle_scale);
        if(mBmpRotate == null)
            mBmpRotate = BitmapFactory.decodeResource(c.getResources(), R.drawable.handle_rotate);
    }
    /**
     * Returns null for any other code, or for any code before init has run.
     */
    static Bitmap getBitmap(int type)
    {
        Bitmap bmp = null;
        switch(type)
        {
            case MOVE:
                bmp = mBmpMove;
            break;
            case SCALE:
                bmp = mBmpScale;
            break;
            case ROTATE:
                bmp = mBmpRotate;
            break;
        }
        return  bmp;
    }
    static Bitmap getBmpMove()
    {
        return mBmpMove;
    }
    static Bitmap getBmpScale()
    {
        return mBmpScale;
    }
    static Bitmap getBmpRotate()
    {
        return mBmpRotate;
    }
    
}
