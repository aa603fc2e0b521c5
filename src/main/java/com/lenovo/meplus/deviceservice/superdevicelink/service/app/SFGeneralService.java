/*
 * Exported service that forwards incoming requests and chat messages to a remote
 * ISFGeneralRequestListener. onRequest and onRecvMessage both strip everything up to the last "@"
 * from the sender and receiver ids, then call onRequestSendTo with the client name and a payload.
 * For requests the payload is the first argument; for chat messages it is the body. The
 * service-name check changes only the log line; request and response return 0, and getName returns
 * null.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.app;

import android.os.RemoteException;
import android.util.Log;

import com.lenovo.meplus.deviceservice.superdevicelink.ISFGeneralRequestListener;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFChatMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFReqMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFRespMsg;

public class SFGeneralService extends SFBaseService {
	private final static String TAG = "superdevicelink1";
	
	public SFGeneralService(String sn,String si,String ss,String st,ISFGeneralRequestListener listener){
		this.SrvInfo.setServiceName(sn);
		this.SrvInfo.setServiceId(si);
		this.SrvInfo.setStatus(ss);
		this.SrvInfo.setServiceType(st);
		this.listener = listener;
		
		// Sets the inherited export flag to true for every instance built here.
		m_pIsExport = true;
		
	}

	public String getName() {
		return null;
	}

	public int onRequest(SFReqMsg msg) {
		String fromDeviceId = msg.m_from;
		// lastIndexOf gives -1 when there is no "@", so +1 yields 0 and the whole id is kept,
		// while "x@dev7" becomes "dev7".
		fromDeviceId = fromDeviceId.substring(fromDeviceId.lastIndexOf("@")+1, fromDeviceId.length());
		String toDeviceId = msg.m_to;
		toDeviceId = toDeviceId.substring(toDeviceId.lastIndexOf("@")+1, toDeviceId.length());
		try {
			// Both branches make the same call; only the log text differs between "cup" and other
			// services.
			if(msg.m_pServiceName.equalsIgnoreCase("cup")){
				Log.d(TAG, "onRequest before~~~~~~~~~~ onRequestSendTo has been dispatched! ");
				listener.onRequestSendTo(fromDeviceId, toDeviceId, msg.m_pClientName, msg.getArg(0));
				Log.d(TAG, "onRequest after~~~~~~~~~~ onRequestSendTo has been dispatched!");
			}else {
				Log.d(TAG, "general onRequest but cup, thirdparty service " + msg.m_pServiceName+" raise now... " );
				listener.onRequestSendTo(fromDeviceId, toDeviceId, msg.m_pClientName, msg.getArg(0));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int request(SFReqMsg msg) {
		return 0;
	}

	public int onRecvMessage(SFChatMsg msg) {
		String fromDeviceId = msg.m_from;
		fromDeviceId = fromDeviceId.substring(fromDeviceId.lastIndexOf("@")+1, fromDeviceId.length());
		String toDeviceId = msg.m_to;
		toDeviceId = toDeviceId.substring(toDeviceId.lastIndexOf("@")+1, toDeviceId.length());
		try
		{
            if(msg.m_pServiceName.equalsIgnoreCase("P2PPROXY")){
				Log.d(TAG, "onRecvMessage before~~~~~~~~~~ onRecvMessage has been dispatched! ");
				listener.onRequestSendTo(fromDeviceId, toDeviceId, msg.m_pClientName, msg.m_body);
				Log.d(TAG, "onRecvMessage after~~~~~~~~~~ onRecvMessage has been dispatched!");
			}else {
				Log.d(TAG, "general onRequest but cup, thirdparty service " + msg.m_pServiceName+" raise now... " );
				listener.onRequestSendTo(fromDeviceId, toDeviceId, msg.m_pClientName, msg.m_body);
			}
		}catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	public int response(SFRespMsg msg) {
		return 0;
	}



}
