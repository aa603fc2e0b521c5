/*
 * Base vertical LinearLayout for the list pages, giving subclasses a shared wait dialog, empty
 * lifecycle hooks to override, and a refresh flag. initView must run before showDialog, because it
 * creates the dialog. Registering the server status listener lets a server update mark the page
 * for reloading by setting mNeedRefresh. DeleteFile counts delete completions and calls
 * addUpLoadTask once every expected one has arrived.
 */
package com.lenovo.homecloudpad.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.dialog.CircleProgressDialog;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.twonky.GetServerContext;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusListener;
import com.pv.util.Log;

import java.util.Set;

/**
 * 各个列表页面抽象,提供通用的方法
 */
public class Page extends LinearLayout {
    private CircleProgressDialog dialog;
    /**
     * Kept so initView can obtain the dialog and showDialog can check the owning Activity;
     * showDialog casts it to Activity, so it must be one.
     */
    private Context context;

    // 点击选择按钮之后是否为全选当前页面item
    protected boolean isSelectAll;
    /**
     * Starts true so a subclass loads on its first onResume; cleared by subclasses after a
     * successful load and set again by onServerUpdated.
     */
    public boolean mNeedRefresh = true;// 是否需要刷新
    protected ListView mListView;

    public Page(Context context) {
        super(context);
        this.context = context;
    }

    public Page(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public boolean isSelectAll() {
        return isSelectAll;
    }

    /**
     * Subclasses call this before using showDialog; until it runs, dialog is null and showDialog
     * does nothing.
     */
    protected void initView() {
        this.setOrientation(LinearLayout.VERTICAL);
        dialog = CircleProgressDialog.getInstance(context);
        dialog.setCancelable(true);
        dialog.setMessage(getResources().getString(R.string.proccess_wait));
    }

    /**
     * Skips showing when the dialog is already up or the Activity is finishing, since showing a
     * dialog on a finishing Activity can fail.
     */
    protected void showDialog() {
        if (dialog != null && !dialog.isShowing() && context != null
                && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }
    
    protected void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void onResume() {
    }

    public void onStart() {

    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** 处理返回结果 */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /** 是否需要刷新页面 */
    public boolean isNeedRefresh() {
        return mNeedRefresh;
    }

    public void setNeedRefresh(boolean mNeedRefresh) {
        this.mNeedRefresh = mNeedRefresh;
    }

    /** 点击选择按钮全选 */
    public void selectAll() {
    }

    public void setTitleView(TextView view) {
    }

    /**
     * Pair with removeServerStatusListener so the same listener instance is unregistered.
     */
    public void addServerStatusListener() {
        GetServerContext.getInstance().addServerStatusListener(mServerStatusListener);
    }
    
    public void removeServerStatusListener() {
        GetServerContext.getInstance().removeServerStatusListener(mServerStatusListener);
    }
    
    private ServerStatusListener mServerStatusListener = new ServerStatusListener() {

        @Override
        public void onServerDetected(ServerContext serverContext, Bookmark bookmark) {

        }

        @Override
        public void onServerLost(ServerContext serverContext, Bookmark bookmark) {

        }

        @Override
        public void onServerOfflineLoaded(ServerContext serverContext, Bookmark bookmark) {

        }

        // The only callback here with an effect: it marks the page stale so the next refresh check
        // reloads the data.
        @Override
        public void onServerUpdated(ServerContext serverContext, Bookmark bookmark,
                Set<Bookmark> changes) {
            Log.e("ServerStatusListener", "onServerUpdated");
            mNeedRefresh = true;
        }
    };

    /**
     * Built with the number of files being deleted and passed as the callback to each delete
     * request.
     */
    protected class DeleteFile implements HC_Action.AsyCallBackListener{
        
        private int deleteNum = 0;
        private int allNum = 0;
        
        public DeleteFile(int num) {
            super();
            this.allNum = num;
        }

        @Override
        public void onPreExecute(int type) {
            
        }

        /**
         * Only type 20 is counted, and result and errorMsg are ignored, so failed completions
         * count too. With num 3, the third type-20 callback calls addUpLoadTask once; later ones
         * pass 3 and do not repeat it. With num 0 it never fires, because the count is already 1
         * at the first comparison.
         */
        @Override
        public void onComplete(int type, int result, String errorMsg) {
            switch (type) {
            case 20:
                deleteNum++;
                if (deleteNum == allNum ) {
                    addUpLoadTask();
                }
                break;

            default:
                break;
            }
        }

        @Override
        public void onCancelled(int type) {
            
        }
    }
    
    /**
     * Empty hook that DeleteFile calls after the last counted deletion; subclasses override it.
     */
    protected void addUpLoadTask(){
        
    }
}
