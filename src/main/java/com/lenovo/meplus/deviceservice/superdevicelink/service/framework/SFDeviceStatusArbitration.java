/*
 * Tracks, per device id, the status string reported by each connection protocol, and answers
 * whether all of a device's protocols share one status. Callers report changes through
 * changeProtocolStatus, which creates the device entry and protocol record on first use before
 * setting the status; arbitrateANDLogic and getProtocolStatus only read that state. All access to
 * the device map is serialized by locking the map itself, and protocol types are matched ignoring
 * case.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;

import java.util.HashMap;
import java.util.Vector;

public class SFDeviceStatusArbitration {

	private static final String TAG = "ARBIT1";
	private static final String CLS = " arbitration--> ";

	/**
	 * One protocol's type and last reported status for a single device; new records start as
	 * "offline".
	 */
	private class protocolAttr {
		private String pType = null;
		private String pStatus = null;

		private protocolAttr() {

		}

		private void setType(String _t) {
			pType = _t;
		}

		private String getType() {
			return pType;
		}

		private void setStatus(String _s) {
			pStatus = _s;
		}

		private String getStatus() {
			return pStatus;
		}
	}

	private class protocolMgr {
		/**
		 * Holds each protocol type at most once per device, because addNewProtocol rejects a type
		 * that matches an existing one ignoring case.
		 */
		private Vector<protocolAttr> Protocols = new Vector<protocolAttr>();

		private boolean addNewProtocol(String _type) {
			for (int i = 0; i < Protocols.size(); i++) {
				if (Protocols.get(i).getType().equalsIgnoreCase(_type)) {
					mLog.printAndSave(TAG, CLS + "exist same protocol");
					return false;
				}
			}
			protocolAttr pAttr = new protocolAttr();
			pAttr.setType(_type);
			pAttr.setStatus("offline");
			Protocols.addElement(pAttr);
			mLog.printAndSave(TAG, CLS + "add a new protocol : " + pAttr.getType());
			return true;
		}

		private boolean removeProtocol(String _type) {
			if (Protocols == null || Protocols.isEmpty()) {
				return false;
			}
			for (int i = 0; i < Protocols.size(); i++) {
				if (Protocols.get(i).getType().equalsIgnoreCase(_type)) {
					protocolAttr pAttr = Protocols.get(i);
					return Protocols.removeElement(pAttr);
				}
			}
			return false;
		}

		/**
		 * Counts protocols whose status matches ignoring case and is true only when that count
		 * equals the list size. For example, with "online" and "offline" protocols, asking for
		 * "online" gives 1 of 2, so false.
		 */
		private boolean ANDLogic(String _status) {
			int protNum = 0;
			for (int i = 0; i < Protocols.size(); i++) {
				if (Protocols.get(i).getStatus().equalsIgnoreCase(_status)) {
					protNum++;
				}
			}
			mLog.printAndSave(TAG, CLS + "AND-OK protocol count : " + protNum);
			if (protNum == Protocols.size()) {
				return true;
			} else {
				return false;
			}
		}

		private boolean isExist(String _type) {
			for (int i = 0; i < Protocols.size(); i++) {
				if (Protocols.get(i).getType().equalsIgnoreCase(_type))
					return true;
			}
			return false;

		}

		private void setStatusByProtocol(String _type, String _status) {
			for (int i = 0; i < Protocols.size(); i++) {
				if (Protocols.get(i).getType().equalsIgnoreCase(_type)) {
					Protocols.get(i).setStatus(_status);
					return;
				}
			}
			// Reached only for an unregistered type, in which case nothing is stored.
			mLog.printAndSave(TAG, CLS + "No such Protocol!");
		}

		private String getStatusByProtocol(String _type) {
			for (int i = 0; i < Protocols.size(); i++) {
				if (Protocols.get(i).getType().equalsIgnoreCase(_type)) {
					return Protocols.get(i).getStatus();
				}
			}
			mLog.printAndSave(TAG, CLS + "No such Protocol!");
			// Public callers check isIdExist first, so this null does not reach them.
			return null;
		}
	}

	private HashMap<String, protocolMgr> devProtMap = new HashMap<String, protocolMgr>();
	private LogUtils mLog = LogUtils.getLogUtils();

	/**
	 * AND logic over all protocols of a device. The return value will be true
	 * when every protocol of the device has the given status.
	 * 
	 * @return true or false
	 */
	public boolean arbitrateANDLogic(String _id, String _status) {
		mLog.printAndSave(TAG, CLS + "AND logic of " + _id);
		// An unknown device yields false rather than running the count on no protocols.
		boolean rst = false;
		synchronized (devProtMap) {
			if (devProtMap.containsKey(_id)) {
				rst = devProtMap.get(_id).ANDLogic(_status);
			}
			return rst;
		}
	}

	/**
	 * Change protocol status, and this module is responsible for managing the
	 * device status.
	 */
	public void changeProtocolStatus(String _id, String _type, String _status) {
		synchronized (devProtMap) {
			if (!devProtMap.containsKey(_id)) {
				mLog.printAndSave(TAG, CLS + "add pMgr ==== " + _id);
				protocolMgr pMgr = new protocolMgr();
				// The new protocol is recorded as "offline" first, and the setStatusByProtocol
				// call below then overwrites it, so a device's first report takes effect at once.
				pMgr.addNewProtocol(_type);
				devProtMap.put(_id, pMgr);
			} else {
				if (!isIdExist(_id, _type)) {
					mLog.printAndSave(TAG, CLS + "modify pMgr for new type ==== " + _type + " " + _status + " for " + _id);
					devProtMap.get(_id).addNewProtocol(_type);
				}
			}
			mLog.printAndSave(TAG, CLS + "set status: " + _type + " " + _status);
			devProtMap.get(_id).setStatusByProtocol(_type, _status);
		}
	}

	public String getProtocolStatus(String _id, String _type) {
		// Returned when the device or protocol is unknown, matching the status new records start
		// with.
		String _status = "offline";
		synchronized (devProtMap) {
			if (isIdExist(_id, _type)) {
				_status = devProtMap.get(_id).getStatusByProtocol(_type);
			}
		}
		return _status;
	}

	/**
	 * Takes no lock itself, so callers must already hold the devProtMap lock.
	 */
	private boolean isIdExist(String _id, String _type) {
		return devProtMap.containsKey(_id) && devProtMap.get(_id).isExist(_type);
	}

}
