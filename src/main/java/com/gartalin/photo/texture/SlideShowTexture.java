/*
 * Builds a window-sized slide bitmap for one media item. load decodes the photo through
 * loadUriBitmap, then combineBitmap scales it to fit and centres it on a transparent bitmap of the
 * window size. loadUriBitmap picks the source from the URI scheme and the file path, then applies
 * the stored rotation. The decoded photo is recycled after drawing, so the caller gets back only
 * the window-sized bitmap.
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import com.gartalin.data.MediaItem;
import com.gartalin.media.ImageMan;
import com.gartalin.opengl.Texture;
import com.gartalin.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SlideShowTexture extends Texture {
    private static final String TAG = "SlideShowTexture";
	
	/**
	 * Bounds passed to ImageMan.loadFile on the file branch only; stream sources are decoded at
	 * full size.
	 */
	private static final int DEST_WIDTH = 1024;
	private static final int DEST_HEIGHT = 1024;
	
	private Uri mUri;
	private String mFilePath;
	private float mRotation;
	private int mWindowWidth;
	private int mWindowHeight;
	/**
	 * The item's recorded pixel size; zero in either field turns off the second shrink step in
	 * combineBitmap.
	 */
	private int mPhotoWidth;
	private int mPhotoHeight;
	
	public SlideShowTexture(MediaItem item, int width, int height, float rotation) {
		super();
		mUri = item.getContentUri();
		mFilePath = item.getFilePath();
		mWindowWidth = width;
		mWindowHeight = height;
		mRotation = rotation;
		mPhotoWidth = item.getWidth();
		mPhotoHeight = item.getHeight();
	}
	
	@Override
	protected Bitmap load(Context context) {
		Bitmap tmp = loadUriBitmap(context);
		Bitmap blackBitmap =  Bitmap.createBitmap(
				mWindowWidth, mWindowHeight, Bitmap.Config.ARGB_8888);
		// A freshly created ARGB_8888 bitmap starts fully transparent, so the slide background
		// stays transparent wherever the photo does not cover it.
		Canvas cv = new Canvas(blackBitmap);	
		cv.drawColor(0);
		
		cv.save();	
		// Points this canvas at Utils.s_nullBitmap so it no longer draws into blackBitmap.
		cv.setBitmap(Utils.s_nullBitmap);
		
		// When tmp is null, nothing is drawn and the blank window bitmap is returned.
		combineBitmap(blackBitmap , tmp);
		
		if (tmp != null)
			tmp.recycle();
		return blackBitmap;
	}

	/**
	 * Draws src centred on original, scaled so the whole photo fits. With a 1280x720 destination
	 * (ratio 1.78) and a 1000x1000 source (ratio 1.0), the destination is wider, so scale =
	 * 720/1000 = 0.72, giving 720x720 drawn at x = 280.
	 */
	private void combineBitmap(Bitmap original, Bitmap src) {		
		if (src != null) {
			float dw = original.getWidth();
			float dh = original.getHeight();
			float sw = src.getWidth();
			float sh = src.getHeight();
			float scale; 
			Matrix matrix = new Matrix(); 
			Canvas cv = new Canvas(original); 
			
			if( (dw/dh)>(sw/sh) ) {
				scale = dh/sh;
			}
			else {
				scale = dw/sw;
			}
			
			matrix.reset();
			matrix.postScale( scale,  scale );
			Bitmap scaledSrc = Bitmap.createBitmap (src, 0, 0, 
					(int)sw, (int)sh, matrix, true);
			
			// If the fitted image exceeds the item's recorded size in both axes, it is shrunk
			// again by the larger of the two ratios, so it still covers that size. For a fitted
			// 720x720 and a 600x400 photo, the ratios are 0.83 and 0.56, so 0.83 is used and the
			// result is 600x600.
			if(mPhotoWidth!=0 && mPhotoHeight!=0 && (scaledSrc.getWidth()>mPhotoWidth &&
					scaledSrc.getHeight()>mPhotoHeight) ) {
				if( ((float)mPhotoWidth/scaledSrc.getWidth()) > ((float)mPhotoHeight/scaledSrc.getHeight()) ) {
					scale = (float)mPhotoWidth / scaledSrc.getWidth();
				}
				else {
					scale = (float)mPhotoHeight / scaledSrc.getHeight();
				}
				
				matrix.reset();
				matrix.postScale( scale,  scale );
				scaledSrc = Bitmap.createBitmap (
						scaledSrc, 0, 0, scaledSrc.getWidth(), scaledSrc.getHeight(), matrix, true);
			}
			
			cv.drawBitmap(scaledSrc, dw/2-scaledSrc.getWidth()/2, 
					dh/2-scaledSrc.getHeight()/2, null);
			
			cv.save();	
			cv.setBitmap( Utils.s_nullBitmap );
		}
	}
	
	private Bitmap loadUriBitmap(Context context) {
		Bitmap tmp = null;
		
		if (mUri == null)
			return tmp;
        // The test is true when the scheme is a prefix of "file". The resolver and HTTP branches
        // run only when it is false and no file path is known; a known file path always takes
        // precedence.
        if (!"file".startsWith(mUri.getScheme()) && (mFilePath == null)) {
        	
    		if ("content".equals(mUri.getScheme())) {
    			try (InputStream in = context.getContentResolver()
    						.openInputStream(mUri)) {
    				tmp = BitmapFactory.decodeStream(in);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		} else {
    			try {
    				URL url = new URL(mUri.toString());
    				HttpURLConnection conn = (HttpURLConnection) url
    						.openConnection();
    				conn.setDoInput(true);
    				conn.connect();
    				InputStream is = conn.getInputStream();
    				tmp = BitmapFactory.decodeStream(is);
    				is.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}    		

        } else {
        	if( mFilePath != null )
        		tmp = ImageMan.loadFile(mFilePath, DEST_WIDTH, DEST_HEIGHT);
        	else 
        		tmp = ImageMan.loadFile( mUri.getPath(), DEST_WIDTH, DEST_HEIGHT);
        }
        
        if(tmp == null)
        	return tmp;
        
        // The rotated copy replaces tmp and the unrotated bitmap is recycled, so only one decoded
        // bitmap stays alive.
        if( mRotation != 0 ) {
        	Matrix matrix = new Matrix();
        	matrix.postRotate( mRotation );
        	Bitmap  bmp = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true); 
    		tmp.recycle(); 
    		tmp = bmp;
        }
		
		return tmp;
	}

}
