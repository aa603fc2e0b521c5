/*
 * Gives the app one entry point that builds and wires the virtual bus, launch service, message
 * service, auth helper and device cache in superDeviceInit, which must run before any other method
 * because the others dereference those fields. superDeviceRegister connects the transport buses
 * through the virtual bus, and superDeviceUnregister tears them down wholly or by bit mask. Device
 * queries answer from the launch service's self info or device list, message calls go through the
 * virtual bus, and account and PC-access calls go to MagicAuth.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFDeviceListener;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFMessageListener;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.DeviceCache;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.LocalDevice;
import com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp.Smackable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SuperDeviceLinkAPI {
    private static final String TAG="superdevicelink1";
    private static final String Version = "1.0.0";
    private static final String CLS = "SuperDeviceLinkAPI: ";
    private LogUtils mLog = LogUtils.getLogUtils(); 


    private SFVirtualBus m_pVirtualBus = null;
    private SFLaunchService launchService = null;
    private SFMessageService messageService = null;
    private DeviceCache deviceCache = null;
    private MagicAuth mMagicAuth = null;

    /**
     * The order matters: the bus is initialised first, then the launch service is registered both
     * as a service and as a client under "launch_service" and linked to the bus in both directions
     * before the message service is attached. Always returns 0.
     */
    public int superDeviceInit(Context context){
        mLog.printAndSave(TAG, CLS+"superDeviceInit, API version : " + Version);
        
        m_pVirtualBus = new SFVirtualBus();
        m_pVirtualBus.busInit(context);
        
        launchService = new SFLaunchService(context, "launch_service");
        SFServiceManager.getServiceManager().addService(launchService);
        SFClientManager.getClientManager().addClient(launchService, "launch_service");
        
        launchService.bindVirtualBus(m_pVirtualBus);
        m_pVirtualBus.attachLaunchServiceToBus(launchService);
        
        messageService = new SFMessageService("message_service");
        SFServiceManager.getServiceManager().addService( messageService);
        
        m_pVirtualBus.attachMessageServiceToBus(messageService);
        mMagicAuth = MagicAuth.getInstance(context);
        
        deviceCache = DeviceCache.getInstance();
        deviceCache.init(context);

        return 0;
    }
    /**
     * loginParam needs at least seven entries: user, password, port, domain, resource, address and
     * BOSH port. The password passed on is entry 1 and entry 4 joined by a comma, so "pw" and
     * "res" become "pw,res". If no returned status is 0, everything is logged out with
     * isExitMeplus true, which also clears the device cache.
     */
    public int[] superDeviceRegister(boolean isNetworkConnected, String[] loginParam, Smackable smackable, int limit){
        boolean success = false;
    	String userID = loginParam[0];
        String userPasswd = loginParam[1] + "," + loginParam[4];
        String servPort = loginParam[2];
        String servDomain = loginParam[3];
        String resourceId = loginParam[4];
        String servAddr = loginParam[5];
        String servBoshPort = loginParam[6];		
        
        // Logs only the first six entries, masking index 1.
        for(int i = 0; i < 6; i++){
        	// index 1 holds the password
        	mLog.printAndSave(TAG, CLS+"loginParam["+i+"]: "+(i == 1 ? "******" : loginParam[i]));
        }
        
        int errnos[] = localDeviceLogin(isNetworkConnected, servAddr, servPort, servBoshPort, servDomain, userID, userPasswd, resourceId, smackable, limit);
        
        // Zero is CONNECTED in SFVirtualBus; a single bus reporting it counts as a successful
        // login.
        for(int errno : errnos){
        	if(errno == 0){
        		success = true;
        	}
        }
        if(!success){
        	superDeviceUnregister(true, 0);
        	mLog.printAndSave(TAG, CLS+"all bus login failed");
        }else{
        	mLog.printAndSave(TAG, CLS+":):):):):):)"+"  login with errcode: "+errnos[0]+" "+errnos[1]+" "+errnos[2]);
        }
        
        return errnos;
    }
    
    /**
     * busType 0 means a full logout; otherwise it is a bit mask where 1, 2 and 4 disconnect the
     * buses keyed "1", "2" and "4". Always returns 0.
     */
    public int superDeviceUnregister(boolean isExitMeplus, int busType){
        if(busType == 0) localDeviceLogout(isExitMeplus);
        else localDevicePartialLogout(busType);
        
        return 0;
    }
    
    /**
     * A null client is rejected with -1 before it reaches the client manager.
     */
    public int registerClient(SFBaseClientInterface client, String name){
        if(client == null){
            mLog.printAndSave(TAG, "client is null");
            return -1;
        }
        return SFClientManager.getClientManager().addClient(client, name);
    }
    
    public int unregisterClient(String name){
        return SFClientManager.getClientManager().removeClient(name);
    }
    
    
    /**
     * The service info is made known to the local device and to the launch service's own service
     * list before the service is added to the service manager; a null service returns -1.
     */
    public int registerService(SFBaseService pService){
        if(pService == null){
            mLog.printAndSave(TAG, "service is null");
            return -1;
        }
        LocalDevice local = LocalDevice.getInstance();
        
        //for myself,  just let local device known the service
        local.registerService(pService.SrvInfo);
        launchService.addSelfService(pService.SrvInfo);
        
        return SFServiceManager.getServiceManager().addService( pService);
    }
    public int unregisterService(String pServiceName){
        launchService.removeSelfService(pServiceName);
        return SFServiceManager.getServiceManager().removeService(pServiceName);
    }
    
    public String getSelfDeviceId(){
        return launchService.getSelfDevInfo().m_pDeviceId;
    }
    
    /**
     * Returns a fixed placeholder string when the ID is null or empty.
     */
    public String getSelfLenovoId(){
        String lenovoid = launchService.getSelfDevInfo().m_pLenovoId;
        if (TextUtils.isEmpty(lenovoid)){
            return "LENOVO_NULL_ID";
        }
        return lenovoid;
    }
    
    private String getSelfAlias(){
        return launchService.getSelfDevInfo().m_deviceAlias;
    }

    /**
     * The self check ignores case, but the device list lookup uses the exact key; a null id
     * returns null.
     */
    public SFDeviceInfo GetDeviceInfoById(String id){
        if(id == null) return null;
        if(id.equalsIgnoreCase(getSelfDeviceId())){
            return launchService.getSelfDevInfo();
        }else{
            HashMap<String, SFDeviceInfo>  list = launchService.getDeviceList();
            if(list.containsKey(id)){
                return list.get(id);
            }
            return null;
        }
    }
    
    /**
     * DeviceId must not be null. For the self device the stored value is returned as is, while
     * other devices get the placeholder when the ID is missing or empty.
     */
    public String GetLenovoIdByDeviceId(String DeviceId){
        if(DeviceId.equalsIgnoreCase(getSelfDeviceId())){
            return launchService.getSelfDevInfo().m_pLenovoId;
        }else{
            HashMap<String, SFDeviceInfo>  list = launchService.getDeviceList();
            String lenovoid = null;
            if(list.containsKey(DeviceId)){
                lenovoid = list.get(DeviceId).m_pLenovoId;
            }
            
            if (TextUtils.isEmpty(lenovoid)){
                return "LENOVO_NULL_ID";
            }
            
            return lenovoid;
        }
        
    }
    
    /**
     * FullJID must not be null; an unknown device returns null.
     */
    public String GetDeviceIpById(String FullJID){
        if(FullJID.equalsIgnoreCase(getSelfDeviceId())){
            return launchService.getSelfDevInfo().m_ip;
        }else{
            HashMap<String, SFDeviceInfo>  list = launchService.getDeviceList();
            if(list.containsKey(FullJID)){
                return list.get(FullJID).m_ip;
            }
            return null;
        }   
    }

    /**
     * fullJID must not be null; an unknown device returns null.
     */
    public String GetDevicePortById(String fullJID){
        if(fullJID.equalsIgnoreCase(getSelfDeviceId())){
            return launchService.getSelfDevInfo().m_port;
        }else{
            HashMap<String, SFDeviceInfo>  list = launchService.getDeviceList();
            if(list.containsKey(fullJID)){
                return list.get(fullJID).m_port;
            }
            return null;
        }
    }
    
    /**
     * Copies the device list's values into a new list in the map's iteration order, which a
     * HashMap does not fix.
     */
    public ArrayList<SFDeviceInfo> GetDeviceInfoList(){
        HashMap<String, SFDeviceInfo> list = launchService.getDeviceList();
        Set<String> m_set = list.keySet();
        Iterator<String> it = m_set.iterator();
        
        ArrayList<SFDeviceInfo> arraylist = new ArrayList<SFDeviceInfo>();
        while (it.hasNext()) {
            arraylist.add(list.get(it.next()));
        }
        
        return arraylist;
    }
    
    /**
     * Same copy as GetDeviceInfoList, taken from the launch service's initial device list.
     */
    public ArrayList<SFDeviceInfo> GetInitialDeviceInfoList(){
        HashMap<String, SFDeviceInfo> list = launchService.getInitialDeviceList();
        Set<String> m_set = list.keySet();
        Iterator<String> it = m_set.iterator();
        
        ArrayList<SFDeviceInfo> arraylist = new ArrayList<SFDeviceInfo>();
        while (it.hasNext()) {
            arraylist.add(list.get(it.next()));
        }
        
        return arraylist;
    }
    
    /**
     * Collects each entry's m_pDeviceId field rather than the map key.
     */
    public ArrayList<String> GetDeviceIdList(){
        HashMap<String, SFDeviceInfo> list = launchService.getDeviceList();
        Set<String> m_set = list.keySet();
        Iterator<String> it = m_set.iterator();
        
        ArrayList<String> arraylist = new ArrayList<String>();
        while (it.hasNext()) {
            arraylist.add(list.get(it.next()).m_pDeviceId);
        }
        
        return arraylist;
    }
    
    /**
     * Collects each entry's alias in the map's iteration order.
     */
    public ArrayList<String> GetDeviceAliasList(){
        HashMap<String, SFDeviceInfo> list = launchService.getDeviceList();
        Set<String> m_set = list.keySet();
        Iterator<String> it = m_set.iterator();
        
        ArrayList<String> arraylist = new ArrayList<String>();
        while (it.hasNext()) {
            arraylist.add(list.get(it.next()).m_deviceAlias);
        }
        
        return arraylist;
    }
    
    /**
     * Returns an empty list whatever serviceName is.
     */
    public ArrayList<String> GetDeviceIdListByService(String serviceName){
    	ArrayList<String> arraylist = new ArrayList<String>();
    	return arraylist;
    }
    
    /**
     * Returns an empty list whatever serviceName is.
     */
    public ArrayList<String> GetDeviceAliasListByService(String serviceName){
    	ArrayList<String> arraylist = new ArrayList<String>();
    	return arraylist;
    }

    public SFLaunchService getLauncherService(){
        return launchService;
    }
    
    /**
     * Passes the virtual bus's result back, so -1 means no bus for the message type.
     */
    public int sendMessage(SFChatMsg chatMsg, boolean selfFlag){
        return m_pVirtualBus.sendMessage(chatMsg, selfFlag);
    }

    public int request(SFReqMsg msg){
        return m_pVirtualBus.request(msg);
    }
    
    /**
     * The bus result is discarded, so this returns 0 even when no bus matched; push and
     * sendWakeUpMessage do the same.
     */
    public int response(SFRespMsg resp){
        m_pVirtualBus.response(resp);
        return 0;
    }
    
    public int push(SFPushMsg push){
        m_pVirtualBus.push(push);
        return 0;
    }
    public int sendWakeUpMessage(SFReqMsg msg){
        m_pVirtualBus.sendWakeUpMessage(msg);
        return 0;
    }
    public void registerDeviceListener(ISFDeviceListener listener){
        launchService.registerDeviceListener(listener);
    }
    
    public void unregisterDeviceListener(ISFDeviceListener listener){
        launchService.unregisterDeviceListener(listener);
    }
    
    public void registerMessageListener(ISFMessageListener listener){
       messageService.registerMessageListener(listener);
    }
    
    public void unregisterMessageListener(ISFMessageListener listener){
        messageService.unregisterMessageListener(listener);
    }
    
    public SFVirtualBus getVBus(){
        return m_pVirtualBus;
    }
    
    /**
     * Reorders the arguments into busConnect's order and returns its errno array.
     */
    private int[] localDeviceLogin(boolean networkable, String servAddr, String servPort, String servBoshPort, String servDomain, String pUserName,String pPasswd, String pResource, Smackable smackable, int limit){
        return m_pVirtualBus.busConnect(networkable, servAddr, servPort, servBoshPort, servDomain, pUserName, pPasswd, pResource, smackable, limit);
    }

    /**
     * Does nothing if superDeviceInit has not run.
     */
    private void localDevicePartialLogout(int busType){
    	if(m_pVirtualBus != null) {
        	if((busType & 1) != 0) m_pVirtualBus.busDisconnect("1");
        	if((busType & 2) != 0) m_pVirtualBus.busDisconnect("2");
        	if((busType & 4) != 0) m_pVirtualBus.busDisconnect("4");
        }
    }
    
    /**
     * The device cache is cleaned only on a full exit, after which deviceCache is null.
     */
    private void localDeviceLogout(boolean isExitMeplus){
    	if(m_pVirtualBus != null) {
    		m_pVirtualBus.busExit(isExitMeplus);
    	}
    	if(isExitMeplus) {
    		clean();
    	}
    }
    
    /**
     * Removes only the registered services; the buses stay as they are.
     */
    public int superDeviceExit(){
         
        SFServiceManager.getServiceManager().removeAllService();
        
        return 0;
    }
    
    private void clean(){
    	if (deviceCache != null){
    		deviceCache.clean();
    		deviceCache = null;
    	}
    }
    
    /**
     * True when the service manager finds a service under that name.
     */
    public boolean isServiceExist(String name){
        return SFServiceManager.getServiceManager().findService(name) != null;
    }
    
     /**
      * mMagicAuth is set in superDeviceInit, so this and the auth calls below need init first.
      */
     public String createAccount(String deviceId){
        return mMagicAuth.createAccount(deviceId);
    }
    
    public String getAccessToken(String refreshToken, String userId, String selfDeviceId){
        return mMagicAuth.getAccessToken(refreshToken, userId, selfDeviceId);
    }
   
    public String getVerifyCode(String accessToken, String userId, String selfDeviceId){
        return mMagicAuth.getVerifyCode(accessToken, userId, selfDeviceId);
    }
 
    public String authorizePcAccess(String accessToken, String userId, String selfDeviceId, String pcDeviceId, int remember){
        return mMagicAuth.authorizePcAccess(accessToken, userId, selfDeviceId, pcDeviceId, remember);
    }
    
    public String refusePcAccess(String accessToken, String userId, String selfDeviceId, String pcDeviceId){
        return mMagicAuth.refusePcAccess(accessToken, userId, selfDeviceId, pcDeviceId);
    }
    
    public String queryAuthorizedPc(String accessToken, String userId, String selfDeviceId){
        return mMagicAuth.queryAuthorizedPc(accessToken, userId, selfDeviceId);
    }
    
    public String cancelAuthorizedPc(String accessToken, String userId, String selfDeviceId, String pcDeviceId){
        return mMagicAuth.cancelAuthorizedPc(accessToken, userId, selfDeviceId, pcDeviceId);
    }
}
