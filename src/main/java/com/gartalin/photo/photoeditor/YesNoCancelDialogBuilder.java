/*
 * Sets the message and three buttons in the constructor; the caller still calls create or show.
 * Yes and No must be non-null, since their listeners run them unchecked. Cancel has no listener,
 * so it only closes the dialog.
 */
package com.gartalin.photo.photoeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.gartalin.photo.R;

/**
 * A question with Yes, No and Cancel: Yes and No run their Runnable, Cancel only closes.
 */
public class YesNoCancelDialogBuilder extends AlertDialog.Builder {

    public YesNoCancelDialogBuilder(Context context, final Runnable yes, final Runnable no,
            int messageId) {
        super(context);
        setMessage(messageId);
        setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                yes.run();
            }
        });
        setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                no.run();
            }
        });
        setNeutralButton(android.R.string.cancel, null);
    }
}
