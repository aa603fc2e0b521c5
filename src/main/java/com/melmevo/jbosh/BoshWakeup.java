/*
 * Keeps the CPU awake around BOSH traffic with three partial wake locks and two RTC_WAKEUP alarms.
 * register starts a handler thread, registers one broadcast receiver for the ping and pong actions
 * and builds a PendingIntent for each. ping and pong arm an alarm timeOut seconds ahead, while
 * closePing and closePong cancel it. When either alarm fires, the receiver takes wakeLock and
 * posts MSG_SEND_HEART_BEAT; its handler makes the client send an empty request and minWait, then
 * releases wakeLock. wakeup takes lock and posts MSG_BOSH_KEEP_WAKEUP, whose thread releases lock
 * after the given time. register must run before wakeup or any alarm, since both post to
 * mServiceHandler.
 */
package com.melmevo.jbosh;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.debugger.Logger;
import org.jivesoftware.smack.util.LumsSmackLogWrite;

class BoshWakeup {
	public static final String TAG = Logger.makeTag(BoshMonitor.class);
	public static final LumsSmackLogWrite mLogWrite = new LumsSmackLogWrite(TAG);
	
	/**
	 * The same action string is used by the PendingIntent and the IntentFilter, so a change to one
	 * must be made to the other or the receiver never sees the alarm.
	 */
	public static final String BOSH_PING_ALARM = "com.lenovo.lums.BOSH_PING_ALARM";//获取ping超时广播
	public static final String BOSH_PONG_ALARM = "com.lenovo.lums.BOSH_PONG_ALARM";//获取pong超时广播
	
	/**
	 * Message codes read by onHandleMessage on the handler thread.
	 */
	private final int MSG_SEND_HEART_BEAT = 0;
	private final int MSG_BOSH_KEEP_WAKEUP = 1;
	
	//获取唤醒锁及屏幕状态
	private PowerManager pm;
	
	private AlarmManager mAlarmManager;
	/**
	 * Volatile so that callers of wakeup and the receiver see the looper and handler assigned in
	 * register.
	 */
	private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private Context mContext;
    
    private BOSHClient mBOSHClient;
            
    //唤醒cpu的两个定时器
    private PendingIntent mBoshPingPendIntent;
	private PendingIntent  mBoshPongPendIntent;
	
	//广播接收boshMonitor的ping和pong超时
	private BroadcastReceiver mBoshAlarmReceiver;
	
	//三把CPU唤醒锁：发送心跳、短时保持唤醒、ping/pong之间的保持
	private PowerManager.WakeLock wakeLock, lock, acquire;
	
	/**
	 * Holds only the most recent keep-awake thread; earlier ones run on unreferenced.
	 */
	private Thread keepThread;
    
	private BoshWakeup() {
		mContext = SmackAndroid.getAndroidContext();
		pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Wake locks are reference counted by default, so each acquire needs its own release to
		// free the lock.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , getClass().getCanonicalName());
		lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , getClass().getCanonicalName());
		acquire = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK , getClass().getCanonicalName());
		mBoshAlarmReceiver = new BroadcastReceiver() {		
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent != null){
					String action = intent.getAction();
					if ((BOSH_PING_ALARM.equals(action)) || (BOSH_PONG_ALARM.equals(action))) {						
						mLogWrite.write(TAG, "receive bosh alarm action" + action);
						acquireWakeLock();
						// Handled on the BoshWakeup thread, which releases wakeLock once the
						// heartbeat is sent.
						mServiceHandler.sendEmptyMessage(MSG_SEND_HEART_BEAT);
					}	
				}			
			}
		};
	}
	
	public void register(){
		// Each call starts a new thread; BoshMonitor calls this only once per registration.
		HandlerThread thread = new HandlerThread("BoshWakeup");
        thread.start();
        mServiceLooper = thread.getLooper();        
        mServiceHandler = new ServiceHandler(mServiceLooper);
        if(mContext != null){
        	//注册ping广播
            mContext.registerReceiver(mBoshAlarmReceiver, new IntentFilter(BOSH_PING_ALARM));
          //注册pong广播
            mContext.registerReceiver(mBoshAlarmReceiver, new IntentFilter(BOSH_PONG_ALARM));//pong的超时的广播监听
            
    		// Both use request code 0, but the actions differ, so they are distinct
    		// PendingIntents. FLAG_UPDATE_CURRENT reuses an existing one with the same action.
    		mBoshPingPendIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, new Intent(BOSH_PING_ALARM), PendingIntent.FLAG_UPDATE_CURRENT);
    		mBoshPongPendIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, new Intent(BOSH_PONG_ALARM), PendingIntent.FLAG_UPDATE_CURRENT);//pong的超时发送PendingIntent
    		
    		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);	
        }        
	}
	
	public void unregister(){
		if(mServiceLooper != null){
			// Stops the handler thread. Messages still queued are dropped, so the wake locks
			// they would have released are released here.
			mServiceLooper.quit();
		}		
		// Loops because of reference counting: two wakeup calls before either timer ends leave
		// lock held twice.
		while (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		while (lock != null && lock.isHeld()) {
			lock.release();
		}
		while (acquire != null && acquire.isHeld()) {
			acquire.release();
		}
		if(mContext != null){
			try {
				// A failed unregister, for example when no receiver is registered, is ignored so
				// that cleanup continues.
				mContext.unregisterReceiver(mBoshAlarmReceiver);
			} catch (Exception e) {
			}		
		}		
		mAlarmManager = null;
		mBoshPingPendIntent = null;
		mBoshPongPendIntent = null;
		mServiceHandler = null;
	}
	
	public static BoshWakeup getInstance() {
        return BoshWakeupHolder.boshWakeup;
    }
    
    private static class BoshWakeupHolder {
        private static BoshWakeup boshWakeup = new BoshWakeup();
    }
    
    public void ping(long timeOut){
    	if(mContext != null && mBoshPingPendIntent != null){
    		synchronized (mBoshPingPendIntent) {
    			// timeOut is in seconds: ping(190) fires 190000 ms from now, and setting the same
    			// PendingIntent again replaces the earlier alarm.
    			mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeOut*1000 , mBoshPingPendIntent);
            	mLogWrite.write(TAG, "ping timeout:" + timeOut*1000);
			}
    	}    	
    }
    
    public void closePing(){
    	if(mAlarmManager != null && mBoshPingPendIntent != null){
    		synchronized (mBoshPingPendIntent) {
    			mAlarmManager.cancel(mBoshPingPendIntent);
    			mLogWrite.write(TAG, "closePing");
			}	
    	}
    }
    
    public void wakeup(long time){//在time秒内保持CPU唤醒
		if(lock != null){
			lock.acquire();
		}	
		Message ms = new Message();
		ms.what = MSG_BOSH_KEEP_WAKEUP;
		// Seconds become milliseconds, so wakeup(1) keeps the CPU awake for 1000 ms. The long
		// product is boxed to Long, which matches the cast in onHandleMessage.
		ms.obj = time*1000;
		mServiceHandler.sendMessage(ms);
	}
    
    public void pong(long timeOut){
    	if(mContext != null && mBoshPongPendIntent != null){
    		synchronized (mBoshPongPendIntent) {
    			mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeOut*1000 , mBoshPongPendIntent);
            	mLogWrite.write(TAG, "pong timeout:" + timeOut*1000);
			}
    	}    	
    }
    
    public void closePong(){
    	if(mAlarmManager != null && mBoshPongPendIntent != null){
    		synchronized (mBoshPongPendIntent) {
    			mAlarmManager.cancel(mBoshPongPendIntent);
    			mLogWrite.write(TAG, "closePong");
			}	
    	}
    }
    
    public void acquire(){
    	if(acquire != null){
    		acquire.acquire();
    	}
    	
    }
    
    public void release(){
    	if(acquire != null && acquire.isHeld()){
    		acquire.release();
    	}
    }
    
    /**
     * Screen state decides whether BoshHeartBeat records beats at all.
     */
    public synchronized boolean isScreenOff(){
    	return !pm.isScreenOn();
    }
    
    public BOSHClient getBOSHClient() {
		return mBOSHClient;
	}

	public void setBOSHClient(BOSHClient mBOSHClient) {
		this.mBOSHClient = mBOSHClient;
	}
    
    private void onHandleMessage(Message msg) {
        switch (msg.what) {                	
    		case MSG_SEND_HEART_BEAT:
    			if(mBOSHClient != null){
    				mBOSHClient.sendEmptyRequest();
    				// Sends the minimum wait after the alarm-driven empty request.
    				mBOSHClient.sendWait(BoshHeartBeat.minWait);
    			}    			
    			releaseWakeLock();
    	    	mLogWrite.write(TAG, "post next heartbeat end" + ":~");	
    			break;
    		case MSG_BOSH_KEEP_WAKEUP:
    			final long time = (Long)msg.obj;
    			keepThread = new Thread(new Runnable() {		
					@Override
					public void run() {						
						// Waits on the Runnable's own monitor, which nothing notifies, so the
						// thread resumes after time ms or on interrupt.
						synchronized (this) {
							try {
								this.wait(time);
							} catch (InterruptedException e) {}
						}
						// Releases one hold of lock, matching the acquire made in wakeup.
						if(lock != null && lock.isHeld()){
							lock.release();
						}
						mLogWrite.write(TAG, "wakeup "+ time+ "s end");
					}
				});
				keepThread.start();
				break;
    		default:
    			break;
        }
    }

	/**
     * 发送心跳包的唤醒CPU
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }
    
    /**
     * 释放唤醒CPU锁
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    
    /**
     * Runs on the BoshWakeup looper thread and passes each message to onHandleMessage.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    }
}
