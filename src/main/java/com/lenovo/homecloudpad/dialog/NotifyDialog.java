/*
 * Wraps a CMDialog that shows a title, a message and one confirm button, filled from literal text
 * or string resource ids. The constructors resolve all text up front, and when no confirm label is
 * given they use R.string.confirm. showDialog inflates a fresh view on each call, fills it, wires
 * the button and CMDialog's dismiss callback, then shows it. setMessage can change the text before
 * or after showing, and the wrapper's dismiss only closes a dialog that is showing.
 */
package com.lenovo.homecloudpad.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;

public class NotifyDialog {
    private Context mContext;
    /**
     * Created in every constructor, so the methods that forward to it can rely on it existing.
     */
    private CMDialog mDialog;
    private CharSequence mTitle;
    private CharSequence mConfirm;
    private CharSequence mMessageView;
    /**
     * Holds the message view from the latest showDialog call so setMessage can update live text.
     * It stays null until a dialog has been shown.
     */
    private TextView tv;

    /**
     * showDialog inflates through mContext, so call this only once the dialog will not be shown
     * again.
     */
    public void clear() {
        mContext = null;
    }

    public CMDialog getDialog() {
        return mDialog;
    }

    /**
     * Leaves title, message and confirm label null, so a caller using this form must set the text
     * through setMessage or see blank views.
     */
    public NotifyDialog(Context context) {
        this.mContext = context;
        this.mDialog = new CMDialog(mContext,R.style.common_dialog_style);
    }

    public NotifyDialog(Context context, CharSequence title,CharSequence message) {
        this.mContext = context;
        this.mTitle = title;
        this.mMessageView = message;
        this.mConfirm = this.mContext.getText(R.string.confirm);
        this.mDialog = new CMDialog(mContext,R.style.common_dialog_style);
    }

    public NotifyDialog(Context context, int titleID, int messageID) {
        this.mContext = context;
        this.mTitle = this.mContext.getText(titleID);
        this.mMessageView = this.mContext.getText(messageID);
        this.mConfirm = this.mContext.getText(R.string.confirm);
        this.mDialog = new CMDialog(mContext,R.style.common_dialog_style);
    }

    public NotifyDialog(Context context, CharSequence title,CharSequence message, CharSequence confirm) {
        this.mContext = context;
        this.mTitle = title;
        this.mMessageView = message;
        this.mConfirm = confirm;
        this.mDialog = new CMDialog(mContext,R.style.common_dialog_style);
    }

    public NotifyDialog(Context context, int titleID, int messageID,int confirmID) {
        this.mContext = context;
        this.mTitle = this.mContext.getText(titleID);
        this.mMessageView = this.mContext.getText(messageID);
        this.mConfirm = this.mContext.getText(confirmID);
        this.mDialog = new CMDialog(mContext,R.style.common_dialog_style);
    }

    /**
     * TYPE_SYSTEM_ALERT lets the window appear over other apps, which needs the overlay
     * permission. Call it before show() so the type is applied when the window is added.
     */
    public void setType(){
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }
    /**
     * Each call inflates a new view and replaces the content, so repeated calls show the current
     * mTitle and mMessageView rather than an old view.
     */
    public void showDialog() {
        View dialogView = LayoutInflater.from(mContext).inflate(
                R.layout.notification_dialog_view, null);

        TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        titleView.setText(mTitle);

        tv = (TextView) dialogView.findViewById(R.id.dialog_text);
        tv.setText(mMessageView);

        Button confirm = (Button) dialogView.findViewById(R.id.dialog_button1);
        confirm.setText(mConfirm);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the wrapper's dismiss, which checks isShowing, rather than closing
                // the CMDialog directly.
                dismiss();
            }
        });
        // Gives CMDialog a callback that routes back to this wrapper's dismiss, so both close
        // paths share the isShowing check.
        mDialog.setDismiss(new CMDialog.DismissDialog() {
            @Override
            public void dismissDialog() {
                dismiss();
            }
        });
        mDialog.setContentView(dialogView);
        mDialog.show();
    }

    public void showDialog(View.OnClickListener mListener){
        View dialogView = LayoutInflater.from(mContext).inflate(
                R.layout.notification_dialog_view, null);

        TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        titleView.setText(mTitle);

        tv = (TextView) dialogView.findViewById(R.id.dialog_text);
        tv.setText(mMessageView);

        Button confirm = (Button) dialogView.findViewById(R.id.dialog_button1);
        confirm.setText(mConfirm);

        // The caller's listener replaces the auto-dismiss of the other overload, so the caller
        // must call dismiss itself to close the dialog.
        confirm.setOnClickListener(mListener);
        mDialog.setDismiss(new CMDialog.DismissDialog() {
            @Override
            public void dismissDialog() {
                dismiss();
            }
        });
        mDialog.setContentView(dialogView);
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }

    public void setCancelAction(CMDialog.CancelAction cancelAction) {
        mDialog.setCancelAction(cancelAction);
    }
    
    /**
     * Stores the text for the next showDialog and also updates the view from the last showDialog,
     * if there is one.
     */
    public void setMessage(String message){
    	this.mMessageView=message;
    	if(tv!=null)
    	    tv.setText(message);
    }

    public boolean isShowing(){
    	// Returns false instead of failing when no CMDialog exists.
    	return mDialog!=null?mDialog.isShowing():false;
    }
}
