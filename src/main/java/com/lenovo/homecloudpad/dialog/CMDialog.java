/*
 * Dialog base class that swaps the default back-key handling for two optional callbacks and
 * ignores the search key. Callers register a CancelAction and a DismissDialog. clear drops both
 * references.
 */
package com.lenovo.homecloudpad.dialog;

import android.app.Dialog;
import android.content.Context;

public class CMDialog extends Dialog {

    protected CancelAction mCancel;
    protected DismissDialog mDismissDialog;

    public void clear() {
        mCancel = null;
        mDismissDialog = null;
    }

    protected CMDialog(Context context) {
        super(context);
    }

    public CMDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back runs the cancel action first and then closes
        // the dialog only if the DismissDialog hook does so; with neither set, back does nothing.
        if (mCancel != null) {
            mCancel.cacel();
        }
        if (mDismissDialog != null) {
            mDismissDialog.dismissDialog();
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    public void setCancelAction(CancelAction cancelAction) {
        mCancel = cancelAction;
    }

    public CancelAction getCancelAction() {
        return mCancel;
    }

    public void setDismiss(DismissDialog dismiss) {
        mDismissDialog = dismiss;
    }

    public interface CancelAction {
        public void cacel();
    };

    public interface DismissDialog {
        public void dismissDialog();
    };

}
