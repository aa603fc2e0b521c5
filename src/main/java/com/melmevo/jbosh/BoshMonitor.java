/*
 * Singleton entry point that gates the wake-up and heartbeat logic on a register flag. register
 * starts BoshWakeup once. lock wakes the CPU for one second, cancels the pong alarm, arms the ping
 * alarm at wait+10 seconds and drops the acquire lock. unlock wakes the CPU, takes the acquire
 * lock, cancels ping and arms pong at wait+5 seconds. For heartbeat bodies with step tuning
 * enabled, lock starts and unlock stops BoshHeartBeat timing for the key, and that class's wait
 * sets both alarm delays.
 */
package com.melmevo.jbosh;

import org.jivesoftware.smack.debugger.Logger;
import org.jivesoftware.smack.util.LumsSmackLogWrite;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 暴露给外界使用的接口类。
 *
 */
public class BoshMonitor {	
	public static final String TAG = Logger.makeTag(BoshMonitor.class);
	public static final LumsSmackLogWrite mLogWrite = new LumsSmackLogWrite(TAG);

	private boolean register;
	
	private boolean stepEnabled;
	
	private BoshWakeup mWakeup = BoshWakeup.getInstance();
	
    private BoshHeartBeat mBeat = new BoshHeartBeat();
    	    
    private BoshMonitor() {
    }

    private static class BoshMonitorHolder {
        private static BoshMonitor boshMonitor = new BoshMonitor();
    }
    
    public static BoshMonitor getInstance() {
        return BoshMonitorHolder.boshMonitor;
    }
    
    public void setBOSHClient(BOSHClient boshClient) {
    	mWakeup.setBOSHClient(boshClient);
    }

    /**
     * 初始化功能。
     */
    public  void register() {
    	// Prevents a second BoshWakeup.register, which would start another handler thread and
    	// register the receiver again.
    	if(!register){
    		mWakeup.register();
    	}
    	register = true;
    	mLogWrite.write(TAG, "BoshMonitor already been registered.");
    }
        
    /**
     * 注销监听。
     */
    public void unregister() {
    	if(register){
    		mWakeup.unregister();
    		// Resets the tuned wait, so alarms after a new register start from 180 s.
    		mBeat.setMinWait();
    	}   
    	register = false;
    	mLogWrite.write(TAG, "BoshMonitor has been canceled.");
    }
    
    /**
     * 唤醒mWakeup。关闭pong定时器并开始ping计时。若为心跳，则交给BoshHeartBeat开始计时。
     * @param mHeatBeat 是否为心跳包
     * @param key 心跳的标识
     */
    public void lock(boolean mHeatBeat, String key){
    	if(register){
    		mWakeup.wakeup(1);
    		mWakeup.closePong();
    		// With wait 180 the ping alarm fires 190 s from now.
    		mWakeup.ping(getWait(10));	
    		if(mHeatBeat && stepEnabled){
    			mBeat.start(key);
    		}
    		// Drops the acquire lock taken by the previous unlock, if it is still held.
    		mWakeup.release();
    	}
    }
    
    /**
     * 唤醒mWakeup。关闭ping定时器并开始pong计时。若为心跳，则交给mBeat结束计时。
     * @param mHeatBeat 是否为心跳包
     * @param key 心跳的标识
     */
    public void unlock(boolean mHeatBeat, String key){
    	if(register){
    		mWakeup.wakeup(1);
    		// Held until the next lock call releases it, keeping the CPU awake between the two
    		// calls.
    		mWakeup.acquire();
    		mWakeup.closePing();
    		// With wait 180 the pong alarm fires 185 s from now.
    		mWakeup.pong(getWait(5));
    		if(mHeatBeat && stepEnabled){
        		mBeat.stop(key);
        	}
    	}
    }
    
    /**
     * 判断是否为心跳包
     * @param mBody
     * @return true or false
     */
    public boolean isHeartBeat(AbstractBody mBody){
    	if (mBody instanceof ComposableBody) {
    		ComposableBody mCBody = (ComposableBody) mBody;
    		if(mCBody.isHeartBeat()){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * 产生长度为5的随机字符串。
     */
    public String randomString(){
    	return StringUtils.randomString(5);
    }
 
	public boolean isStepEnabled() {
		return stepEnabled;
	}

	public void setStepEnabled(boolean stepEnabled) {
		this.stepEnabled = stepEnabled;
	}

    /**
     * 在当前的等待时间基础上，增加add时长。
     * @param add
     * @return
     */
    private long getWait( long add) {
		// Both values are in seconds, matching what ping and pong expect.
		return mBeat.getWait() + add;
	}
}
