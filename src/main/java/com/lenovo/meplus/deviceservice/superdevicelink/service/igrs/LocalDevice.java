/*
 * Singleton that describes this device: its EnhanceDevice built by SFUtils, its active network
 * address and the services registered on it. init must run before any other method except
 * getInstance, because the context and device are null until then. Each registered service goes
 * both into a list guarded by a static lock and into the current device info. refresh rebuilds the
 * device info and moves the listed services onto the new one.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.igrs;

import android.content.Context;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.SFServiceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class LocalDevice {
	
	private Context ctx;

	private static LocalDevice instance;
	
	/**
	 * Static, and guards only the services list; the calls that register services on the device
	 * info run after it is released.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	private ArrayList<SFServiceInfo> services;
	
	private String ipAddress;
	
	private EnhanceDevice device;
	
	private LocalDevice() {
		services = new ArrayList<SFServiceInfo>();
	}
	
	public void init(Context ctx) {
		this.ctx = ctx;
		this.ipAddress = SFUtils.getActiveNetWorkAddress(ctx);
		
		device = SFUtils.getDeviceInfo(ctx);
	}
	
	public static synchronized LocalDevice getInstance() {
		if (instance == null) {
			instance = new LocalDevice();
		}
		
		return instance;
	}
	
	public String getIpAddress() {
		return this.ipAddress;
	}
	
	public void registerService(SFServiceInfo service) {
		lock.lock();
		
		try {
			services.add(service);
		}
		finally {
			lock.unlock();
		}
		
		this.device.getDeviceInfo().registerService(service);
	}
	
	public void unregisterService(SFServiceInfo service) {
		lock.lock();
		
		try {
			services.remove(service);
		}
		finally {
			lock.unlock();
		}
		
		this.device.getDeviceInfo().unregisterService(service);
	}
	
	/**
	 * When the new address is null, the services stay in the list but are neither added to the new
	 * info nor removed from the old one.
	 */
	public void refresh() { 
	    SFDeviceInfo  iRestoreDevice = this.device.getDeviceInfo();
		this.device = SFUtils.getDeviceInfo(ctx);
		SFDeviceInfo idevice = this.device.getDeviceInfo();
		
		this.ipAddress = SFUtils.getActiveNetWorkAddress(ctx);
		if (this.ipAddress != null) {
			lock.lock();
			
			try {
				// move registered services from the old device info to the new one
				for (SFServiceInfo service : services) {
					idevice.registerService(service);	
					
					iRestoreDevice.unregisterService(service);
				}
			}
			finally {
				lock.unlock();
			}
		}

	}
	
	public SFDeviceInfo getDevice() {
		return this.device.getDeviceInfo();
	}
	
	public EnhanceDevice getEnhanceDevice() {
		return this.device;
	}

	public String getDeviceId() {
		return this.device.getDeviceInfo().m_pDeviceId;
	}
	
	public String getLenovoId() {
		return this.device.getDeviceInfo().m_pLenovoId;
	}	

	/**
	 * Writes into the current device info, so the next refresh replaces it with the value SFUtils
	 * supplies.
	 */
	public void setLenovoId(String id) {
		this.device.getDeviceInfo().m_pLenovoId = id;
	}
}
