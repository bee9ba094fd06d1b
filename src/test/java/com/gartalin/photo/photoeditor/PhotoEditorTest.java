package com.gartalin.photo.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.photo.R;
import com.gartalin.photo.photoeditor.doodle.DoodleView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PhotoEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File source;

    @Before
    public void writeImage() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        source = new File(tmp.getRoot(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(source);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private PhotoEditor open() {
        PhotoEditor editor = Robolectric.buildActivity(PhotoEditor.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(source), "image/*"))
                .setup().get();
        idle();
        return editor;
    }

    static void click(PhotoEditor editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /** DOWN at the first point, MOVE through the middle ones, UP at the last. */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
        idle();
    }

    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static DoodleView doodle(PhotoEditor editor) {
        click(editor, R.id.doodle_button);
        return (DoodleView) editor.findViewById(R.id.fullscreen_doodle_effect);
    }

    static int photoPixel(PhotoEditor editor, Bitmap photo, float x, float y) {
        RectF b = ((PhotoView) editor.findViewById(R.id.photo_view)).getPhotoBounds();
        return photo.getPixel((int) ((x - b.left) * photo.getWidth() / b.width()),
                (int) ((y - b.top) * photo.getHeight() / b.height()));
    }

    static Bitmap shown(PhotoEditor editor) {
        return ((PhotoView) editor.findViewById(R.id.photo_view)).getPhoto();
    }

    @Test
    public void openUndoRedoSaveShareAndBack() {
        PhotoEditor editor = open();
        assertEquals(200, shown(editor).getWidth());
        DoodleView doodle = doodle(editor);
        float y = doodle.getHeight() / 2f;
        click(editor, R.id.doodle_brush_button);
        button(AlertDialog.BUTTON_POSITIVE);
        drag(doodle, 60, y, 100, y, 140, y, 180, y);
        click(editor, R.id.action_bar_back); // leaves the doodle tool, keeps the doodle
        assertNull(editor.findViewById(R.id.fullscreen_doodle_effect));
        assertFalse(editor.isFinishing());
        assertTrue(Color.red(photoPixel(editor, shown(editor), 120, y)) < 60);

        click(editor, R.id.undo_button);
        assertEquals(Color.GRAY, photoPixel(editor, shown(editor), 120, y));
        assertTrue(editor.findViewById(R.id.redo_button).isEnabled());
        click(editor, R.id.redo_button);
        assertTrue(Color.red(photoPixel(editor, shown(editor), 120, y)) < 60);

        click(editor, R.id.action_bar_back); // asks to save; Yes saves a copy and stays
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isFinishing());
        assertFalse(editor.findViewById(R.id.save_button).isEnabled());
        File copy = new File(tmp.getRoot(), "photo_edit.jpg");
        Bitmap saved = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(200, saved.getWidth());
        assertTrue(Color.red(photoPixel(editor, saved, 120, y)) < 60);

        click(editor, R.id.share_button);
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(editor, R.id.action_bar_back); // saved: no question
        assertTrue(editor.isFinishing());

        PhotoEditor second = open();
        click(second, R.id.action_bar_back);
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        assertEquals(2, tmp.getRoot().list().length);
    }
}
