/*
 * Unit checks for doodle parts used by the editor: the undo history, the reversed alpha bar, the
 * colour picker and the saved touch area of a stroke.
 */
package com.gartalin.photo.photoeditor.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DoodleRulesTest {

    /** Counts its own runs: +1 per execute, -1 per undo. */
    static class Counter implements Command {
        int value;

        public void execute() {
            value++;
        }

        public void undo() {
            value--;
        }
    }

    @Test
    public void historyStoresWithoutRunningAndANewCommandDropsRedo() {
        CommandHistoryManager history = new CommandHistoryManager();
        final int[] changes = {0};
        // The listener fires on each store, undo or redo that changes the history, and not on an
        // undo or redo with nothing to act on.
        history.setOnCommandStatusChangeListener(() -> changes[0]++);
        history.undo(); // empty: nothing happens
        assertEquals(0, changes[0]);

        Counter a = new Counter();
        Counter b = new Counter();
        // Storing records a command without running it, so a stays at 0 until undo or redo.
        history.storeCommand(a);
        assertEquals(0, a.value);
        history.undo();
        assertEquals(-1, a.value);
        assertTrue(history.undoNull());
        history.redo();
        assertEquals(0, a.value);
        history.undo();
        history.storeCommand(b);
        // Storing b after an undo drops the redo step for a.
        assertTrue(history.redoNull());
        history.redo();
        // The redo runs nothing, so a keeps its -1 from the last undo.
        assertEquals(-1, a.value);
        assertFalse(history.undoNull());
        // Five changes: store a, undo, redo, undo and store b; the empty undo and the empty redo
        // count nothing.
        assertEquals(5, changes[0]);
    }

    @Test
    public void alphaBarRunsOppositeToAlpha() {
        AlphaSeekBar bar = new AlphaSeekBar(RuntimeEnvironment.getApplication(), null);
        final int[] alpha = {-1};
        bar.setOnColorChangeListener((value, fromUser) -> alpha[0] = value);
        // Alpha is 255 minus progress, so progress 255 gives 0, and the editor's progress 55 gives
        // alpha 200.
        bar.setProgress(255);
        assertEquals(0, alpha[0]);
        bar.setProgress(0);
        assertEquals(255, alpha[0]);
    }

    @Test
    public void pickerShowsTheColourItPicks() {
        ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication(), null);
        picker.layout(0, 0, 100, 100);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picker.draw(new Canvas(shown));
        picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 90, 0));
        // The picked colour must match the pixel drawn under the touch within 4 in red.
        assertEquals(Color.red(picker.getCenterColor()), Color.red(shown.getPixel(50, 90)), 4);
    }

    @Test
    public void aStraightStrokeKeepsItsTouchAreaWhenRestored() {
        Path path = new Path();
        path.moveTo(100, 50);
        path.lineTo(200, 50);
        PathObject stroke = new PathObject(path, new Vector<Float>(Arrays.asList(100f, 50f, 200f, 50f)),
                Color.BLACK, 5);
        // Finalizing and then re-initializing the stroke with the same sizes must leave its hit
        // test where it was.
        stroke.finalizeSupply(800, 480, 800, 480);
        stroke.initSupply(800, 480, 800, 480);
        // The point is 5 pixels off the line, within the touch area of a stroke of width 5.
        assertTrue(stroke.contains(150, 55));
    }
}
