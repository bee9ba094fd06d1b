/*
 * Shows a spinner dialog that cannot be cancelled while a long task runs. Worker code reports
 * progress and completion through a Handler, so the dialog and listener callbacks run on the
 * handler's thread. startAction replaces any open dialog, and onProgressUpdate and
 * onProgressComplete post messages that carry the listener. The completion message dismisses the
 * dialog before calling the listener.
 */
package com.gartalin.photo.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartalin.photo.WorkContext;

public class WmtProgressDialog {

    private static final String TAG = "WmtProgressDialog";
    private static final int MSG_TASK_COMPLETE = 1;
    private static final int MSG_TASK_UPDATE = 2;
    private static final int MSG_DO_SHARE = 3;

    private ProgressDialog mDialog;
    private WorkContext mWorkContext;

    public static interface ProgressListener {
        public void onProgressUpdate(int index);

        public void onProgressComplete(int result);
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs this object,
     * and that thread must have a Looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case MSG_TASK_UPDATE: {
                if (mDialog != null) mDialog.setProgress(message.arg1);
                Log.d(TAG, "-------Dialog.setProgress(" + message.arg1 +")");
                if (message.obj != null) {
                    ProgressListener listener = (ProgressListener) message.obj;
                    // The listener receives the index minus one, so an update sent with 1 reports
                    // 0.
                    listener.onProgressUpdate(message.arg1 - 1);
                }
                break;
            }
            case MSG_TASK_COMPLETE: {
                // Dismissing first also drops any update messages still queued behind this one.
                dismissDialog();
                if (message.obj != null) {
                    ProgressListener listener = (ProgressListener) message.obj;
                    listener.onProgressComplete(message.arg1);
                }
                break;
            }
            }
        }
    };

    public void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Removing queued messages stops a stale update or completion from a previous task from
        // reaching its listener after the dialog is gone.
        mHandler.removeMessages(MSG_TASK_UPDATE);
        mHandler.removeMessages(MSG_TASK_COMPLETE);        
    }

    public void onProgressUpdate(int index, ProgressListener listener) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_UPDATE, index, 0,
                listener));
    }

    /**
     * The result passed on to onProgressComplete is always 0.
     */
    public void onProgressComplete(ProgressListener listener) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, 0, 0,
                listener));
    }

    private static ProgressDialog showProgressDialog(Context context, int strId,
            int max) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(strId));
        // The back key does not close this dialog; dismissDialog does.
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();
        return dialog;
    }
    
    public void startAction(int titleId, int progressMax) {
        // Any dialog still open from an earlier action is dismissed first.
        dismissDialog();
        mDialog = showProgressDialog(mWorkContext.mActivity,
                titleId, progressMax);
    }
    
    public WmtProgressDialog(WorkContext workcontext) {
        mWorkContext = workcontext;
    }

}
