/*
 * Shows a spinning progress indicator with a message near the bottom of the screen. The instance
 * path is an AlertDialog whose views exist only after onCreate, so setMax, setMessage and the
 * drawable setter hold their values in fields until onCreate replays them. The static show
 * overload that takes a window type instead builds a plain CMDialog from the same layout, with
 * that window type and a fixed width. Both paths read the static gravity and Y offset, which
 * setGravity changes for all later dialogs.
 */
package com.lenovo.homecloudpad.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;

public class CircleProgressDialog extends AlertDialog {
    /**
     * This is static, so it is shared by every instance and by the CMDialog path; under the
     * default bottom gravity it lifts the window 150 pixels above the bottom edge.
     */
    private static int mYOffset = 150;

    private static int mGravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;

    public CircleProgressDialog(Context context) {
        super(context);
    }

    public CircleProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public CircleProgressDialog(Context context, CharSequence message) {
        this(context,message,false);
    }

    /**
     * The cancel flag is only stored here; onCreate applies it through setCancelable.
     */
    public CircleProgressDialog(Context context, CharSequence message,boolean mIsCancel) {
        super(context);
        this.mMessage = message;
        this.mIsCancel = mIsCancel;
    }

    public static CircleProgressDialog show(Context context, CharSequence message) {
        return show(context, message, false, null);
    }

    public static CMDialog show(Context context, CharSequence message,int type) {
        return show(context, message, false, null,type);
    }

    public static CircleProgressDialog show(Context context, CharSequence message,
            boolean cancelable) {
        return show(context, message, cancelable, null);
    }

    public static CircleProgressDialog show(Context context, CharSequence message,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        CircleProgressDialog dialog = new CircleProgressDialog(context);
        // The views do not exist yet, so the message goes into mMessage, and onCreate shows it
        // when dialog.show creates the dialog.
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
    
    public static CMDialog show(Context context, CharSequence message,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener,int type) {
        // None of this class's onCreate logic runs for this dialog, so max and drawable settings
        // do not apply; only the text, window placement, width and type are set here.
        CMDialog dialog = new CMDialog(context, R.style.common_dialog_style);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.circle_dialog_view, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_text);
        titleView.setText(message);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
        wl.gravity = mGravity;
        wl.y = mYOffset;
        wl.width = context.getResources().getDimensionPixelOffset(R.dimen.common_dialog_circle_width);
        dialog.getWindow().setAttributes(wl);
        // The caller's value becomes the window type, which must be in place before show adds the
        // window.
        dialog.getWindow().setType(type);
        dialog.show();
        return dialog;
    }

    public static CircleProgressDialog getInstance(Context context) {
        // The anonymous subclass returns false from onSearchRequested, so the search key opens
        // nothing over the dialog.
        CircleProgressDialog result = new CircleProgressDialog(context) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        result.setCancelable(false);
        // mProgress is still null, so 5 is buffered in mMax; onCreate passes it to the bar because
        // it is above 0.
        result.setMax(5);
        return result;
    }
    
    public static CircleProgressDialog getInstance(Context context,boolean mIsCancel) {
        // The message is empty rather than null, so onCreate sets the text view to an empty
        // string.
        CircleProgressDialog result = new CircleProgressDialog(context,"",mIsCancel) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        result.setMax(5);
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    public void show() {
        if(mProgress != null){
            mProgress.setVisibility( View.INVISIBLE);
            mProgress.setVisibility( View.VISIBLE);
        }
        super.show();
    }

    /**
     * A null msg keeps the current message. The text is set before show, so a first show still
     * picks it up through mMessage.
     */
    public void show(String msg) {
        if (msg != null) {
            this.setMessage(msg);
        }
        this.show();
    }

    private ProgressBar mProgress;

    private TextView mMessageView;

    private int mMax;

    private CharSequence mMessage;

    private boolean mIndeterminate;

    private Drawable mIndeterminateDrawable;

    private boolean mIsCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.circle_dialog_view);
        mProgress = (ProgressBar) findViewById(R.id.dialog_progressbar);
        mMessageView = (TextView) findViewById(R.id.dialog_text);
        // Values set before creation are replayed now that mProgress exists; a max of 0 or less
        // counts as never set.
        if (mMax > 0) {
            setMax(mMax);
        }
        if (mIndeterminateDrawable != null) {
            setIndeterminateDrawable(mIndeterminateDrawable);
        }
        if (mMessage != null) {
            setMessage(mMessage);
        }
        mProgress.setIndeterminate(true);
        
        final Window w = getWindow();
        WindowManager.LayoutParams wl = w.getAttributes();
        wl.gravity = mGravity;
        wl.y = mYOffset;
        w.setAttributes(wl);
        
        // Reapplies the stored flag, which is how a cancel flag given to the constructor takes
        // effect; a touch outside the dialog never cancels it.
        setCancelable(mIsCancel);
        setCanceledOnTouchOutside(false);
    }
    
    /**
     * This writes the static fields, so the change reaches every dialog created afterwards, not
     * only this one, and leaves a window that is already created where it was.
     */
    public void setGravity(int gravity,int yoffset){
    	this.mGravity = gravity;
    	this.mYOffset = yoffset;
    }

    public int getMax() {
        // Before onCreate this reports the buffered value; afterwards it reports the bar's own
        // value.
        return mProgress != null ? mProgress.getMax() : mMax;
    }

    public void setMax(int max) {
        if (mProgress != null) {
            mProgress.setMax(max);
        } else {
            mMax = max;
        }
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (mProgress != null) {
            mProgress.setIndeterminateDrawable(d);
        } else {
            mIndeterminateDrawable = d;
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        if (mProgress != null) {
            mProgress.setIndeterminate(indeterminate);
        } else {
            mIndeterminate = indeterminate;
        }
    }

    public boolean isIndeterminate() {
        return mProgress != null ? mProgress.isIndeterminate() : mIndeterminate;
    }

    @Override
    public void setMessage(CharSequence message) {
        // mProgress and mMessageView are both assigned in onCreate, so a non-null mProgress means
        // the text view exists too.
        if (mProgress != null) {
            mMessageView.setText(message);
        } else {
            mMessage = message;
        }
    }

    @Override
    public void setCancelable(boolean isCancel) {
        // Stored so that onCreate's call to setCancelable(mIsCancel) keeps the caller's choice
        // instead of resetting it.
        mIsCancel = isCancel;
        super.setCancelable(isCancel);
    }
}
