/*
 * Shows a connecting dialog, opens a UDP socket to the address in the "connectIp" extra, then
 * either launches MouseRunningActivity with the device name or shows a failure dialog that closes
 * this screen. All UI work runs through mHandleConnect: worker threads only post the SUCCESS, FAIL
 * or PROGRESS codes, and process_msg acts on them. processHandler must run before login because
 * both threads send to the handler. The PROGRESS message must also be queued before the connect
 * result, because the SUCCESS and FAIL branches dismiss the dialog it creates.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lenovo.homecloudpad.controller.MouseCommand;
import com.lenovo.homecloudpad.controller.WM_Application;

public class WiFiMouseActivity extends Activity {

    private ConnectThread mConthread;
    /**
     * Message codes shared by the worker threads and the handler; the values only need to differ
     * from each other.
     */
    private final int SUCCESS = 1;

    private final int FAIL = 2;

    private final int PROGRESS = 3;

    private ProgressDialog pdialog;

    private Handler mHandleConnect;
    private String mIpAddress;
    private String mDevivceName;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.login);
        this.processHandler();
        mIpAddress = getIntent().getStringExtra("connectIp");
        mDevivceName = getIntent().getStringExtra("device_name");
        this.login();
    }

    private void login() {
        Thread sd = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = PROGRESS;
                mHandleConnect.sendMessage(msg);
            }
        });
        sd.start();
        try {
            // Wait until PROGRESS is queued so it is handled before the connect result.
            sd.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The socket is set up on this separate thread, and it starts only after PROGRESS has been
        // queued.
        mConthread = new ConnectThread();
        mConthread.start();
    }

    private void process_msg(int msg) {
        if (msg == SUCCESS) {
            this.pdialog.dismiss();
            // 跳转并启动鼠标控制界面
            Intent intent = new Intent(WiFiMouseActivity.this, MouseRunningActivity.class);
            intent.putExtra("device_name", mDevivceName);
            startActivity(intent);
            this.finish();
        } else if (msg == FAIL) {
            this.pdialog.dismiss();
            new AlertDialog.Builder(this).setTitle(R.string.service_connect_fail)
                    .setMessage(R.string.service_connect_warm)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WiFiMouseActivity.this.finish();
                        }
                    }).show();
        } else if (msg == PROGRESS) {
            pdialog = new ProgressDialog(this);
            pdialog.setTitle("");
            pdialog.setMessage(getString(R.string.service_connect_loading));
            // Cancel only closes the dialog; ConnectThread keeps running and its result is still
            // handled later.
            pdialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            pdialog.show();
        }
    }

    private void processHandler() {
        this.mHandleConnect = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int code = msg.what;
                if (code == SUCCESS) {
                    WiFiMouseActivity.this.process_msg(SUCCESS);
                } else if (code == FAIL) {
                    WiFiMouseActivity.this.process_msg(FAIL);
                } else if (code == PROGRESS) {
                    WiFiMouseActivity.this.process_msg(PROGRESS);
                }
                super.handleMessage(msg);
            }
        };
    }

    private class ConnectThread extends Thread {

        public ConnectThread() {
        }

        @Override
        public void run() {
            Message msg = new Message();
            boolean issuccess = true;

            // Opens the UDP socket through the shared application singleton, using the address
            // read in onCreate and MouseCommand's port.
            WM_Application.getInstance().InitUdpSocket(mIpAddress, MouseCommand.UDP_PORT);
            if (issuccess) {
                msg.what = SUCCESS;
            } else {
                msg.what = FAIL;
            }
            mHandleConnect.sendMessage(msg);
        }
    }
}
