package com.lenovo.meplus.deviceservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for one device's identity, status, connection channels and services.
 */
public class MeplusDevice {
    /**
     * The numeric codes are not contiguous: UNKNOWN is 9. value() is package-private.
     */
    public enum MeplusDeviceType {
        PC(0),
        PHONE(1),
        PAD(2),
    	TV(3),
        HCC(4),
    	UNKNOWN(9);
        
        private int value;
        MeplusDeviceType(int value){this.value=value;}
        int value(){return this.value;}
    };
    
	/**
	 * A non-static inner class, so every instance is tied to its enclosing MeplusDevice. The array
	 * indices are USB 0, intranet 1, internet 2, and the getters below use the same literal
	 * indices.
	 */
	public class MeplusDeviceConnectedChannel {
    	private static final int CHANNEL_USB		= 0;
    	private static final int CHANNEL_INTRANET	= 1;
    	private static final int CHANNEL_INTERNET	= 2;
    	
    	private boolean [] connectedChannel ;
    	
    	public MeplusDeviceConnectedChannel()
    	{
    		// All three channels start as false.
    		connectedChannel = new boolean[3];
    	}
    	public boolean cableAlive()
    	{
    		return connectedChannel[CHANNEL_USB];
    	}
    	
    	public boolean lanAlive()
    	{
    		return connectedChannel[CHANNEL_INTRANET];
    	}
    	
    	public boolean wanAlive()
    	{
    		return connectedChannel[CHANNEL_INTERNET];
    	}

		/**
		 * @param bStatus the cableActive to set
		 */
		private void	setCable(boolean bStatus)
		{
			connectedChannel[CHANNEL_USB] = bStatus;
		}

		/**
		 * @param bStatus the lanActive to set
		 */
		private void	setLan(boolean bStatus)
		{
			connectedChannel[CHANNEL_INTRANET] = bStatus;
		}

		/**
		 * @param bStatus the wanActive to set
		 */
		private void	setWan(boolean bStatus)
		{
			connectedChannel[CHANNEL_INTERNET] = bStatus;
		}
    };

	private String	deviceId;
	private MeplusDeviceType deviceType;
	private String	deviceName;
	private String	deviceModel;
	private MeplusRuntime.MeplusEntityStatus	deviceStatus;
	private MeplusDeviceConnectedChannel	channel = new MeplusDeviceConnectedChannel();
	private	String	lenovoId; 
	private	String	version;
	private	String[] macs;
	private	String    downloadPath;
	
	/**
	 * Never null. getServices returns this same list, so callers' changes affect the device.
	 */
	private	List<MeplusService>		services = new ArrayList<MeplusService>();
	
	public MeplusDevice()
	{
		
	}
	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}
	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	/**
	 * @return the deviceType
	 */
	public MeplusDeviceType getDeviceType() {
		return deviceType;
	}
	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(MeplusDeviceType deviceType) {
		this.deviceType = deviceType;
	}
	/**
	 * @return the deviceName
	 */
	public String getDeviceName() {
		return deviceName;
	}
	/**
	 * @param deviceName the deviceName to set
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	/**
	 * @return the deviceModel
	 */
	public String getDeviceModel() {
		return deviceModel;
	}
	/**
	 * @param deviceModel the deviceModel to set
	 */
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	/**
	 * @return the deviceStatus
	 */
	public MeplusRuntime.MeplusEntityStatus getDeviceStatus() {
		return deviceStatus;
	}
	/**
	 * @param deviceStatus the deviceStatus to set
	 */
	public void setDeviceStatus(MeplusRuntime.MeplusEntityStatus deviceStatus) {
		this.deviceStatus = deviceStatus;
	}
	
	/**
	 * @return the connectedChannel
	 */
	public MeplusDeviceConnectedChannel getConnectedChannel() {
		return channel;
	}
	
	/**
	 * @param connectedType bit mask of connections: 4 cable, 2 lan, 1 wan
	 */
	public void setConnectedChannel(int connectedType) {

		// The bit order is the reverse of the array order: bit 4 sets index 0, bit 2 sets index 1,
		// bit 1 sets index 2. For example, 6 sets cable and lan and clears wan. Every call
		// overwrites all three flags.
		if( (connectedType & SFDeviceInfo.CONNECT_TYPE_USB) != 0)
		{
			channel.setCable(true);
		}
		else
		{
			channel.setCable(false);
		}
		
		if( (connectedType & SFDeviceInfo.CONNECT_TYPE_LAN) != 0)
		{
			channel.setLan(true);
		}
		else
		{
			channel.setLan(false);
		}

		if( (connectedType & SFDeviceInfo.CONNECT_TYPE_WAN) != 0)
		{
			channel.setWan(true);
		}
		else
		{
			channel.setWan(false);
		}
	}
	/**
	 * @return the lenovoId
	 */
	public String getLenovoId() {
		return lenovoId;
	}
	/**
	 * @param lenovoId the lenovoId to set
	 */
	public void setLenovoId(String lenovoId) {
		this.lenovoId = lenovoId;
	}
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	public String toString()
	{
		return "deviceid:"+deviceId+",devicename:"+deviceName;
	}
	/**
	 * @return the macs
	 */
	public String[] getMacs() {
		// Returns the stored array itself, not a copy.
		return macs;
	}
	/**
	 * @param macs the macs to set
	 */
	public void setMacs(String[] macs) {
		this.macs = macs;
	}
	
	/**
	 * @return the downloadPath
	 */
	public String getDownloadPath() {
		return downloadPath;
	}
	
	/**
	 * @param m_downloadPath the downloadPath to set
	 */
	public void setDownloadPath(String m_downloadPath) {
		this.downloadPath = m_downloadPath;
	}

	public	void	addService(MeplusService service)
	{
		services.add(service);
	}
	
	public		List<MeplusService>		getServices()
	{
		return services;
	}
	
	/**
	 * Inner class, so creating one needs a device instance, as in device.new MeplusService().
	 */
	public	class MeplusService
	{
		private String	name;
		private String	id;
		private String  status;
		private String  description;

		public MeplusService()
		{
			
		}
		
		
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}


		/**
		 * @param id the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}
		
		
		/**
		 * @param status the status to set
		 */
		public void setStatus(String status) {
			this.status = status;
		}

		/**
		 * @param description the description to set
		 */
		public void setDesc(String description) {
			this.description = description;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}


		/**
		 * @return the status
		 */
		public String getStatus() {
			return status;
		}


		/**
		 * @return the description
		 */
		public String getDesc() {
			return description;
		}
	}
}
