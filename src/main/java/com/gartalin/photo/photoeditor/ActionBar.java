/*
 * Looks its buttons up by id among its inflated children, so each id used here must exist in the
 * bar's layout. Actions are registered per id with setClickRunnable; clickSave and clickBack fire
 * the same listeners a tap would, and the save state lives only in the save button's enabled flag.
 */
package com.gartalin.photo.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.gartalin.photo.R;

/**
 * The editor's own bar: back, undo, redo, the doodle edit / hide buttons, save and share. Each
 * button runs the Runnable registered for its id.
 */
public class ActionBar extends LinearLayout {

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener on that view; r runs at each click.
     */
    public void setClickRunnable(int id, final Runnable r) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
    }

    public void updateButtons(boolean canUndo, boolean canRedo) {
        findViewById(R.id.undo_button).setEnabled(canUndo);
        findViewById(R.id.redo_button).setEnabled(canRedo);
    }

    public void updateSave(boolean saveEnabled) {
        findViewById(R.id.save_button).setEnabled(saveEnabled);
    }

    /**
     * Reads back what updateSave last set.
     */
    public boolean canSave() {
        return findViewById(R.id.save_button).isEnabled();
    }

    public void clickSave() {
        findViewById(R.id.save_button).performClick();
    }

    public void clickBack() {
        findViewById(R.id.action_bar_back).performClick();
    }
}
