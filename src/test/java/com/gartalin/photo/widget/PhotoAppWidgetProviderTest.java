/*
 * Checks that the widget provider rebuilds only widgets with a row in the widget database. The
 * shared helper writePhotos, which WidgetConfigureTest also uses, fills device 0 with three small
 * photos in two folders and registers the media provider. The gridCount helper reads how many
 * photos a widget's grid lists.
 */
package com.gartalin.photo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.GridView;

import com.gartalin.photo.R;
import com.gartalin.photo.TestVolumes;
import com.gartalin.widget.media.WidgetDatabaseHelper;

import host.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoAppWidgetProviderTest {

    /** Device 0 holds DCIM/a.jpg (red), DCIM/b.jpg (green), Pics/c.jpg (blue), 40x30 each. */
    static void writePhotos() throws Exception {
        // reset returns the folders in device order, so index 0 is the local device.
        File local = TestVolumes.reset()[0];
        String[] names = { "DCIM/a.jpg", "DCIM/b.jpg", "Pics/c.jpg" };
        int[] colors = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
        for (int i = 0; i < names.length; i++) {
            File file = new File(local, names[i]);
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        // The widget code finds the photos through this provider, registered under the authority
        // media.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Photos the widget's grid lists, -1 when it shows no grid. */
    static int gridCount(ShadowAppWidgetManager widgets, int appWidgetId) {
        // Reads the views the shadow last applied for the widget.
        GridView grid = (GridView) widgets.getViewFor(appWidgetId)
                .findViewById(R.id.appwidget_grid_view);
        return grid == null ? -1 : grid.getAdapter().getCount();
    }

    @Test
    public void updateRebuildsOnlyConfiguredWidgets() throws Exception {
        writePhotos();
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int configured = widgets.createWidget(PhotoAppWidgetProvider.class, R.layout.photo_frame);
        int other = widgets.createWidget(PhotoAppWidgetProvider.class, R.layout.photo_frame);
        WidgetDatabaseHelper helper = new WidgetDatabaseHelper(context);
        // Only configured gets a database row; other stays unknown to the provider.
        helper.setWidget(configured, WidgetDatabaseHelper.TYPE_SHUFFLE, "0", 1);
        helper.close();

        new PhotoAppWidgetProvider().onUpdate(context, manager, new int[] { configured, other });
        // The configured widget lists all three photos of device 0, across both folders.
        assertEquals(3, gridCount(widgets, configured));
        // A widget without a row is given no grid at all.
        assertEquals(-1, gridCount(widgets, other));
    }
}
