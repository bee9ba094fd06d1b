/*
 * Stores each widget's configuration as one SQLite row keyed by app widget id. setPhoto and
 * setWidget fill different columns, and both go through replace, which adds the id and k and
 * overwrites any earlier row whole. getEntry reads a row back into an Entry only when both the id
 * and k match.
 */
package com.gartalin.widget.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/**
 * The configured home-screen widgets: one row per app widget id, replaced when the widget is
 * configured again. A row shows one photo, one album (a MediaSet path) or all photos of a storage
 * device.
 */
public class WidgetDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "widgets.db";
    /**
     * Raising this makes onUpgrade drop the table, which loses every stored widget.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_WIDGETS = "widgets";
    private static final String FIELD_APPWIDGET_ID = "appWidgetId";
    private static final String FIELD_WIDGET_TYPE = "widgetType";
    private static final String FIELD_IMAGE_URI = "imageUri";
    private static final String FIELD_PHOTO_BLOB = "photoBlob";
    private static final String FIELD_ALBUM_PATH = "albumPath";
    private static final String FIELD_K = "k";

    /**
     * Entry reads columns by position, so this order and the indexes there must change together.
     */
    private static final String[] PROJECTION = { FIELD_APPWIDGET_ID, FIELD_WIDGET_TYPE,
            FIELD_IMAGE_URI, FIELD_PHOTO_BLOB, FIELD_ALBUM_PATH, FIELD_K };

    // Widget types; 1 and 2 are the values WidgetConfigure passes to setWidget.
    public static final int TYPE_SINGLE_PHOTO = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_SHUFFLE = 2;

    public static class Entry {
        public final int widgetId;
        public final int type;
        // TYPE_SINGLE_PHOTO: the photo's content Uri and, when one was given, its PNG bytes
        public final Uri imageUri;
        public final byte[] imageData;
        // TYPE_ALBUM: the MediaSet path; TYPE_SHUFFLE: the storage device index as text
        public final String albumPath;
        // the caller's trailing int (1 at every present call), kept with the row
        public final int k;

        private Entry(Cursor c) {
            widgetId = c.getInt(0);
            type = c.getInt(1);
            imageUri = c.isNull(2) ? null : Uri.parse(c.getString(2));
            // null when the row has no bytes, as for album rows or photos stored without a bitmap.
            imageData = c.getBlob(3);
            albumPath = c.getString(4);
            k = c.getInt(5);
        }
    }

    public WidgetDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // appWidgetId is the primary key, which is what makes replace overwrite the widget's
        // previous row.
        db.execSQL("CREATE TABLE " + TABLE_WIDGETS + " (" + FIELD_APPWIDGET_ID
                + " INTEGER PRIMARY KEY, " + FIELD_WIDGET_TYPE + " INTEGER NOT NULL, "
                + FIELD_IMAGE_URI + " TEXT, " + FIELD_PHOTO_BLOB + " BLOB, " + FIELD_ALBUM_PATH
                + " TEXT, " + FIELD_K + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGETS);
        onCreate(db);
    }

    /**
     * Makes the widget show one photo; bitmap, when not null, is stored with it.
     */
    public void setPhoto(int appWidgetId, Uri imageUri, Bitmap bitmap, int k) {
        ContentValues values = new ContentValues();
        values.put(FIELD_WIDGET_TYPE, TYPE_SINGLE_PHOTO);
        // imageUri must not be null here; the album path is left out, so an earlier album setting
        // is gone after the replace.
        values.put(FIELD_IMAGE_URI, imageUri.toString());
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality of 100 has no effect and the whole bitmap is kept at
            // full size.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(FIELD_PHOTO_BLOB, out.toByteArray());
        }
        replace(appWidgetId, values, k);
    }

    /**
     * Makes the widget show an album (TYPE_ALBUM, albumPath a MediaSet path) or the photos of a
     * storage device (TYPE_SHUFFLE, albumPath the device index).
     */
    public void setWidget(int appWidgetId, int type, String albumPath, int k) {
        ContentValues values = new ContentValues();
        values.put(FIELD_WIDGET_TYPE, type);
        // For TYPE_SHUFFLE, WidgetService parses this as the device index.
        values.put(FIELD_ALBUM_PATH, albumPath);
        replace(appWidgetId, values, k);
    }

    private void replace(int appWidgetId, ContentValues values, int k) {
        values.put(FIELD_APPWIDGET_ID, appWidgetId);
        values.put(FIELD_K, k);
        // SQLiteDatabase.replace deletes a row with the same key before inserting, so no column of
        // the old row survives.
        getWritableDatabase().replace(TABLE_WIDGETS, null, values);
    }

    /**
     * The widget's row, or null when it was not configured (with this k).
     */
    public Entry getEntry(int appWidgetId, int k) {
        // Both values go in as bound arguments; a row stored with another k is not found and gives
        // null.
        Cursor c = getReadableDatabase().query(TABLE_WIDGETS, PROJECTION,
                FIELD_APPWIDGET_ID + " = ? AND " + FIELD_K + " = ?",
                new String[] { String.valueOf(appWidgetId), String.valueOf(k) }, null, null, null);
        try {
            return c.moveToFirst() ? new Entry(c) : null;
        } finally {
            // Closed in finally, also when reading the row throws.
            c.close();
        }
    }
}
