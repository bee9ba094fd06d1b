/*
 * Opens the Uri through the ContentResolver and decodes it with ImageMan on a background thread,
 * bounded by the longer screen side. Back on the UI thread it shows a failure toast for a null
 * result and always hands the result to the callback, null included.
 */
package com.gartalin.photo.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.gartalin.media.ImageMan;
import com.gartalin.photo.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the photo to edit at about screen size (a "screennail": halved while both sides stay
 * at least the screen's longer side). A null Uri or a failed decode gives a null bitmap.
 */
public class LoadScreennailTask extends AsyncTask<Uri, Void, Bitmap> {

    public interface Callback {
        void onComplete(Bitmap result);
    }

    private final Context mContext;
    private final Callback mCallback;

    public LoadScreennailTask(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Uri uri = params[0];
        if (uri == null) {
            return null;
        }
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The same bound for both sides, 1920 on a 1080x1920 screen, so the photo's orientation
        // does not change the decode size.
        int screen = Math.max(dm.widthPixels, dm.heightPixels);
        try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
            return ImageMan.loadInputStream(in, screen, screen, 0);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result == null) {
            Toast.makeText(mContext, R.string.loading_failure, Toast.LENGTH_SHORT).show();
        }
        mCallback.onComplete(result);
    }
}
