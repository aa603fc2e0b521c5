package com.lenovo.meplus.deviceservice;

import java.util.List;

/**
 * Device service API covering messaging, send-to tasks, device and service lookup, PC access,
 * cloud calls and listener registration. Callback types are nested interfaces.
 */
public interface IMeplus {

	/**
	 * Method to register a listener to be communicate with system.
	 * 
	 * @param info
	 * 			<code>String</code> of the package to be registered.
	 */
	int registerService(String info, String owner, String subService, boolean monitor, 
			
			IRequestListener listener);
	
	/**
	 * Takes only the info string, unlike registerService, and returns an int result.
	 */
	int unregisterService(String info);

	/**
     * Method to unregister the one and only Meplus service to the system.
     */
    void unregisterApplication();
	
	/**
	 * Method to broadcast a message to the other devices linked to this device.
	 * 
	 * @param data
	 * 			<code>String</code> data to be broadcast.
	 */
	void broadcastMessageToDevice(String data);
	
	/**
	 * Overload of broadcastMessageToDevice that adds an int type.
	 */
	void broadcastMessageToDevice(String data, int type);
	
	/**
	 * Method to send a message to the one of the other devices linked to this device.
	 * 
	 * @param remoteAddress
	 * 			<code>String</code> address of the one of the remote devices.
	 * @param data
	 * 			<code>String</code> data to send.
	 * @return
	 * 			boolean to show the 'send' is success or not.
	 */
	boolean sendMessageToDevice(String remoteAddress, String data);
	
	/**
	 * Overload of sendMessageToDevice that adds an int type.
	 */
	boolean sendMessageToDevice(String remoteAddress, String data, int type);
	
	  /**
     * Method to 'broadcast' to application which register 'IMessageListener'.
     * 
     * @param appname
     *            <code>String</code> application name.
     * @param data
     *            <code>String</code> data.
     */
	void broadcastMessageToApp(String appname, String data);

    /**
     * Overload of broadcastMessageToApp that adds an int type.
     */
    void broadcastMessageToApp(String appname, String data, int type);
    
    /**
     * Method to 'send' to application, which register 'IMessageListener' to 
     * firstly login IP, and then 'broadcast' to remote device except this 
     * IP.
     * 
     * @param appname
     *            <code>String</code> application name.
     * @param remoteAddress
     *            <code>String</code> the IP to login.
     * @param data
     *            <code>String</code> data.
     */
	boolean sendMessageToApp(String appname, String remoteAddress, String data);
	
    /**
     * Overload of sendMessageToApp that adds an int type.
     */
    boolean sendMessageToApp(String appname, String remoteAddress, String data, int type);
	
     /**
     * Method to start sending the mutific-files to phone.
     * 
     * @param filepath
     * 			<code>SendToParam</code> to be sendTo.
     * @return
     * 			Instance of <code>TaskInfoSendTo</code>.
     */
	TaskInfoSendTo startSendToDeviceByPath(SendToParam filepath);
	
	/**
	 * Takes the same SendToParam as startSendToDeviceByPath. The returned TaskInfoSendTo is the
	 * handle that cancelSend, pauseSend and resumeSend take.
	 */
	TaskInfoSendTo startSendToDevice(SendToParam param);
	
     /**
     * Method to cancel the task to send files to phone.
     * 
     * @param task
     * 			<code>TaskInfoSendTo</code> of the task.
     */
	void cancelSend(TaskInfoSendTo task);

     /**
     * Method to force to update the pc sendto status.
     * 
     * @param id
     * 			<code>String</code> pcguid of the pc, null if query all.
     * @return
     * 			An arrary of <code>TaskInfoSendTo</code>.
     */
	TaskInfoSendTo[] querySend(String id);

     /**
     * Method to start sending files to the cloud space.
     * 
     * @param param
     * 			<code>SendToParam</code> to be sendTo.
     * @param enable
     * 			enable the progress, true for enable, false for not.
     * @return
     * 			Instance of <code>TaskInfoSendTo</code>.
     */
	TaskInfoSendTo startSendToCloud(SendToParam param, boolean enable);
	
     /**
     * Method to register the notification to get the status when sending a file to somewhere, like phone, PC, Cloud, etc.
     * 
     * @param listener
     * 			<code>IReponseListener</code> to be notified.
     */
	int registerTaskStatusNotify(IResponseListener listener);
	
     /**
     * Method to unregister the notification to get the status when sending a file to somewhere, like phone, PC, Cloud, etc.
     * 
     * @param listener
     * 			<code>IReponseListener</code> to be notified.
     */
	void unregisterTaskStatusNotify(IResponseListener listener);
	
     /**
     * Method to pause the sending task.
     * 
     * @param task
     * 			<code>TaskInfoSendTo</code> to be paused.
     */
	int pauseSend(TaskInfoSendTo task);
	
     /**
     * Method to resume the sending task.
     * 
     * @param task
     * 			<code>TaskInfoSendTo</code> to be resumed.
     */
	int resumeSend(TaskInfoSendTo task);
	
	/**
	 * Takes a mode plus an on/off flag.
	 */
	void changeAppsLimitation(int mode, boolean enable);
	
	/**
	 * Pairs with unregister3GControlListener.
	 */
	void register3GControlListener(I3GListener listener);
	
	void unregister3GControlListener(I3GListener listener);
	
	/**
	 * The status comes back as an int, while disable3GNetDiscover and enable3GNetDiscover return
	 * nothing.
	 */
	int get3GNetDiscoverStatus();
	
	void disable3GNetDiscover();
	
	void enable3GNetDiscover();
	
	/**
	 * Its single callback takes no arguments, so it carries no result or status.
	 */
	interface I3GListener {
		
		void onChangeComplete();
		
	}
	
	/**
	 * Method to register a listener to receive messages. 
	 * appname should include the package name and IP, like "aa.bb.cc@192.168.1.1"
	 * @param listener
	 *            Instance of <code>IMessageListener</code>.
	 */
	int registerMessageListener(IMessageListener listener);
	
	  /**
     * Method to unregister a listener to receive messages. 
     * @param listener
     *            Instance of <code>IMessageListener</code>.
     */
    void unregisterMessageListener(IMessageListener listener);
    
	/**
	 * Method to register a listener to receive device change notifications.
	 * 
	 * @param listener
	 *            Instance of <code>IDeviceListener</code>.
	 */
	void registerDeviceListener(IDeviceListener listener);

	/**
	 * Method to unregister a listener to receive device change notifications.
	 * 
	 * @param listener
	 *            Instance of <code>IDeviceListener</code>.
	 */
	void unregisterDeviceListener(IDeviceListener listener);

	/**
	 * Method to get the initial information of all the devices.
	 * 
	 * @return An instance of List<MeplusDevice>.
	 */
	List<MeplusDevice> getInitialDeviceInfoList();

	/**
	 * Method to get information of all the devices.
	 * 
	 * @return An instance of List<MeplusDevice>.
	 */
	List<MeplusDevice> getDeviceInfoList();

	/**
	 * Get IP address of the device with given id. Rarely used, it is 
	 * recommended to get IP address from MeplusDevice instance, which 
	 * represents a device with IP address and id.
	 * 
	 * @param deviceId
	 *            Id of the device
	 * 
	 * @return IP address of the device specified by deviceId
	 */
	String getDeviceIpById(String deviceId);
	
	/**
	 * Returns the port as a String, not an int.
	 */
	String getDevicePortById(String deviceId);

	/**
	 * Get information of the device specified by deviceId. Rarely used, 
	 * it is recommended to get IP address from MeplusDevice instance, 
	 * which represents a device with IP address and id.
	 * 
	 * @param deviceId
	 *            Id of the device
	 *            
	 * @return MeplusDevice instance
	 */
	MeplusDevice getDeviceInfoById(String deviceId);

	/**
	 * Get the current device id.
	 * 
	 * @return String type id
	 */
	String getSelfDeviceId();
	
	/**
	 * Returns the whole MeplusDevice for this device, where getSelfDeviceId gives only its id.
	 */
	MeplusDevice getSelfDeviceInfo();

	/**
	 * Same result type as getServiceList, but for this device, with no id argument.
	 */
	List<MeplusDevice.MeplusService> getSelfServiceList();

	/**
	 * Get info of the services on the given device.
	 * 
	 * @param deviceId
	 *            Id of the device
	 *            
	 * @return An instance of List<MeplusService>
	 */
	List<MeplusDevice.MeplusService> getServiceList(String deviceId);

	/**
	 * Get all registered device IDs.
	 * 
	 * @return List<String> instance, including all device ids in huge network nodes
	 */
	List<String> getDeviceIdList();

	/**
	 * Get all devices with this service.
	 * 
	 * @param service
	 *            Service name
	 * @return List<String> instance which contains Id of all devices with the 
	 * service.
	 */
	List<String> getDeviceIdListByService(String service);

	/**
	 * Get all registered device alias names.
	 * @return List<String> instance, including all device names in huge 
	 * network nodes.
	 */
	List<String> getDeviceAliasList();

	/**
	 * Get all devices with alias name which provide given service.
	 * 
	 * @param service
	 *            Service name
	 * @return List<String> instance which contains alias name of all devices 
	 * with the service.
	 */
	List<String> getDeviceAliasListByService(String service);

	/**
	 * Returns if given device is online or not.
	 * 
	 * @param deviceid
	 *            ID of the device
	 * @return true if the device is online; false otherwise.
	 */
	boolean isOnline(String deviceid);
	
	/**
	 * Takes a single String and returns a BoxInfo.
	 */
	BoxInfo getMyboxUserInfo(String comment);
    
	String getAccount();
	
	/**
	 * Like the other PC access calls below, this returns its result as a String.
	 */
	String queryAuthorizedPc();
	
	/**
	 * The PC is named by pcuid; the choice is passed as an int action.
	 */
	String authorizePcAccess(String pcuid, int action);
	
	/**
	 * Returns nothing, so this call does not report whether login succeeded.
	 */
	void login(String userId, String Token);
	
	String refusePcAccess(String pcuid);
	
	String cancelAuthorizedPc(String pcuid);
	
	/**
	 * send a xmpp command to phone for music,photo ,... thumbnail from both
	 * cloud and local
	 * 
	 * @param deviceID
	 *            ID of the device
	 * @param service
	 *            registered service name
	 * @param filter
	 *            filter as serialid,method,detail details
	 * @param data
	 *            data as string
	 * @return numbers sent
	 */
	int request(String deviceID, String xep0009, String service, String filter, String data, String traceId);
	
	/**
	 * Same parameters as request except xep0009.
	 */
	int sendWakeupMessage(String deviceID, String service, String filter, String data, String traceId);
		
	/**
	 * response a xmpp command .
	 * 
	 * @param deviceID
	 *            ID of the device
	 * @param service
	 *            registered service name
	 * @param filter
	 *            filter,such as serialid,method string
	 * @param data
	 *            data ,as the reponse data
	 * @return numbers sent
	 */
	int response(String deviceID, String xep0009, String service, String filter, String data, String traceId);
	
	// below funcations are for the cloud

    /**
     * The function to get the verify code.
     */
	String getVerifyCode();

    /**
     * The function to get user's token.
     * 
     * @param userName:
     *            user name.
     * @param password:
     *            password;
     * @return
     *          Return the JSON string.
     */    
	String getAccessToken(String userName, String password);		

    /**
     * The function to delete file on cloud.
     * 
     * @param remotePath
     *        File path on cloud.
     */
	int deleteFileOnCloud(String remotePath);
	
	/**
	 * All six arguments are Strings, and the result is an int.
	 */
	int push(String userId, String sendTo, String title, String payload, String deviceType, String description);
	
	/**
	 * XMPP status arrives as an int. Loss of network has its own callback.
	 */
	interface IXmppListener {
		
		void onNotifyXmppStatus(int xmppstatus);
		
		void onLoseNetwork();
	}
	
	/**
     * Method to register a listener to receive XMPP status notifications.
     * 
     * @param listener
     *            Instance of <code>IXmppListener</code>.
     */
    void registerXmppListener(IXmppListener listener);
    
    /**
     * Counterpart of registerXmppListener.
     */
    void unregisterXmppListener(IXmppListener listener);
    
    
    /**
     * doGet and doPost share one signature: a list of URL strings and a raw body in, raw bytes
     * out. doGet also receives a body.
     */
    interface IServletService {
    	
    	byte[] doGet(List<String> urls, byte[] body);
    	
    	byte[] doPost(List<String> urls, byte[] body);
    	
    }
	
	/**
	 * Notify of send-to requests.
	 */
	public interface IRequestListener {
	    
		/**
		 * The request is passed as a String together with the sending device id, app name and
		 * serial.
		 */
		void onRequestSendTo(String deviceid, String appName, String serial, String request);
	}
	
	public interface IMessageListener {
		
	    /**
	     * The id of the device, which the address of the message 
	     * belongs to.
	     * 
	     * @param deviceid
	     *            ID of the device.
	     * @param appname
	     *            Name of the app which sends and receives messages.
	     * @param address
	     *            Address of message source.
	     * @param message
	     *            Context of the message.
	     */
		void onReceive(String deviceid, String appname, String address, String message);
	}
	/**
	 * Notify of changes in device settings and status.
	 */
	public interface IDeviceListener {
	    
	    /**
	     * @param device
	     * 			The update devices.
	     */
	    void onUpdate(MeplusDevice device);
	    
	    /**
	     * @param device
	     *          The update devices.
	     */
	    void onSelfUpdate(MeplusDevice device);

		/**
		 * Parameter online/offline status.
		 * 
		 * @param device
		 *            Added device.
		 * @param address
		 *            If registered/unregistered by this address, this parameter
		 *            will be the address.
		 */
		void onOnline(MeplusDevice device, String address);

		/**
		 * Parameter online/offline status.
		 * 
		 * @param device
		 *            Removed device.
		 * @param address
		 *            If registered/unregistered by this address, this parameter
		 *            will be the address.
		 */
		void onOffline(MeplusDevice device, String address);
	}



	// below funcations are for local service preparing resources
	public interface IWallpaperListener{
		

	    /**
	         * wallpaper resource ready for use.
	     * 
	     * @param wallpaperPath
	     *         the physical path of the wallpaper.
	     * @param wallpaperType
	     *        the format of wallpaper.
	     * @param drmType
	     *         reserved for drm.
	     */
		void onWallpaperFinished(String wallpaperPath, String wallpaperType, String drmType);
		
		
	}
	/**
	 * ringtoneType tells an alarm, ringtone or notification apart; the path points to the prepared
	 * file.
	 */
	public interface IRingtoneListener{
		

	    /**
	         * ringtone resource ready for use.
	     * 
	     * @param ringtonePath
	     *         the physical path of the ringtone.
	     *  @param ringtoneType
	     *        the format of ringtone. can be: alram /ringtone/notification
	     * @param drmType
	     *         reserved for drm.
	     */
		void onRingtoneFinished(String ringtonePath, String ringtoneType, String drmType);
	}
	/**
	 * Several callbacks return an int, and onScreenCapture returns a String, so implementations
	 * hand results back to the caller.
	 */
	public interface IAppManageListener{
	    /**
	     * tops is an array of names for the given device.
	     */
	    int onVisibility(String deviceid, String[] tops);
	    int onCommand(String command, String extras);
        void onAppUnInstall(String key, String deviceid,
                String appname);
        void onAppInstall(String key, String deviceid,
                String appname,String action);
        /**
         * appnames is an array, so one call can cover several apps on a device.
         */
        int onUpdateNotification(String deviceid, String[] appnames);
        String onScreenCapture();
	}
	/**
	 * Both callbacks carry the TaskInfoSendTo, so notifications can be matched to the task that
	 * started them.
	 */
	public interface IResponseListener{
		/** 
         * Notify when the task operation finished.
         * 
         * @param task
         *       the task
         * @param result
         *       the result
         */
		void onOperateFinished(TaskInfoSendTo task, String result);
		/** 
		* Notify the progress of the task.
		* 
		* @param task
		*            the task
		* @param name
		*            name of the item.
		* @param type
		*            used for get the interest of the notification.
		* @param current
		*            shows current progress
		* @param total
		*            shows total progress.
		*/
	   void onProgress(TaskInfoSendTo task, String name, String type, String current, String total);
	}
}
