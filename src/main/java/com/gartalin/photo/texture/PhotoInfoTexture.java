/*
 * Renders an information card for one photo into a 282x236 bitmap texture. The constructor gathers
 * values once, reading EXIF tags from the file when the caller flags it as JPEG, and load() later
 * draws them as text rows over a scaled background image. The path, size, resolution and date rows
 * are always drawn. Make, model, flash, orientation, focal length, white balance and location rows
 * appear only when their data exists, each taking the next 21-pixel slot. The path is shortened by
 * a binary-search width fit, and the location comes from a reverse-geocoder lookup on the media
 * item's coordinates.
 */
package com.gartalin.photo.texture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.media.ExifInterface;
import android.util.Log;

import com.gartalin.data.MediaItem;
import com.gartalin.data.utils.ReverseGeocoder;
import com.gartalin.opengl.Texture;
import com.gartalin.photo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PhotoInfoTexture extends Texture {
    private static final String TAG = "PhotoInfoTexture";
    private String mFilesize = null;
    private String mPath = null;
    private boolean mIsJPG = false;
    private Context mContext = null;
    private String mDatail = null;
    private String mModTime = null;
    private String mResolution = null;
    private MediaItem mMediaItem;
    /**
     * Pixel width allowed for the path row; text starts at x=8, so 8+250=258 stays inside the
     * 282-pixel-wide card.
     */
    private static final int MAXLEN = 250;
    private Resources mResources;
    private String mLatitude;
    private String mLongitude;
    private String mLocation=null;
    private int lightSource  = -1;
    private int mOrientation = 0;
    /**
     * Resource ids indexed by the EXIF orientation value 1..8, with index 0 for an undefined
     * value; load() only looks up values above 0 and below the table length of 9.
     */
    private static int OrientTab[] = { R.string.exif_orienttab_undef, R.string.exif_orienttab_normal,
        R.string.exif_orienttab_flip, R.string.exif_orienttab_rotae180,
        R.string.exif_orienttab_ver, R.string.exif_orienttab_transpose,
        R.string.exif_orienttab_rotate90,           
        R.string.exif_orienttab_transverse,
        R.string.exif_orienttab_rotate270 };
    private String mDateTime = null;
    private String mMake = null;
    private String mModel = null;
    /**
     * Raw EXIF flash bit field: bit 0 set means the flash fired, and load() maps selected whole
     * values to descriptive strings.
     */
    private int mFlashUsed = 0;
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    /**
     * EXIF white balance, where 0 means automatic; it stays 0 if opening the EXIF data throws, and
     * is -1 when the tag is absent, which hides the row.
     */
    private int mWhiteBalance = 0;
    private String mFocalLength = null;
    private String mExposureTime = null;
    private String mISOSpeedRatings = null;
    private String mFNumber = null;

    /**
     * Stores the caller's display strings and, for JPEG files only, copies EXIF attributes into
     * fields so load() needs no EXIF access; filesize, modTime and resolution are the fallbacks
     * shown when EXIF values are missing or the file is not JPEG.
     */
    public PhotoInfoTexture(Context context,boolean isJPG, String path, String filesize,String modTime, String resolution, MediaItem item) {
        mMediaItem = item;
        mContext = context;
        mPath = path;
        mFilesize = filesize;
        mResources = mContext.getResources();
        mModTime = modTime;
        mIsJPG = isJPG;
        mResolution = resolution;     
        if (mIsJPG) {
            // An IOException is only logged, leaving any field not yet assigned at its initial
            // value, so load() still draws rows from those defaults.
            try {
                ExifInterface exif = new ExifInterface(path);
                mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                mDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                mMake = exif.getAttribute(ExifInterface.TAG_MAKE);
                mModel = exif.getAttribute(ExifInterface.TAG_MODEL);
                mFlashUsed = exif.getAttributeInt(ExifInterface.TAG_FLASH, 0);
                mImageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                mImageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                // A default of -1 rather than 0 lets load() tell a missing white balance tag from
                // the automatic value.
                mWhiteBalance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
                mFocalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
                mLatitude=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                mLongitude=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                lightSource = exif.getAttributeInt(ExifInterface.TAG_LIGHT_SOURCE,-1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else { 
            Log.d(TAG,"---------------------not JPEG file : " + path);
        }
    }

    /**
     * Builds the card: a transparent 282x236 canvas, the background resource scaled to fill it,
     * then fixed rows at baselines 21, 42, 63 and 84 and optional rows at 105 + line*21. Each
     * optional row advances line, so with make, model and flash present the flash row lands at
     * 105+2*21=147. The geocoder lookup runs synchronously inside this call.
     */
    @Override
    protected Bitmap load(Context context) {
        // background width and height
        Bitmap bitmap = Bitmap.createBitmap(282,236, Bitmap.Config.ARGB_8888);
        // Starts fully transparent so any transparent parts of the background stay see-through.
        bitmap.eraseColor(0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(16);
        paint.setColor(0xffffffff);
        // A black shadow around the white text keeps it readable over any background.
        paint.setShadowLayer(3f, 0, 0, 0xff000000);
        Canvas cv = new Canvas(bitmap);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.info_background, options);
        Rect srcRect = new Rect(0,0,bgBitmap.getWidth(),bgBitmap.getHeight());
        Rect destRect = new Rect(0,0,282,236);
        Paint p = new Paint();
        cv.drawBitmap(bgBitmap, srcRect, destRect, p);
        if (mPath != null) {
            // Paths wider than MAXLEN pixels keep their beginning and end in an ellipsis.
            String newPath = getAdjustPrefixString(mPath, paint, MAXLEN);
            cv.drawText(newPath, 8, 21, paint);
        }
        String fileSize = mResources.getString(R.string.exif_filesize);
        if (mFilesize != null) {
            fileSize = fileSize + " " + mFilesize;
        }
        
        cv.drawText(fileSize, 8, 42, paint);
        // For JPEG the resolution comes from the EXIF width and length tags, showing 0 x 0 if they
        // are missing; other files use the caller's resolution string.
        if (mIsJPG){
            String resolution = String.format("%s %d x %d",mResources.getString(R.string.exif_resolutin), mImageWidth,mImageHeight);
            cv.drawText(resolution, 8, 63, paint);
        }
        else{
            String resolution = String.format("%s %s",mResources.getString(R.string.exif_resolutin), mResolution);
            cv.drawText(resolution, 8, 63, paint);
        }
        String dateTime = mResources.getString(R.string.exif_datetime);
        // The EXIF capture time wins over the file modification time when present.
        if(mIsJPG && (mDateTime != null))
            dateTime = dateTime + " " + mDateTime;
        else
            dateTime = dateTime + " " +mModTime;
        cv.drawText(dateTime,8,84,paint);       
        int line = 0;
        String make = mResources.getString(R.string.exif_make);
        // Make is the first optional row, so it is drawn directly at 105; here line is bumped
        // before drawing, in later rows after drawing, with the same effect.
        if (mMake != null && mIsJPG) {
            make = make + " " + mMake;
            line++;
            cv.drawText(make, 8, 105 , paint);
        }
        String model = mResources.getString(R.string.exif_model);
        if (mModel != null && mIsJPG) {
            model = model + " " + mModel;
            cv.drawText(model, 8, 105+line*21 , paint);
            line++;
        }
        String flash = mResources.getString(R.string.exif_flash_used);
        if(mIsJPG){
            // Under the EXIF flash field an even value means the flash did not fire, so 0 or 24
            // add the no-flash text. The switch then appends a description for specific combined
            // values, so 24 gets both texts.
            if (mFlashUsed >= 0 && (mFlashUsed & 0x1) == 0x0) {
                flash = flash + " " + mResources.getString(R.string.exif_flash_no);
            }
            switch(mFlashUsed){
                case 5: flash = flash + mResources.getString(R.string.exif_flash_5); break;
                case 7: flash = flash + mResources.getString(R.string.exif_flash_7); break;
                case 9: flash = flash + mResources.getString(R.string.exif_flash_9); break;
                case 13: flash = flash + mResources.getString(R.string.exif_flash_d); break;
                case 15: flash = flash + mResources.getString(R.string.exif_flash_f); break;
                case 24: flash = flash + mResources.getString(R.string.exif_flash_18); break;
                case 25: flash = flash + mResources.getString(R.string.exif_flash_19); break;
                case 29: flash = flash + mResources.getString(R.string.exif_flash_1d); break;
                case 31: flash = flash + mResources.getString(R.string.exif_flash_1f); break;              
                case 65: flash = flash + mResources.getString(R.string.exif_flash_41); break;
                case 69: flash = flash + mResources.getString(R.string.exif_flash_45); break;
                case 71: flash = flash + mResources.getString(R.string.exif_flash_47); break;
                case 73: flash = flash + mResources.getString(R.string.exif_flash_49); break;
                case 77: flash = flash + mResources.getString(R.string.exif_flash_4d); break;
                case 79: flash = flash + mResources.getString(R.string.exif_flash_4f); break;
                case 89: flash = flash + mResources.getString(R.string.exif_flash_59); break;
                case 93: flash = flash + mResources.getString(R.string.exif_flash_5d); break;
                case 95: flash = flash + mResources.getString(R.string.exif_flash_5f); break;
            }
            cv.drawText(flash, 8, 105+line*21, paint);
            line++;
        }
        String orientation = mResources.getString(R.string.exif_orientation);
        // Only values 1..8 produce a row; 0, which is the tag-missing and non-JPEG default, draws
        // nothing.
        if (OrientTab.length > mOrientation && mOrientation > 0) {
            orientation = orientation + " " + mResources.getString(OrientTab[mOrientation]);
            cv.drawText(orientation, 8, 105+line*21, paint);
            line++;
        }
        String focalLength = mResources.getString(R.string.exif_focal_len);
        if (mFocalLength != null && mIsJPG) {                                  
            // EXIF stores focal length as a rational "num/denom": "43/10" gives 4.3 and prints "
            // 4.3 mm" via %4.1f. A zero denominator prints the raw string, and a value without a
            // slash leaves only the label.
            int slashPos = mFocalLength.indexOf('/', 0);
            if (slashPos != -1) {
                String strNum= mFocalLength.substring(0,slashPos);
                String strDenom= mFocalLength.substring(slashPos+1,mFocalLength.length());
                int num = Integer.parseInt(strNum);
                int denom = Integer.parseInt(strDenom);
                if (denom != 0) {
                    double focalLen = (double) num / denom;
                    focalLength = String.format("%s %4.1f mm", focalLength, focalLen);
                } else {
                    focalLength = String.format("%s %s mm", focalLength, mFocalLength);
                }
            }
            cv.drawText(focalLength, 8, 105+line*21, paint);
            line++;
        }
        String whiteBalance = mResources.getString(R.string.exif_flash_wbalance);
        // A negative value (tag absent) or a non-JPEG file skips the row. 0 replaces the label
        // with the automatic text; any other value appends a light-source name (1 daylight, 2
        // fluorescent, 3 incandescent, 10 cloudy) or else replaces the label with the manual text.
        if (mIsJPG && mWhiteBalance >= 0) {
            if (mWhiteBalance == 0){
                whiteBalance = mResources.getString(R.string.exif_flash_wb_auto);
                 }else {
                    switch (lightSource){
                        case 1: whiteBalance = whiteBalance+ mResources.getString(R.string.pref_camera_whitebalance_entry_daylight); break;
                        case 2: whiteBalance = whiteBalance+ mResources.getString(R.string.pref_camera_whitebalance_entry_fluorescent); break;
                        case 3: whiteBalance = whiteBalance+ mResources.getString(R.string.pref_camera_whitebalance_entry_incandescent); break;
                        case 10: whiteBalance = whiteBalance+ mResources.getString(R.string.pref_camera_whitebalance_entry_cloudy); break;
                        default: 
                            whiteBalance = mResources.getString(R.string.exif_flash_wb_manual);break;
                    }
                }
                cv.drawText(whiteBalance, 8, 105+line*21, paint);
                line++;
            }
        
        // Coordinates come from the media item, not from the EXIF GPS strings read in the
        // constructor; a zero in either coordinate counts as no location, so a point exactly on
        // the equator or prime meridian gets no row.
        double[] latLong= new double[2];
        mMediaItem.getLatLong(latLong); 
        if (latLong[0] != 0 && latLong[1] != 0) {
                ReverseGeocoder geo = new ReverseGeocoder(mContext);
                Address address = geo.lookupAddress(latLong[0], latLong[1], true);
                String addr= updateLocationToString(address);
                // "N/A" marks a null address; an address with every part empty yields an empty
                // string and still draws the label.
                if(!addr.equals("N/A")) {                 
                    String location = mResources.getString(R.string.exif_flash_location);
                    location = location +"  "+addr;
                    cv.drawText(location, 8, 105+line*21, paint);
                    line++;
                } 
        } 
        return bitmap;
    }
    
    /**
     * Joins the non-empty parts of the address with ", ", or returns "N/A" when there is no address.
     */
    private String updateLocationToString(Address address){
        String addr = "";
        if (address != null) {
            // Parts run from administrative area down to premises, then postal code and country:
            // admin "A", locality "B" and country "C" give "A, B, C".
            String[] address_array= new String[9];
            address_array[0]=address.getAdminArea();
            address_array[1]=address.getSubAdminArea();
            address_array[2]=address.getLocality();
            address_array[3]=address.getSubLocality();
            address_array[4]=address.getThoroughfare();
            address_array[5]=address.getSubThoroughfare();
            address_array[6]=address.getPremises();
            address_array[7]=address.getPostalCode();
            address_array[8]=address.getCountryName();  
            for (int i=0;i<address_array.length;i++)
            {
                if (address_array[i]!=null && !address_array[i].isEmpty()) {
                    // The separator goes only between kept parts, so null or empty parts leave no
                    // stray commas.
                    if (!addr.isEmpty()) {
                        addr+=", ";
                        }                    
                    addr +=address_array[i];                    
                }    
            }
        }else {
        addr="N/A";
        }
        return addr;
    }

    
    /**
     * Keeps the start of the string and appends "...". The search narrows [iStart, iEnd] around
     * the prefix length whose width reaches maxWidth. It stops on an exact width match or when the
     * bounds are adjacent, and cuts at the last midpoint i. A null input returns null.
     */
    private String getAdjustPrefixString(String oldString, Paint paint, int maxWidth) {

        String newString = null;
        if (oldString != null) {
            if (paint.measureText(oldString) <= maxWidth) {
                newString = oldString;
            } else {
                int iStart = 0;
                int iEnd = oldString.length();
                float len = paint.measureText(oldString);
                len = len - maxWidth;
                int i = 0;
                // Example: a 40-character path measuring 400 px first tests i=20; if that prefix
                // is under 250 px, iStart moves to 20 and the next test is i=30, until the bounds
                // meet.
                while (len != 0) {
                    i = (iStart + iEnd) / 2;
                    len = paint.measureText(oldString, 0, i);
                    len = len - maxWidth;
                    if (len < 0) {
                        iStart = i;
                    } else if (len > 0) {
                        iEnd = i;
                    }
                    if (Math.abs(iStart - iEnd) <= 1) {
                        break;
                    }
                }
                // The kept prefix ends at the last midpoint tried, which may sit just under or
                // just over maxWidth, before the ellipsis is appended.
                newString = oldString.substring(0, i);
                newString = newString + "...";
            }
        }
        return newString;
    }

    /**
     * Keeps the end of the string instead of the start. It binary-searches a start index i so the
     * suffix from i measures about maxWidth. A suffix narrower than the limit moves iEnd down so
     * it starts earlier, and a wider one moves iStart up. It then prepends "...", returns the
     * input unchanged when it fits, and returns null for null.
     */
    private String getAdjustPostfixString(String oldString, Paint paint, int maxWidth) {

        String newString = null;
        if (oldString != null) {
            if (paint.measureText(oldString) <= maxWidth) {
                newString = oldString;
            } else {
                int iStart = 0;
                int iEnd = oldString.length();
                float len = paint.measureText(oldString);
                len = len - maxWidth;
                int i = 0;
                int total = oldString.length();
                while (len != 0) {
                    i = (iStart + iEnd) / 2;
                    len = paint.measureText(oldString, i, total);
                    len = len - maxWidth;
                    if (len < 0) {
                        iEnd = i;
                    } else if (len > 0) {
                        iStart = i;
                    }
                    if (Math.abs(iStart - iEnd) <= 1) {
                        break;
                    }
                }
                newString = oldString.substring(i, total);
                newString = "..." + newString;
            }
        }
        return newString;
    }

    /**
     * Queries a remote geocoding service in a language picked from the locale's country: CN and TW
     * get Chinese variants, others English. Only the first response line is read, as
     * comma-separated fields. A status of "200" with at least three fields returns the third field
     * with slashes stripped, otherwise an empty string. A malformed URL or an I/O error returns
     * null, and an empty response leaves the empty string.
     */
    private String geocodeAddr(String latitude, String longitude, Context c) {
        String addr = "";
        String country = c.getResources().getConfiguration().locale.getCountry();
        String http_fmt = null;
        if (country.equals("CN")) { //CHINA
            http_fmt = "http://ditu.google.com/maps/geo?hl=zh-CN&output=csv&key=abcdef&q=%s,%s";
        } else if (country.equals("TW")){
            http_fmt = "http://ditu.google.com/maps/geo?hl=zh-TW&output=csv&key=abcdef&q=%s,%s";
        } else {
            http_fmt = "http://ditu.google.com/maps/geo?hl=eng&output=csv&key=abcdef&q=%s,%s";
        }
        String http_url = String.format(http_fmt, latitude, longitude);
        
        URL myURL = null;
        try {
            myURL = new URL(http_url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        URLConnection conn;
        try {
            conn = myURL.openConnection();
            if (conn != null) {
                InputStreamReader insr = new InputStreamReader(conn.getInputStream());
                BufferedReader br = new BufferedReader(insr);
                String data = br.readLine();
                if (data != null) {  
                    String[] retList = data.split(",");
                    if ((retList.length > 2) && "200".equals(retList[0])) {
                        addr = retList[2].replace("/", "");
                    }
                    else {
                        addr = "";
                    }
                }
                insr.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            addr = null;
        }
        return addr;
    }
}
