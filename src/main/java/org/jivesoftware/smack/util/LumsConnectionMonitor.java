/*
 * Adapts a keep-alive interval to reported connection outcomes. Callers report OK, ERROR or
 * RESTART through setConnectionStatus. It dispatches on the current connect type (stable, unstable
 * or down) to a handler that moves the interval one step or resets it, and may change the type.
 * All state is static and shared by the whole process; getHeatbeatInterval reads the current
 * value.
 */
package org.jivesoftware.smack.util;

import android.util.Log;

public class LumsConnectionMonitor
{
	private static final String TAG = "LumsConnectionMonitor";
	
	public static final int CONNECT_STATUS_OK = 0x01;
	public static final int CONNECT_STATUS_ERROR = 0x02;
	public static final int CONNECT_STATUS_RESTART = 0x03;
	
	/**
	 * The interval stays within MinInterval..MaxInterval and moves in StepInterval steps: 240000,
	 * 360000, 480000, 600000, 720000.
	 */
	private static final long MaxInterval = 720000;
	private static final long MinInterval = 240000;
	private static final long StepInterval = 120000;
	private static long keepAliveInterval = MinInterval;
	
	private static final int CONNECT_TYPE_STABLE = 0x01;
	private static final int CONNECT_TYPE_UNSTABLE = 0x02;
	private static final int CONNECT_TYPE_DOWN = 0x03;
	
	private static int connectType = CONNECT_TYPE_STABLE;
	private static int errorCount = 0;
	
	public static long getHeatbeatInterval()
	{
		return keepAliveInterval;
	}
	
	private static void setHeatbeatInterval(long interval)
	{
		keepAliveInterval = interval;		
	}
	
	private static long max(long val1, long val2)
	{
		return (val1 > val2)? val1:val2;
	}
	
	private static long min(long val1, long val2)
	{
		return (val1 < val2)? val1:val2;
	}
	
	/**
	 * Every type change, even to the same type, resets errorCount, so errors count only since the
	 * last transition or OK.
	 */
	private static void setConnectType(int ct)
	{
		connectType = ct;
		errorCount = 0;
	}
	
	private static void handleConnectionStable(int status)
	{
		switch(status)
    	{
    		case CONNECT_STATUS_OK:
    			// Each OK while stable lengthens the interval by one step, up to the cap; 600000
    			// goes to 720000, and 720000 stays.
    			setHeatbeatInterval(min(keepAliveInterval + StepInterval, MaxInterval));
    			setConnectType(CONNECT_TYPE_STABLE);
    			break;
    		case CONNECT_STATUS_ERROR:
    			errorCount++;
    			// A single error is tolerated. The second one since the last reset shortens the
    			// interval by one step, e.g. 480000 to 360000, and marks the link unstable.
    			if (errorCount >= 2)
    			{
	    			setHeatbeatInterval(max(keepAliveInterval - StepInterval, MinInterval));
	    			setConnectType(CONNECT_TYPE_UNSTABLE);
    			}
    			break;
    		case CONNECT_STATUS_RESTART:
    			setHeatbeatInterval(MinInterval);
    			setConnectType(CONNECT_TYPE_STABLE);
    			break;
    	};
	}
	
	private static void handleConnectionUnstable(int status)
	{
		switch(status)
    	{
    		case CONNECT_STATUS_OK:
    			// OK clears the error count but leaves both the interval and the unstable type
    			// unchanged.
    			setConnectType(CONNECT_TYPE_UNSTABLE);
    			break;
    		case CONNECT_STATUS_ERROR:
    			// Every error while unstable drops one step. The second one since the reset forces
    			// the minimum and moves to down: 360000 goes to 240000, then stays at 240000 as
    			// down.
    			setHeatbeatInterval(max(keepAliveInterval - StepInterval, MinInterval));
    			errorCount++;
    			if (errorCount >= 2)
    			{
    				setHeatbeatInterval(MinInterval);
	    			setConnectType(CONNECT_TYPE_DOWN);
    			}	
    			break;
    		case CONNECT_STATUS_RESTART:
    			setHeatbeatInterval(MinInterval);
    			setConnectType(CONNECT_TYPE_STABLE);
    			break;
    	};
	}
	
	private static void handleConnectionDown(int status)
	{
		switch(status)
    	{
			case CONNECT_STATUS_OK:
				setHeatbeatInterval(MinInterval);
	    		setConnectType(CONNECT_TYPE_STABLE);
				break;
    		case CONNECT_STATUS_ERROR:
    			// Errors keep the type at down and change nothing else; only OK or RESTART leaves
    			// this state.
    			setConnectType(CONNECT_TYPE_DOWN);
    			break;
    		case CONNECT_STATUS_RESTART:
    			setHeatbeatInterval(MinInterval);
    			setConnectType(CONNECT_TYPE_STABLE);
    			break;
    	};
	}
	
	public static void setConnectionStatus(int status)
	{
		Log.d(TAG, "setConnectionStatus status="+status +"   connectType="+connectType);
		// Status values other than the three constants match no case in the handlers and change
		// nothing.
		switch(connectType)
    	{
    		case CONNECT_TYPE_STABLE:
    			handleConnectionStable(status);
    			break;
    		case CONNECT_TYPE_UNSTABLE:
    			handleConnectionUnstable(status);
    			break;
    		case CONNECT_TYPE_DOWN:
    			handleConnectionDown(status);
    			break;
    	}
	}
}
