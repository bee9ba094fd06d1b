/*
 * One static instance, built by initialize from the toolbar's context. showDialog and
 * dismissDialog do nothing before initialize, and they skip showing a dialog already shown or
 * dismissing one already hidden.
 */
package com.gartalin.photo.photoeditor;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The one busy spinner of the editor: a modal, uncancelable dialog shown while the photo is
 * loaded, filtered or saved, so the toolbar cannot be used meanwhile.
 */
public class SpinnerProgressDialog extends Dialog {

    private static SpinnerProgressDialog sDialog;

    private SpinnerProgressDialog(ViewGroup toolbar) {
        super(toolbar.getContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(toolbar.getContext()));
        setCancelable(false);
    }

    /**
     * Must run before showDialog has any effect; each call builds a new dialog.
     */
    public static void initialize(ViewGroup toolbar) {
        sDialog = new SpinnerProgressDialog(toolbar);
    }

    public static void showDialog() {
        if (sDialog != null && !sDialog.isShowing()) {
            sDialog.show();
        }
    }

    public static void dismissDialog() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
    }
}
