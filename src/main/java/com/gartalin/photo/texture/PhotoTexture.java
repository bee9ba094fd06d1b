/*
 * Produces a 182x170 thumbnail texture for either one media item or a group of them. The single
 * form draws one decoded, rotated thumbnail into a 150x130 area. The group form tiles up to four
 * half-size thumbnails in a 2x2 grid. Both then overlay a frame image across the whole bitmap;
 * that frame is held in a static field shared by every instance and fetched on the first load().
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.opengl.AnimationTexture;
import com.gartalin.photo.R;
import com.gartalin.util.Log;
import com.gartalin.util.Utils;

import java.util.ArrayList;

public class PhotoTexture  extends AnimationTexture 
{
    private static String TAG = "PhotoTexture";
    /**
     * Loaded from resources by the first load() call and reused afterwards; nothing resets it.
     */
    private static Bitmap mIconCover = null;
    private MediaItem mMediaItem;
    private ArrayList<MediaItem> mMediaItems = null;
    private static final int decodeFlags = 262422;
    
    /**
     * Each constructor sets only one of mMediaItem and mMediaItems; load() uses the grid layout
     * whenever mMediaItems is non-null.
     */
    public PhotoTexture(MediaItem mediaItem)
    {
        this.mMediaItem = mediaItem;
    }
    
    public PhotoTexture(ArrayList<MediaItem> mediaItems)
    {
        this.mMediaItems = mediaItems;
    }


    /**
     * Any exception is caught and logged, and whatever bmp holds is returned: null if the failure
     * came before the canvas bitmap was created, otherwise a partly drawn image.
     */
    @Override
    protected Bitmap load(Context context)
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bmp = null;
        Bitmap retBitmap=null;
        int topx=16;
        int topy=20;
        int outsideWidth=182;
        int outsideHeight=170;
        int insideWidth=150;
        int insideHeight=130;

              
        try {
            if(mIconCover==null) {
                BitmapDrawable coverDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.photo_n3);
                mIconCover=coverDrawable.getBitmap();
            }
            bmp = Bitmap.createBitmap(outsideWidth ,outsideHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            if(null == mMediaItems) {
                // Items of size 0 or without thumbnail data get no picture, leaving only the
                // frame.
                if((null != mMediaItem) && (0 != mMediaItem.getSize())) {
                    byte[] thumbData = mMediaItem.getThumbData();
                    if (thumbData != null) {
                        retBitmap = ImageMan.loadMem(thumbData, 0, thumbData.length, insideWidth, insideHeight, decodeFlags);
                    } else {
                        Log.i(TAG, " thumb is null");
                    }
                }

                if(retBitmap!=null) {
                     // do rotation
                    if(mMediaItem.getRotation() != 0) {
                                                // Rotation creates a new bitmap and recycles the old
                                                // one; a 90-degree turn swaps width and height, and
                                                // the result is still drawn scaled into the fixed
                                                // 150x130 rectangle (16,20)-(166,150).
                                                Matrix matrix = new Matrix();
                        matrix.postRotate(mMediaItem.getRotation());
                        Bitmap rotationBmp = Bitmap.createBitmap(retBitmap, 0, 0, retBitmap.getWidth(), retBitmap.getHeight(), matrix, true);
                        retBitmap.recycle();
                        retBitmap=rotationBmp;
                    }
                    Rect src=new Rect(0,0,retBitmap.getWidth(),retBitmap.getHeight());
                    RectF dst=new RectF(topx,topy,166,150);
                    c.drawBitmap(retBitmap,src,dst,paint);  
                    retBitmap.recycle();
                }
            } else{ 
                // Each tile is half the inner area, 75x65; the vertex table places tiles at x 16
                // and 16+75=91 and y 20 and 20+65=85, filled row by row.
                int width=insideWidth/2;//75;
                int height=insideHeight/2;//65;
                float [][]vertex = {{topx,topy},{91,topy},{topx,85},{91,85}};
                int counts = mMediaItems.size();
                
                for(int i=0;(i<counts)&&(i<4);i++){
                    // A skipped item still uses up its grid slot, because the position comes from
                    // index i, so that tile stays blank.
                    if((null == mMediaItems.get(i)) || (0 == mMediaItems.get(i).getSize()))
                        continue;
                    byte[] thumbData = mMediaItems.get(i).getThumbData();    
                    Bitmap tileBitmap = null;
                    if (thumbData != null) {
                            tileBitmap = ImageMan.loadMem(thumbData, 0, thumbData.length, width, height, decodeFlags);
                    } else {
                        Log.i(TAG, " thumb is null");
                    }
                    if(tileBitmap!=null) {
                        if(mMediaItems.get(i).getRotation() != 0) {
                                                        Matrix matrix = new Matrix();
                            matrix.postRotate(mMediaItems.get(i).getRotation());                        
                            Bitmap rotationBmp = Bitmap.createBitmap(tileBitmap, 0, 0, tileBitmap.getWidth(), tileBitmap.getHeight(), matrix, true);
                            tileBitmap.recycle();
                            tileBitmap=rotationBmp;
                        }
                        // Rescaling to 75x65 after rotation keeps every tile on the grid even when
                        // rotation swapped its dimensions.
                        tileBitmap=Bitmap.createScaledBitmap(tileBitmap , width , height , true);    
                        c.drawBitmap(tileBitmap,vertex[i][0],vertex[i][1],paint); 
                        tileBitmap.recycle();
                    }                    
                }
            }
            
            // The frame is drawn last so it lies on top of the thumbnails, scaled to the full
            // 182x170 bitmap.
            Rect src=new Rect(0,0,mIconCover.getWidth(),mIconCover.getHeight());
            RectF dst=new RectF(0,0,outsideWidth,outsideHeight);  
            c.drawBitmap(mIconCover,src,dst,paint);  
            // Points the canvas at Utils.s_nullBitmap so it no longer targets bmp once bmp is
            // returned.
            c.setBitmap(Utils.s_nullBitmap);
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return bmp;
    }


}
