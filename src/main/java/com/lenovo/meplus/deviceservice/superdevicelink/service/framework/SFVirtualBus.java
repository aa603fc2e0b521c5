/*
 * Routes messages between the local service and client managers and a set of transport buses
 * stored in m_pBus under protocol keys: "1" for the XMPP bus, "2" for the IGRS bus and "100" for
 * the internal bus. busInit must run before busConnect, because busConnect reads the IGRS bus and
 * context that busInit creates. For outgoing calls, a message whose sender equals its receiver
 * goes straight to the local service or client manager, and any other message goes to the bus
 * found under its msgType. As the buses' SFMessageCallback, it hands incoming requests, responses
 * and chat messages to the managers, on a new thread for all but push. Only the bus lifecycle
 * methods are synchronized.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.content.Context;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.SFIGRSBus;
import com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp.SFXmppBus;
import com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp.Smackable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SFVirtualBus implements SFMessageCallback{

	SFMessageService m_pMessageService;
	SFLaunchService  m_pLauncherService;
	private static final String TAG = "superdevicelink1";
	private LogUtils mLog = LogUtils.getLogUtils();
	/**
	 * Bit flags tested against busConnect's limit argument, where a set bit keeps that bus from
	 * being connected; busConnect tests only the XMPP and IGRS bits.
	 */
	private static final int XMPP_BUS_NOTUSED = 0x01;
	private static final int IGRS_BUS_NOTUSED = 0x02;
	private static final int USB_BUS_NOTUSED = 0x04;
    /**
     * Status codes kept in errno; busConnect registers the XMPP bus only when its connect returns
     * CONNECTING.
     */
    private static final int CONNECTED = 0;
    private static final int NOT_INITED = 10001;
    private static final int CONNECTING = 11111;
    private static final int DISABLED = 44444;
    private Context context = null;
    
	/**
	 * Maps each protocol key ("1", "2", "100") to its live bus; routing looks up a message's
	 * msgType here, so a key that is absent makes sends return -1 or null.
	 */
	Map<String, SFBaseBus> m_pBus = new HashMap<String, SFBaseBus>();
	
	private SFXmppBus m_pXmppBus = null;
	private SFIGRSBus igrsBus = null;
	private SFInternalBus internalBus = null;
	/**
	 * Slot 0 changes only through setErrnoList, slot 1 holds the IGRS status and slot 2 the XMPP
	 * status; busConnect returns this same array, so later setErrnoList calls are visible to any
	 * holder of it.
	 */
	private int[] errno = new int[]{NOT_INITED, NOT_INITED, NOT_INITED};
    /**
     * Exits the IGRS and XMPP buses on every call, but the internal bus and context only when
     * isExitMeplus is true. igrsBus stays set so that a later busConnect can re-add it without
     * busInit, while m_pXmppBus is nulled so the next connect builds a fresh one; always returns
     * 0.
     */
    public synchronized int busExit(boolean isExitMeplus){
    	if(igrsBus != null){
    		igrsBus.exit(false);
    		m_pBus.remove("2");
    	}
    	if(m_pXmppBus != null){
    		m_pXmppBus.exit(isExitMeplus);
    		m_pBus.remove("1");
    		m_pXmppBus = null;
    	}
    	
    	if(internalBus != null && isExitMeplus){
    		internalBus.exit(false);
    		m_pBus.remove("100");
    	}
    	
    	if(isExitMeplus) context = null;
        
    	return 0;
    }
    
    /**
     * Exits and unregisters the bus under protocolType; a key that isn't present is only logged.
     */
    public synchronized void busDisconnect(String protocolType){
    	mLog.printAndSave("superdevicelink1", "============================Disconnect "+protocolType);
    	if(m_pBus.containsKey(protocolType)){
    		m_pBus.get(protocolType).exit(false);
    		m_pBus.remove(protocolType);
    	}
    }
	
    /**
     * Replaces both bus objects on each call and registers only the internal bus; an IGRS bus
     * already stored under "2" stays in the map.
     */
    public synchronized void busInit(Context context){
    	igrsBus = new SFIGRSBus(context);
        internalBus = new SFInternalBus();
        m_pBus.put("100", internalBus);
        internalBus.setCallback(this);
        this.context = context;
    }
    
    /**
     * Each bus is considered only while its key is absent, so repeated calls leave connected buses
     * alone. Example: limit 0x01 with networkable true starts the IGRS server into errno[1] and
     * sets errno[2] to DISABLED; networkable false sets NOT_INITED for each allowed bus. The
     * launch service must be attached before the IGRS server is started.
     */
    public synchronized int[] busConnect(boolean networkable, String addr, String port, String boshPort, String domain, String xmppID,
    		String xmppPasswd, String resource, Smackable smackable, int limit){
        mLog.printAndSave("superdevicelink1", "=============================Connect "+limit);
        if(!m_pBus.containsKey("2")){
        	if(igrsBus != null && (limit & IGRS_BUS_NOTUSED) == 0){
        		m_pBus.put("2", igrsBus);
        		igrsBus.setCallback(this);
        		if(networkable) {
        			errno[1] = igrsBus.startServer();
        			// Publishes the IGRS server's port in the self device info.
        			m_pLauncherService.getSelfDevInfo().m_LanPort = igrsBus.getPort();
        		}
        		else errno[1] = NOT_INITED;
        	}
        	else errno[1] = DISABLED;
        }
        
        if(!m_pBus.containsKey("1")){
        	if((limit & XMPP_BUS_NOTUSED) == 0 && smackable != null){
        		if(networkable) {
        			m_pXmppBus = new SFXmppBus(context, smackable);
        			m_pXmppBus.setCallback(this);
        			errno[2] = m_pXmppBus.xmmpBusConnect(addr, port, boshPort, domain, xmppID, xmppPasswd, resource);
        			mLog.printAndSave("superdevicelink1", "wait wait upload self devifno");
        			// Any other result leaves key "1" absent, so the next busConnect builds and
        			// tries a new SFXmppBus.
        			if(errno[2] == CONNECTING){
        				m_pBus.put("1", m_pXmppBus);
        			}
        		}
        		else errno[2] = NOT_INITED;
        	}
        	else errno[2] = DISABLED;
        }
        
        return errno;
    }
    
    public SFXmppBus getXmppBus(){
    	return m_pXmppBus;
    }
    
    public void attachLaunchServiceToBus(SFLaunchService pService){
    	m_pLauncherService = pService;
    }
    
    public void attachMessageServiceToBus(SFMessageService pService){
    	m_pMessageService = pService;
    }
    
    /**
     * With selfFlag set, the message goes straight to the message service; otherwise the bus under
     * msgType sends it, and -1 means no such bus.
     */
    public int sendMessage(SFChatMsg chatMsg, boolean selfFlag){
    	if(selfFlag) {
    		return m_pMessageService.onRecvMessage(chatMsg);
    	}
    	else{
    		SFBaseBus pBus = m_pBus.get(chatMsg.msgType);
    		if(pBus != null)
    			return pBus.sendMessage(chatMsg);
    		else {
    			return -1;
    		}
    	}
    }

    /**
     * Loopback test calls equals on m_from, so m_from must not be null.
     */
    public int request(SFReqMsg msg){
    	if(msg.m_from.equals(msg.m_to)){
    		return SFServiceManager.getServiceManager().onRequest(msg);
    	}
    	else{
    		SFBaseBus pBus = m_pBus.get(msg.msgType);
    		if(pBus != null)
    			return pBus.request(msg);
    		else
    			return -1;
    	}
    }
    
    /**
     * Returns null both for a self-addressed message and when no bus matches msgType.
     */
    public SFDeviceInfo request(SFReqMsg msg, String deviceId){
    	if(msg.m_from.equals(msg.m_to)){
    		return null;
    	}else{
    		SFBaseBus pBus = m_pBus.get(msg.msgType);
    		if(pBus != null)
    			return pBus.request(msg, deviceId);
    		else
    			return null;
    	}
    }
    
    @Override
    public int response(SFRespMsg respMsg){
    	if(respMsg.m_from.equals(respMsg.m_to)){
    		return SFClientManager.getClientManager().onResponse(respMsg);
    	}
    	else{
    		SFBaseBus pBus = m_pBus.get(respMsg.msgType);
    		if(pBus != null)
    			return pBus.response(respMsg);
    		else
    			return -1;
    	}
    }
    
    public int push(SFPushMsg pushMsg){
    	if(pushMsg.m_from.equals(pushMsg.m_to)){
    		return SFClientManager.getClientManager().onPush(pushMsg);
    	}
    	else{
    		SFBaseBus pBus = m_pBus.get(pushMsg.msgType);
    		if(pBus != null)
    			return pBus.push(pushMsg);
    		else
    			return -1;
    	}
    }
    
    /**
     * A self-addressed wake-up sends nothing and returns 0.
     */
    public int sendWakeUpMessage(SFReqMsg msg){
    	int ret = 0;
    	if(msg.m_from.equals(msg.m_to)){
    		ret = 0;
    	}
    	else{
    		SFBaseBus pBus = m_pBus.get(msg.msgType);
    		if(pBus == null) ret = -1;
    		else ret = pBus.sendWakeUpMessage(msg);
    	}
    	
    	return ret;
    }
    
    @Override
    public int onRequest(final SFReqMsg msg){
    	
    	new Thread(new Runnable() {
            @Override
            public void run() {
               SFServiceManager.getServiceManager().onRequest(msg);
            }
            }).start();
    	return 0;
    }
    
    @Override
    public int onResponse(final SFRespMsg msg){
    	new Thread(new Runnable() {
            @Override
            public void run() {
            	mLog.printAndSave("superdevicelink1", "VirtualBus: recv response "+ msg.m_from);
               SFClientManager.getClientManager().onResponse(msg);
            }
            }).start();
    	return 0;
    }
    
    @Override
    public int onPush(final SFPushMsg msg){
    	mLog.printAndSave("superdevicelink1", "VirtualBus: recv push from "+ msg.m_from);
        SFClientManager.getClientManager().onPush(msg);
    	return 0;
    }
    
	@Override
	public boolean check(String deviceName, String userId) {
		return false;
	}

	@Override
	public int discovery(String userName, String fullJID, String pType, String status) {
		return m_pLauncherService.discovery(userName ,fullJID, pType, status);
	}
	
	@Override
	public void setDeviceId(String FullJID) {
		m_pLauncherService.loginCB(FullJID);
	}

	@Override
	public void onRecvMessage(final SFChatMsg chatMsg) {
		new Thread(new Runnable(){

			@Override
			public void run() {
				@SuppressWarnings("deprecation")
				SFChatMsg msg = new SFChatMsg();
				msg.m_from = chatMsg.m_from;
				msg.m_to = chatMsg.m_to;
				int ret = -1;
				//filter self message
				if(msg.m_from != null && msg.m_from.equals(
                        m_pLauncherService.getSelfDevInfo().m_pDeviceId)){
                    mLog.printAndSave(TAG, "get self sent message from server, drop it");
                }
                else{
                	JSONTokener jsonParser = new JSONTokener(chatMsg.m_body);
                	try {
						
						Object value = jsonParser.nextValue();
						JSONObject meplus_message = value instanceof JSONObject
								? (JSONObject) value : new JSONObject();
						if(meplus_message.has("client_name")){
							msg.m_pClientName = meplus_message.getString(
									"client_name");
						}
						if(meplus_message.has("service_name")){
							msg.m_pServiceName = meplus_message.getString(
									"service_name");
						}
						if(meplus_message.has("body")){
							msg.m_body = meplus_message.getString(
									"body");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
                	ret = SFServiceManager.getServiceManager().onRecvMessage(msg);
                    if(ret == -1) 
	                    ret = SFClientManager.getClientManager().onRecvMessage(msg);
	                if(ret == -1) 
	                	m_pMessageService.onRecvUncertainMessage(msg);	
                }
			}}).start();		
	}
	/**
	 * Uses igrsBus directly, so busInit must have run first.
	 */
	public void socketConnect(String m_ip, int m_LanPort) {
		igrsBus.connect(m_ip, m_LanPort);
	
	}
	/**
	 * A negative argument leaves its slot unchanged; for example (-1, 0, -1) sets only the IGRS
	 * slot, to CONNECTED.
	 */
	public void setErrnoList(int firstErrno, int igrsErrno, int xmppErrno) {
		if(firstErrno >= 0) errno[0] = firstErrno;
		if(igrsErrno >= 0) errno[1] = igrsErrno;
		if(xmppErrno >= 0) errno[2] = xmppErrno;
	}

}
