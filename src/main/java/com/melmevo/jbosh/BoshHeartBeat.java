/*
 * Tunes the long-poll wait sent to the BOSH client while the screen is off, by timing heartbeats
 * keyed by sid. start records a start time for a sid, and stop stamps its end time. Once two beats
 * are held, stop compares each beat's getSetp with wait and then resets to minWait, lowers wait by
 * 30, or raises it by 30 within minWait..maxWait. Each new value reaches the client through the
 * BOSHClient held by BoshWakeup. start and stop are synchronized on the instance and share the
 * beats map, which is cleared after each decision.
 */
package com.melmevo.jbosh;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.debugger.Logger;
import org.jivesoftware.smack.util.LumsSmackLogWrite;

/**
 * 基于保持bosh不掉线的一个子功能。根据公网质量判断造成小流量发送的时机。逐步增加心跳时间，或逐步减小心跳时间。
 *
 */
class BoshHeartBeat {
    public static final String TAG = Logger.makeTag(BoshHeartBeat.class);
	public static final LumsSmackLogWrite mLogWrite = new LumsSmackLogWrite(TAG);
	
	/**
	 * 最小的小流量心跳的时间值
	 */
	public final static long minWait = 180L;
	
	/**
	 * 最大的小流量心跳的时间值
	 */
	public final static long maxWait = 3 * minWait;
	/**
	 * Current wait in seconds; change moves it in steps of 30, so from 180 it can reach 210, 240
	 * and so on up to 540.
	 */
	private long wait = minWait;
		
	private  BoshWakeup mWakeup = BoshWakeup.getInstance();
	
	private ConcurrentMap<String , Beat> beats = new ConcurrentHashMap<String, Beat>();
	
	/**
	 * 将sid加入beats中，并检查beats中是否已经有不正常的sid，如果有则清除。
	 * @param sid
	 */
	public synchronized void start(String sid) {
		if(mWakeup.isScreenOff()){
			if(beats.size() != 0){
				Iterator<Map.Entry<String, Beat>> iter = beats.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Beat> entry = iter.next();		
					Beat val = entry.getValue();
					// A stop time of -1 means stop never ran for that sid, so such stale beats are
					// dropped before the new one is added.
					if(val.getStopTime() == -1){
						iter.remove();
						mLogWrite.write(TAG, "Remove iter..");
					} 
				}
			}			
			beats.put(sid, new Beat(System.currentTimeMillis(), -1));
		}		
	}
	
	/**
	 * 记录sid对应心跳的结束时间，并根据已完成心跳的耗时调整小流量的心跳时间。
	 * @param sid
	 */
	public synchronized void stop(String sid) {
		if(mWakeup.isScreenOff()){
			Beat b = beats.get(sid);
			if(b != null){
				b.setStopTime(System.currentTimeMillis());		
				beats.replace(sid, b);
				// Elapsed whole seconds. With wait 180, any beat shorter than 18 s (se < wait/10)
				// discards every collected beat.
				long se = (b.getStopTime()- b.getStartTime())/1000;				
				if(se < wait/10){//不正常的sid, 可能是重启的不正常重连
					beats.clear();
				} 
				// Decides only on exactly two beats; a third start first removes unfinished ones.
				if(beats.size() == 2){
					Iterator<Map.Entry<String, Beat>> iter = beats.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Beat> entry = iter.next();		
						Beat val = entry.getValue();
						long step = val.getSetp();
						// With wait 180, a step above 190 resets to minWait, 183 to 190 lowers
						// wait to 150, and if neither beat exceeds 182 wait rises to 210.
						if(step > (wait + 10)){
							change(0);
							beats.clear();
							return;
						} else if(step > (wait + 2)){
							// The map is cleared on this path, so the next stops collect a
							// fresh pair.
							change(-1);
							beats.clear();
							return;
						}							
					}
					change(1);
					beats.clear();	
				}					
			}			
		}		
	}	
		
	public void sendMinWait() {
		sendWait(minWait);
	}
	
	public void setMinWait() {
		wait = minWait;
	}
	
	public long getWait() {
		return wait;
	}
	
	public void sendWait(long wait) {
		BOSHClient mBOSHClient = mWakeup.getBOSHClient();
		if(mBOSHClient != null){
			mBOSHClient.sendWait(wait);
		}
	}
	
	private void change(int level){
		switch (level) {
		case 1:
			if (wait < maxWait) {
				wait = wait + 30;
				sendWait(wait);
				mLogWrite.write(TAG, "change ++ level:" + wait);
			}
			break;
		case -1:
			if (wait > minWait) {
				wait = wait - 30;
				sendWait(wait);
				mLogWrite.write(TAG, "change -- level:" + wait);
			}
			break;
		case 0:
			if (wait != minWait) {
				sendWait(minWait);
				mLogWrite.write(TAG, "change default level:" + minWait);
			}
			break;
		default:
			break;
		}
	}
}
