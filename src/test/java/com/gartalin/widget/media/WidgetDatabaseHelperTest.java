/*
 * Checks, against a Robolectric database, that WidgetDatabaseHelper keeps one row per widget id. A
 * later setPhoto or setWidget for the same id replaces its type, image and album path instead of
 * adding a row.
 */
package com.gartalin.widget.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.DatabaseUtils;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetDatabaseHelperTest {

    @Test
    public void oneRowPerWidgetIdReplacedOnReconfigure() {
        WidgetDatabaseHelper db = new WidgetDatabaseHelper(RuntimeEnvironment.getApplication());
        Uri uri = Uri.parse("content://media/local/images/media/3");
        db.setWidget(7, WidgetDatabaseHelper.TYPE_ALBUM, "/local/album/0/5", 1);
        db.setWidget(8, WidgetDatabaseHelper.TYPE_SHUFFLE, "1", 1);
        // Reconfigures widget 7 from album to single photo, so its album path must come back null.
        db.setPhoto(7, uri, null, 1);

        WidgetDatabaseHelper.Entry entry = db.getEntry(7, 1);
        assertEquals(WidgetDatabaseHelper.TYPE_SINGLE_PHOTO, entry.type);
        assertEquals(uri, entry.imageUri);
        assertNull(entry.albumPath);
        entry = db.getEntry(8, 1);
        assertEquals(WidgetDatabaseHelper.TYPE_SHUFFLE, entry.type);
        assertEquals("1", entry.albumPath);
        // Still two rows, for ids 7 and 8, so the reconfigure replaced rather than inserted.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "widgets"));

        // Back to an album: the image Uri left by setPhoto must be dropped and the row count must
        // stay at 2.
        db.setWidget(7, WidgetDatabaseHelper.TYPE_ALBUM, "/cluster/1/local/all/0", 1);
        assertNull(db.getEntry(7, 1).imageUri);
        assertEquals("/cluster/1/local/all/0", db.getEntry(7, 1).albumPath);
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "widgets"));
        // a widget that was never configured has no entry
        assertNull(db.getEntry(9, 1));
        db.close();
    }
}
