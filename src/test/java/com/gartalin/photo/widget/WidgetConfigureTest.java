/*
 * Runs the widget setup flow end to end: WidgetConfigure asks WidgetTypeChooser for a type, then
 * starts the gallery to pick an album or a photo, and the widget is updated from the answer. The
 * configure helper passes each started activity's result back by hand through the shadow, since
 * Robolectric does not link activities. The test then reads the widget's views to see which photos
 * it shows, and checks that a cancel keeps the last setup.
 */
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

import com.gartalin.opengl.grid.GLGridView;
import com.gartalin.photo.PhotoMainActivity;
import com.gartalin.photo.R;
import com.gartalin.scene.Scene;
import com.gartalin.stub.GalleryStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

    /**
     * Runs WidgetConfigure for the widget: the type chooser gets a click on view typeView, then
     * the gallery started for the answer gets taps on the given cells of the grid on top (none:
     * the user backs out of it). Returns WidgetConfigure's result code.
     */
    private static int configure(int appWidgetId, int typeView, int... cells) {
        Intent start = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Activity configure = Robolectric.buildActivity(WidgetConfigure.class, start).setup().get();
        ShadowActivity shadow = shadowOf(configure);
        // WidgetConfigure starts the type chooser for a result as soon as it is created.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(WidgetTypeChooser.class, request).setup()
                .get();
        chooser.findViewById(typeView).performClick();
        shadow.receiveResult(request, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        // When cancelling at the chooser has already finished WidgetConfigure, no gallery is
        // started and there is nothing to feed back.
        if (!configure.isFinishing()) {
            request = shadow.getNextStartedActivityForResult().intent;
            PhotoMainActivity gallery = GalleryStart.launch(request);
            for (int cell : cells) {
                Scene top = gallery.getWorkContext().mSceneManager.getTopScene();
                // The top scene holds its grid either in mGLClusterView or in mGlView, depending
                // on which scene is on top; the first lookup is tried first.
                Object grid = GalleryStart.field(top, "mGLClusterView", "mGridView");
                GalleryStart.tapItem((GLGridView) (grid != null ? grid
                        : GalleryStart.field(top, "mGlView", "mGridView")), cell, false);
            }
            if (cells.length == 0) {
                // With no cells given, backing out gives the gallery's cancel result.
                gallery.onBackPressed();
            }
            shadow.receiveResult(request, shadowOf(gallery).getResultCode(),
                    shadowOf(gallery).getResultIntent());
        }
        // Each outcome, OK or cancelled, must return the widget id.
        assertEquals(appWidgetId, shadow.getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return shadow.getResultCode();
    }

    @Test
    public void configuresAlbumPhotoOrDeviceWidgetsAndCancels() throws Exception {
        PhotoAppWidgetProviderTest.writePhotos();
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // the shadow's reapply of a grid onto a grid sets no adapter: apply each update anew
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(PhotoAppWidgetProvider.class, R.layout.appwidget_main);

        // album: the tile of DCIM in the gallery's cluster scene (tile 0 is "all")
        assertEquals(Activity.RESULT_OK, configure(id, R.id.widget_type_album, 1));
        assertEquals(2, gridCount(widgets, id));
        // photo: the album Pics, then its photo
        assertEquals(Activity.RESULT_OK, configure(id, R.id.widget_type_photo, 2, 0));
        ImageView image = (ImageView) widgets.getViewFor(id).findViewById(R.id.appwidget_image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The widget shows the 40 pixel wide photo, and its centre pixel is blue.
        assertEquals(40, shown.getWidth());
        int pixel = shown.getPixel(20, 15);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        // the "all" tile of device 0
        assertEquals(Activity.RESULT_OK, configure(id, R.id.widget_type_album, 0));
        assertEquals(3, gridCount(widgets, id));

        assertEquals(Activity.RESULT_CANCELED, configure(id, R.id.cancel));
        assertEquals(Activity.RESULT_CANCELED, configure(id, R.id.widget_type_photo));
        // Neither cancel changed the widget, so it still lists three photos.
        assertEquals(3, gridCount(widgets, id));

        // an album picker that answers OK with no intent leaves an album widget with no album
        Activity configure = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ShadowActivity shadow = shadowOf(configure);
        // The first result answers the type request with the album type, leading WidgetConfigure
        // to start the album picker.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(WidgetConfigure.KEY_WIDGET_TYPE, R.id.widget_type_album));
        // The picker answers OK with no intent, and the widget ends with an empty grid instead of
        // none.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                null);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(0, gridCount(widgets, id));
    }
}
