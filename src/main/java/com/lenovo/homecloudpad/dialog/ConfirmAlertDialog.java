/*
 * Wraps a CMDialog to show a title, a message and two buttons from the confirm_cancel_dialog_view
 * layout. Constructors only gather the text (the title-and-message forms load default confirm and
 * cancel labels from resources) and create the dialog. The layout is inflated and listeners
 * attached each time a showDialog overload runs. In the single-listener overloads, both the cancel
 * button and the back key run any CancelAction set on the dialog and then dismiss it.
 */
package com.lenovo.homecloudpad.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;

public class ConfirmAlertDialog {

    private Context mContext;
    private CharSequence mTitle;
    private CharSequence mMessageView;
    private CharSequence mConfirm;
    private CharSequence mCancel;
    private TextView tv;
    private CMDialog mDialog;

    public void clear() {
        mContext = null;
    }

    public CMDialog getDialog() {
        return mDialog;
    }

    /**
     * Title, message and button labels stay null, so showDialog puts empty text on the views.
     */
    public ConfirmAlertDialog(Context context) {
        mContext = context;
        mDialog = new CMDialog(mContext, R.style.common_dialog_style);
    }

    public ConfirmAlertDialog(Context context, CharSequence title, CharSequence message) {
        mContext = context;
        mTitle = title;
        mMessageView = message;
        // Button labels come from the shared confirm and cancel string resources.
        mConfirm = mContext.getText(R.string.confirm);
        mCancel = mContext.getText(R.string.cancel);
        mDialog = new CMDialog(mContext, R.style.common_dialog_style);
    }

    public ConfirmAlertDialog(Context context, int titleID, int messageID) {
        mContext = context;
        mTitle = mContext.getText(titleID);
        mMessageView = mContext.getText(messageID);
        mConfirm = mContext.getText(R.string.confirm);
        mCancel = mContext.getText(R.string.cancel);
        mDialog = new CMDialog(mContext, R.style.common_dialog_style);
    }

    public ConfirmAlertDialog(Context context, CharSequence title, CharSequence message,
            CharSequence confirm, CharSequence cancel) {
        mContext = context;
        mTitle = title;
        mMessageView = message;
        mConfirm = confirm;
        mCancel = cancel;
        mDialog = new CMDialog(mContext, R.style.common_dialog_style);
    }

    public ConfirmAlertDialog(Context context, int titleID, int messageID, int confirmID,
            int cancelID) {
        mContext = context;
        mTitle = mContext.getText(titleID);
        mMessageView = mContext.getText(messageID);
        mConfirm = mContext.getText(confirmID);
        mCancel = mContext.getText(cancelID);
        mDialog = new CMDialog(mContext, R.style.common_dialog_style);
    }

    public void setType() {
        // Sets a raw window type on the dialog's window; call it before showDialog, since the type
        // must be in place when the window is added.
        mDialog.getWindow().setType(2003);
    }

    /**
     * mListener1 handles the confirm button (dialog_button2) and mListener2 the cancel button
     * (dialog_button1). Neither is wrapped, so closing the dialog is left to the listeners, and no
     * dismiss hook is set for the back key here.
     */
    public void showDialog(View.OnClickListener mListener1, View.OnClickListener mListener2) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.confirm_cancel_dialog_view, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        titleView.setText(mTitle);
        // This local variable leaves the tv field untouched, so setMessage after this overload
        // changes only the stored text.
        TextView tv = (TextView) view.findViewById(R.id.dialog_text);
        tv.setText(mMessageView);
        Button confirm = (Button) view.findViewById(R.id.dialog_button2);
        confirm.setText(mConfirm);
        confirm.setOnClickListener(mListener1);
        Button cancel = (Button) view.findViewById(R.id.dialog_button1);
        cancel.setText(mCancel);
        cancel.setOnClickListener(mListener2);
        mDialog.setContentView(view);
        mDialog.show();
    }

    public void showDialog(View.OnClickListener mListener) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.confirm_cancel_dialog_view, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        titleView.setText(mTitle);
        tv = (TextView) view.findViewById(R.id.dialog_text);
        tv.setText(mMessageView);
        Button confirm = (Button) view.findViewById(R.id.dialog_button2);
        confirm.setText(mConfirm);
        confirm.setOnClickListener(mListener);
        Button cancel = (Button) view.findViewById(R.id.dialog_button1);
        cancel.setText(mCancel);
        // Runs the CancelAction before closing, the same order CMDialog uses for the back key.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog.getCancelAction() != null) {
                    mDialog.getCancelAction().cacel();
                }
                dismiss();
            }
        });
        // Gives CMDialog's back handling a way to close this dialog; without it, back would run
        // only the cancel action.
        mDialog.setDismiss(new CMDialog.DismissDialog() {

            @Override
            public void dismissDialog() {
                dismiss();
            }
        });
        mDialog.setContentView(view);
        mDialog.show();
    }

    public void showDialog(View.OnClickListener mListener, boolean isEnable) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.confirm_cancel_dialog_view, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        titleView.setText(mTitle);
        tv = (TextView) view.findViewById(R.id.dialog_text);
        tv.setText(mMessageView);
        Button confirm = (Button) view.findViewById(R.id.dialog_button2);
        confirm.setText(mConfirm);
        confirm.setOnClickListener(mListener);
        // A false isEnable shows the confirm button disabled, so mListener cannot fire while it
        // stays that way; the rest matches the single-listener overload.
        confirm.setEnabled(isEnable);
        Button cancel = (Button) view.findViewById(R.id.dialog_button1);
        cancel.setText(mCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog.getCancelAction() != null) {
                    mDialog.getCancelAction().cacel();
                }
                dismiss();
            }
        });
        mDialog.setDismiss(new CMDialog.DismissDialog() {

            @Override
            public void dismissDialog() {
                dismiss();
            }
        });
        mDialog.setContentView(view);
        mDialog.show();
    }

    public void dismiss() {
        // Does nothing when the dialog is already closed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }

    /**
     * Read by the cancel button and back handling that the single-listener showDialog overloads
     * set up.
     */
    public void setCancelAction(CMDialog.CancelAction cancelAction) {
        mDialog.setCancelAction(cancelAction);
    }

    /**
     * The text is always stored for the next showDialog; the visible text changes at once only if
     * a single-listener overload has already set tv.
     */
    public void setMessage(String message) {
        mMessageView = message;
        if (tv != null) {
            tv.setText(message);
        }
    }

    public boolean isShowing() {
        return mDialog != null ? mDialog.isShowing() : false;
    }

}
