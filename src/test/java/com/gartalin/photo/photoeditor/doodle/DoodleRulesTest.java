package com.gartalin.photo.photoeditor.doodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        history.setOnCommandStatusChangeListener(() -> changes[0]++);
        history.undo(); // empty: nothing happens
        assertEquals(0, changes[0]);

        Counter a = new Counter();
        Counter b = new Counter();
        history.storeCommand(a);
        assertEquals(0, a.value);
        history.undo();
        assertEquals(-1, a.value);
        assertTrue(history.undoNull());
        history.redo();
        assertEquals(0, a.value);
        history.undo();
        history.storeCommand(b);
        assertTrue(history.redoNull());
        history.redo();
        assertEquals(-1, a.value);
        assertFalse(history.undoNull());
        assertEquals(5, changes[0]);
    }

    @Test
    public void alphaBarRunsOppositeToAlpha() {
        AlphaSeekBar bar = new AlphaSeekBar(RuntimeEnvironment.getApplication(), null);
        final int[] alpha = {-1};
        bar.setOnColorChangeListener((value, fromUser) -> alpha[0] = value);
        bar.setProgress(255);
        assertEquals(0, alpha[0]);
        bar.setProgress(0);
        assertEquals(255, alpha[0]);
    }
}
