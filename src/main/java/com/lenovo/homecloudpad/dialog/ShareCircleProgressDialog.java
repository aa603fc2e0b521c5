package com.lenovo.homecloudpad.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The progress dialog shown while a media file is fetched for sharing: a CircleProgressDialog
 * whose message the callers update with the progress.
 */
public class ShareCircleProgressDialog extends CircleProgressDialog {

    public ShareCircleProgressDialog(Context context) {
        super(context);
    }

    public static ShareCircleProgressDialog show(Context context, CharSequence message,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ShareCircleProgressDialog dialog = new ShareCircleProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
