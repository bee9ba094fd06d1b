package com.gartalin.photo.widget;

import static com.gartalin.photo.widget.PhotoAppWidgetProviderTest.gridCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.gartalin.data.DataManager;
import com.gartalin.data.MediaItem;
import com.gartalin.data.MediaSet;
import com.gartalin.photo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs WidgetConfigure for the widget: the type chooser gets a click on view typeView, then
     * the gallery answers with result (null: cancelled). Returns WidgetConfigure's result code.
     */
    private static int configure(int appWidgetId, int typeView, Intent result) {
        Intent start = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Activity configure = Robolectric.buildActivity(WidgetConfigure.class, start).setup().get();
        ShadowActivity shadow = shadowOf(configure);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(WidgetTypeChooser.class, request).setup()
                .get();
        chooser.findViewById(typeView).performClick();
        shadow.receiveResult(request, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        if (!configure.isFinishing()) {
            request = shadow.getNextStartedActivityForResult().intent;
            assertEquals(typeView == R.id.widget_type_album ? WidgetConfigure.ACTION_GET_ALBUM_PATH
                    : WidgetConfigure.ACTION_GET_SINGLE_IMAGE, request.getAction());
            shadow.receiveResult(request,
                    result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertEquals(appWidgetId, shadow.getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return shadow.getResultCode();
    }

    @Test
    public void configuresAlbumPhotoOrDeviceWidgetsAndCancels() throws Exception {
        PhotoAppWidgetProviderTest.writePhotos(tmp);
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // the shadow's reapply of a grid onto a grid sets no adapter: apply each update anew
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(PhotoAppWidgetProvider.class, R.layout.appwidget_main);
        MediaSet top = new DataManager(context).getMediaSet("/local/all/0");
        top.reload();
        MediaSet dcim = top.getSubMediaSet(0);
        MediaItem blue = top.getSubMediaSet(1).getMediaItem(0, 1).get(0);

        // album: the tile of DCIM in the gallery's cluster scene
        assertEquals(Activity.RESULT_OK, configure(id, R.id.widget_type_album,
                new Intent().putExtra("photo_grid_media_path_key", dcim.getPath().toString())));
        assertEquals(2, gridCount(widgets, id));
        // photo: a cell of the gallery's grid scene
        assertEquals(Activity.RESULT_OK, configure(id, R.id.widget_type_photo, new Intent()
                .putExtra("single-image-url", blue.getContentUri().toString())
                .putExtra("single-image-data", blue.getFilePath())));
        ImageView image = (ImageView) widgets.getViewFor(id).findViewById(R.id.appwidget_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        int pixel = shown.getPixel(20, 15);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        // the "all" tile of device 0
        assertEquals(Activity.RESULT_OK, configure(id, R.id.widget_type_album, new Intent()
                .putExtra("get-all-image", "get-all-image").putExtra("storage_device", 0)));
        assertEquals(3, gridCount(widgets, id));

        assertEquals(Activity.RESULT_CANCELED, configure(id, R.id.cancel, null));
        assertEquals(Activity.RESULT_CANCELED, configure(id, R.id.widget_type_photo, null));
        assertEquals(3, gridCount(widgets, id));
    }
}
