/*
 * The background step picks a folder and base name from the source Uri and calls writeCopy, which
 * takes the first free name and compresses at JPEG quality 90. The UI-thread step shows a success
 * or failure toast and passes the Uri, or null, to the callback. writeCopy is static and can be
 * used on its own. A file that fails to write is deleted, so no partial copy remains.
 */
package com.gartalin.photo.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.gartalin.photo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the edited photo as a new JPEG, never over the source: next to a file source as
 * "name_edit.jpg" (or name_edit2, 3, ... when taken), otherwise in the pictures folder under
 * the edited-photos bucket. The media scanner is told of the new file. The result is the new
 * file's Uri, or null when nothing could be written.
 */
public class SaveCopyTask extends AsyncTask<Bitmap, Void, Uri> {

    public interface Callback {
        void onComplete(Uri result);
    }

    private final Context mContext;
    private final Uri mSourceUri;
    private final Callback mCallback;

    public SaveCopyTask(Context context, Uri sourceUri, Callback callback) {
        mContext = context;
        mSourceUri = sourceUri;
        mCallback = callback;
    }

    @Override
    protected Uri doInBackground(Bitmap... params) {
        Bitmap bitmap = params[0];
        if (bitmap == null) {
            return null;
        }
        File dir;
        // Base name for sources that are not file Uris, giving IMG_edit.jpg in the bucket folder.
        String name = "IMG";
        if (mSourceUri != null && "file".equals(mSourceUri.getScheme())) {
            File source = new File(mSourceUri.getPath());
            dir = source.getParentFile();
            name = source.getName();
        } else {
            dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES),
                    mContext.getString(R.string.edited_photo_bucket_name));
        }
        // A folder that cannot be made surfaces as an IOException in writeCopy, which then returns
        // null.
        dir.mkdirs();
        File file = writeCopy(bitmap, dir, name, "_edit");
        if (file == null) {
            return null;
        }
        MediaScannerConnection.scanFile(mContext, new String[] {file.getPath()},
                new String[] {"image/jpeg"}, null);
        return Uri.fromFile(file);
    }

    /**
     * Writes bitmap as a JPEG in dir named after name without its extension plus suffix, with 2,
     * 3, ... added when taken. Returns the new file, or null when nothing could be written.
     */
    public static File writeCopy(Bitmap bitmap, File dir, String name, String suffix) {
        // Only a dot after the first character counts, so .photo keeps its whole name and
        // photo.final.png becomes photo.final.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        File file = new File(dir, name + suffix + ".jpg");
        // Numbering starts at 2: photo_edit.jpg, then photo_edit2.jpg, photo_edit3.jpg.
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, name + suffix + i + ".jpg");
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    // A false return from compress also deletes the file and gives null.
                    file.delete();
                    return null;
                }
            } finally {
                // Closed even after a failed compress; an IOException from close is caught below
                // and deletes the file too.
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return file;
    }

    @Override
    protected void onPostExecute(Uri result) {
        Toast.makeText(mContext, result != null ? R.string.photo_saved : R.string.saving_failure,
                Toast.LENGTH_SHORT).show();
        mCallback.onComplete(result);
    }
}
