/*
 * Drives the real PhotoEditor activity under Robolectric on a 200x150 grey JPEG written afresh
 * before each test. Static helpers turn clicks, drags, dialog buttons, grid picks and popup items
 * into calls on the views, and each helper ends by idling the main looper so the editor's posted
 * work has run before the test looks again. Results are read back as pixels, either from the
 * doodle layer drawn on its own or from the shown or saved photo, mapped from view coordinates
 * into bitmap coordinates. The tests cover the doodle tools, undo and redo, saving a copy beside
 * the source, sharing it and leaving the editor.
 */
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
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.gartalin.photo.R;
import com.gartalin.photo.photoeditor.doodle.BalloonObject;
import com.gartalin.photo.photoeditor.doodle.DoodleView;
import com.gartalin.photo.photoeditor.doodle.StickerObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File source;

    @Before
    public void writeImage() throws Exception {
        // Runs AsyncTask work at once on the calling thread, so loading and saving the photo have
        // finished by the time each call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        source = new File(tmp.getRoot(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // Color.GRAY is 0xFF888888, so an untouched pixel has red 0x88, the value the tests
        // compare against.
        bitmap.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(source);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    static void idle() {
        // The main looper is paused, so nothing posted runs until this advances its clock; 100 ms
        // also lets short delayed tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private PhotoEditor open() {
        // The editor learns its file from an ACTION_EDIT intent carrying a file Uri, and setup
        // takes it through create, start and resume.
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
            // With eight values the points go DOWN, MOVE, MOVE, UP; with four the same point twice
            // gives DOWN then UP, which the tests use as a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares one time stamp, so the drag has no speed and only positions
            // matter.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
        idle();
    }

    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static View inDialog(int id) {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    static void text(String text) {
        ((EditText) inDialog(R.id.edittext)).setText(text);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    static void gridClick(int position) {
        ((GridView) inDialog(R.id.myGrid)).performItemClick(null, position, position);
        idle();
    }

    /** Opens the edit popup of the selected object and picks an item. */
    static void popup(PhotoEditor editor, int itemId) {
        click(editor, R.id.edit_button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly instead of showing the menu, so only the
        // editor's handling of the item is tested.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(
                popup.getMenu().findItem(itemId));
        idle();
    }

    static int doodlePixel(DoodleView doodle, float x, float y) {
        // A fresh transparent bitmap gets only the doodle layer, so a pixel of 0 means the doodle
        // drew nothing there.
        Bitmap b = Bitmap.createBitmap(doodle.getWidth(), doodle.getHeight(),
                Bitmap.Config.ARGB_8888);
        doodle.drawDoodle(new Canvas(b), null);
        return b.getPixel((int) x, (int) y);
    }

    static DoodleView doodle(PhotoEditor editor) {
        click(editor, R.id.doodle_button);
        return (DoodleView) editor.findViewById(R.id.fullscreen_doodle_effect);
    }

    static int photoPixel(PhotoEditor editor, Bitmap photo, float x, float y) {
        RectF b = ((PhotoView) editor.findViewById(R.id.photo_view)).getPhotoBounds();
        // Maps a view point into the photo through the shown bounds; with bounds left 0 and width
        // 400 on a 200 wide photo, x 120 becomes 60.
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
        // Accepts the brush dialog unchanged, so the stroke uses the default brush.
        button(AlertDialog.BUTTON_POSITIVE);
        drag(doodle, 60, y, 100, y, 140, y, 180, y);
        click(editor, R.id.action_bar_back); // leaves the doodle tool, keeps the doodle
        assertNull(editor.findViewById(R.id.fullscreen_doodle_effect));
        assertFalse(editor.isFinishing());
        // Leaving the tool merges the stroke into the photo, and a red value below 60 over grey
        // 0x88 shows the dark stroke is there.
        assertTrue(Color.red(photoPixel(editor, shown(editor), 120, y)) < 60);

        click(editor, R.id.undo_button);
        // Undo brings back the plain grey pixel exactly, so the merged stroke is fully taken out
        // of the photo.
        assertEquals(Color.GRAY, photoPixel(editor, shown(editor), 120, y));
        assertTrue(editor.findViewById(R.id.redo_button).isEnabled());
        click(editor, R.id.redo_button);
        assertTrue(Color.red(photoPixel(editor, shown(editor), 120, y)) < 60);

        click(editor, R.id.action_bar_back); // asks to save; Yes saves a copy and stays
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isFinishing());
        // A disabled save button shows the editor holds no unsaved change after the save.
        assertFalse(editor.findViewById(R.id.save_button).isEnabled());
        // The save writes a copy named after the source with an _edit suffix in the same folder,
        // leaving the source unchanged.
        File copy = new File(tmp.getRoot(), "photo_edit.jpg");
        Bitmap saved = BitmapFactory.decodeFile(copy.getPath());
        assertEquals(200, saved.getWidth());
        assertTrue(Color.red(photoPixel(editor, saved, 120, y)) < 60);

        click(editor, R.id.share_button);
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share sends the saved copy, not the source file.
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(editor, R.id.action_bar_back); // saved: no question
        assertTrue(editor.isFinishing());

        PhotoEditor second = open();
        click(second, R.id.action_bar_back);
        button(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        // Only the source and the one copy exist, so the second editor's No left no file behind.
        assertEquals(2, tmp.getRoot().list().length);
    }

    @Test
    public void doodlesAreEditedAndSaved() {
        PhotoEditor editor = open();
        DoodleView doodle = doodle(editor);
        float c = doodle.getHeight() / 2f;
        // Brush: red from the picker, alpha 200 (progress 55 on the reversed bar), size 20.
        click(editor, R.id.doodle_brush_button);
        // A tap at the first pixel of the colour bar picks red, as the asserts after the dialog
        // show.
        drag(inDialog(R.id.colorseekbar), 1, 1, 1, 1);
        ((SeekBar) inDialog(R.id.transparency)).setProgress(55);
        ((TabHost) inDialog(R.id.tabhost)).setCurrentTab(1);
        ((SeekBar) inDialog(R.id.seekbar)).setProgress(20);
        button(AlertDialog.BUTTON_POSITIVE);
        // The size and alpha read back here show the dialog's bars were applied on Yes.
        assertEquals(20f, doodle.getLineWidth(), 0);
        assertEquals(200, Color.alpha(doodle.getLineColor()));
        assertEquals(255, Color.red(doodle.getLineColor()));
        drag(doodle, 40, c + 90, 80, c + 90, 120, c + 90, 160, c + 90);

        // The tap comes before the tool button because the new object is placed where the last tap
        // was.
        drag(doodle, 250, c - 70, 250, c - 70); // a tap places the next object
        click(editor, R.id.doodle_balloon_button);
        BalloonObject balloon = (BalloonObject) doodle.getCurObject();
        popup(editor, R.id.edit);
        text("Hello");
        assertEquals("Hello", balloon.getText());

        drag(doodle, 40, c - 80, 40, c - 80);
        click(editor, R.id.doodle_title_button);
        text("Hi");
        // The current object type after adding a title reads 2.
        assertEquals(2, doodle.getCurObjectType());

        drag(doodle, 120, c + 10, 120, c + 10);
        click(editor, R.id.doodle_sticker_button);
        gridClick(0);
        int first = doodlePixel(doodle, 120, c + 10);
        popup(editor, R.id.sticker);
        gridClick(5);
        int replaced = doodlePixel(doodle, 120, c + 10);
        // Non-zero first shows the first sticker drew at the tap point; a different replaced pixel
        // shows the replacement changed what is drawn.
        assertTrue(first != 0 && replaced != 0 && replaced != first);
        StickerObject sticker = (StickerObject) doodle.getCurObject();
        sticker.destroySvgRaster();
        // Rebuilding the raster must give the same pixel as before, so it is built from the
        // replacement and not the first sticker.
        sticker.createSvgRaster(editor); // rebuilt from the replacement
        assertEquals(replaced, doodlePixel(doodle, 120, c + 10));
        popup(editor, R.id.delete);
        assertEquals(0, doodlePixel(doodle, 120, c + 10));

        click(editor, R.id.doodle_sticker_button);
        gridClick(1);
        // A drag that starts on the sticker moves it, here from x 120 to 150, so the old left side
        // at 105 is empty.
        drag(doodle, 120, c + 10, 135, c + 10, 150, c + 10, 150, c + 10); // move right by 30
        assertEquals(0, doodlePixel(doodle, 105, c + 10));
        // The scale handle sits 0.11 of the view height above the sticker's centre line.
        float top = c + 10 - 0.11f * doodle.mHeight; // the scale handle is on the top right
        assertEquals(0, doodlePixel(doodle, 188, c + 10));
        drag(doodle, 170, top, 185, top, 200, top, 200, top);
        // Dragging the handle 30 pixels right enlarges the sticker until it covers x 188, which
        // was empty before.
        assertTrue(doodlePixel(doodle, 188, c + 10) != 0);

        assertFalse(doodle.onMenuSave()); // the view has no file to save beside
        click(editor, R.id.doodle_clear_button);
        // Clear removes every object, so the enlarged sticker no longer covers 188.
        assertEquals(0, doodlePixel(doodle, 188, c + 10));
        click(editor, R.id.undo_button);
        click(editor, R.id.redo_button);
        assertTrue(doodle.isMenuClearNull());
        // After clear, undo and redo the clear is undone once more, so the doodle is back before
        // saving.
        click(editor, R.id.undo_button);

        click(editor, R.id.action_bar_back);
        click(editor, R.id.save_button);
        Bitmap saved = BitmapFactory.decodeFile(new File(tmp.getRoot(), "photo_edit.jpg").getPath());
        // The red brush stroke is in the saved file at its drawn place.
        int path = photoPixel(editor, saved, 100, c + 90);
        assertTrue(Color.red(path) > 180 && Color.green(path) < 80);
        // The sticker changed the saved pixel at 188 well away from grey, while the far corner
        // point below stays grey within 8.
        assertTrue(Math.abs(Color.red(photoPixel(editor, saved, 188, c + 10)) - 0x88) > 30);
        assertEquals(0x88, Color.red(photoPixel(editor, saved, 5, c - 110)), 8);
    }

    @Test
    public void dialogsLeftUnfinishedStartAfresh() {
        PhotoEditor editor = open();
        DoodleView doodle = doodle(editor);
        click(editor, R.id.doodle_brush_button);
        // Backing out of the brush dialog dismisses it without applying it.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        click(editor, R.id.doodle_title_button); // its size bar starts at 40
        text("Hi");
        // The brush dialog opens on the brush's own size 5, not on the 40 just shown by the title
        // dialog.
        click(editor, R.id.doodle_brush_button); // shows the brush's size 5
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(5f, doodle.getLineWidth(), 0);

        click(editor, R.id.doodle_sticker_button);
        gridClick(0);
        popup(editor, R.id.sticker); // replace, then cancel
        // The replace dialog is cancelled, so the first sticker stays.
        button(AlertDialog.BUTTON_NEGATIVE);
        click(editor, R.id.doodle_title_button);
        text("Ho");
        // A sticker added while the title is selected becomes a new object rather than replacing
        // the title.
        click(editor, R.id.doodle_sticker_button); // adds, with the title selected
        gridClick(1);
        // The current object type after adding a sticker reads 3.
        assertEquals(3, doodle.getCurObjectType());
    }
}
