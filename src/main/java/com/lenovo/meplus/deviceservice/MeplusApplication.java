/*
 * Wraps one SFDeviceProxy per application id behind the IMeplus interface. Most methods forward
 * straight to the proxy. The message-sending methods first refuse any payload that does not parse
 * as a JSON object. The file-transfer, storage-info and cloud-delete methods build a JSON body
 * with an "action" field and a fixed "context" object. They send it through the proxy's request
 * call under the "cup" message name, using the body's hash code as the message id, then parse the
 * reply string into a task id or a number. Those four request builders share one lock, so on one
 * instance they run one at a time.
 */
package com.lenovo.meplus.deviceservice;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MeplusApplication 
	implements IMeplus
{
    private final static String TAG = "superdevicelink1";
    private Context	ctx;	
	private String  appId;
	private SFDeviceProxy deviceServer;
	private static final String CLS = "MeplusApplication ";
	private MeplusRuntime.IMeplusServiceReadyListener	serviceReadyListener;
	/**
	 * Taken by startSendToDevice, startSendToCloud, getMyboxUserInfo and deleteFileOnCloud before
	 * they build their body, and released in finally, so a JSONException or a reply-parsing
	 * exception still frees it.
	 */
	private Lock locker = new ReentrantLock();
	
	/**
	 * The proxy is built here from the application id, the connection-limitation mask the runtime
	 * held at registration, and the runtime's shared readiness listener; the signature and name
	 * arguments are not stored.
	 */
	public MeplusApplication (Context context, String m_AppId, 
			String m_AppSignature,
			String m_AppName,
			int	   appConnectLimitation,
			MeplusRuntime.IMeplusServiceReadyListener listener)
	{
		appId = m_AppId;
		ctx = context;
		serviceReadyListener = listener;
		deviceServer =  new SFDeviceProxy(context, m_AppId, appConnectLimitation, serviceReadyListener);
	}

	@Override
	public int registerService(String name, 
			String type, 
			String id, 
			boolean isExport,
			IMeplus.IRequestListener requestListener) 
	{
		return deviceServer.registerService(name, type, id, isExport, requestListener);
	}

	@Override
	public int unregisterService(String m_ServiceId) 
	{
		return deviceServer.unregisterService(m_ServiceId);
	}

	@Override
	public String getSelfDeviceId() {
		return deviceServer.getSelfDeviceId();
	}

	@Override
	public MeplusDevice getSelfDeviceInfo() {
		// Two proxy calls: the own device id is fetched first and then resolved to a device record
		// through the same lookup getDeviceInfoById uses.
		return deviceServer.GetDeviceInfoById(deviceServer.getSelfDeviceId());
	}

	@Override
	public List<String> getDeviceIdList() {
		List<String> devs = deviceServer.GetDeviceIdList();
		// A null list is returned unchanged; only a non-null list is logged with its size and
		// contents.
		if (devs != null)
			Log.i(TAG, "devices length = " + devs.size() +"," + devs);
		return devs;
	}

	@Override
	public List<String> getDeviceAliasList() {
		return deviceServer.GetDeviceAliasList();
	}

	@Override
	public String getDeviceIpById(String FullJID)
	{
		return deviceServer.GetDeviceIpById(FullJID);
	}
	
	@Override
	public String getDevicePortById(String FullJID)
	{
		return deviceServer.GetDevicePortById(FullJID);
	}

	@Override
	public List<String> getDeviceIdListByService(String m_ServiceId)
	{
		return deviceServer.GetDeviceIdListByService(m_ServiceId);
	}
	
	@Override
	public List<String> getDeviceAliasListByService(String m_ServiceId)
	{
		return deviceServer.GetDeviceAliasListByService(m_ServiceId);
	}

	/**
	 * True only when msg parses as a JSON object: a JSON array such as "[1,2]" or plain text such
	 * as "hello" throws JSONException and gives false. The parsed object is thrown away; callers
	 * use only the yes/no answer.
	 */
	private boolean isJson(String msg)
	{
		boolean ret = true;
		
		try {
			new JSONObject(msg);
		} catch (JSONException e) {
			Log.e(TAG, CLS+"message is not a json object, not support");
			ret = false;
		}
		return ret;
	}
	
	@Override
	public int request(String src, String dest, String targetApp, String msgId,
			String inMsgName, String msgBody) 
	{
		// A non-object body is refused with -1 before anything reaches the proxy; response, push
		// and sendWakeupMessage apply the same check.
		if (!isJson(msgBody))
			return -1;
		
		return deviceServer.request(src, dest, targetApp, msgId, inMsgName, msgBody);
	}

	@Override
	public int response(String src, String dest, String targetApp,
			String msgId, String inMsgName, String msgBody) 
	{
		if (!isJson(msgBody))
			return -1;
		return deviceServer.response(src, dest, targetApp, msgId, inMsgName, msgBody);
	}

	@Override
	public int push(String src, String dest, String targetApp, String msgId,
			String inMsgName, String msgBody) 
	{
		if (!isJson(msgBody))
			return -1;
		return deviceServer.push(src, dest, targetApp, msgId, inMsgName, msgBody);
	}


	@Override
	public void registerDeviceListener(IMeplus.IDeviceListener listener)
	{
		deviceServer.registerDeviceListener(listener);		
	}
	
	@Override
	public void unregisterDeviceListener(IMeplus.IDeviceListener listener)
	{
		deviceServer.unregisterDeviceListener(listener);		
	}
	
	@Override
	public void registerXmppListener(IMeplus.IXmppListener listener)
	{
		deviceServer.registerXmppListener(listener);
	}
	
	@Override
	public void unregisterXmppListener(IMeplus.IXmppListener listener)
	{
		deviceServer.unregisterXmppListener(listener);
	}


	/**
	 * Destroys the proxy and drops the context reference; the proxy field itself is kept.
	 */
	@Override
	public void unregisterApplication() {
		deviceServer.destroy();
		ctx = null;
	}


	@Override
	public MeplusDevice getDeviceInfoById(String FullJID) {
		return deviceServer.GetDeviceInfoById(FullJID);
	}


	@Override
	public List<MeplusDevice> getDeviceInfoList() {
		return deviceServer.GetDeviceInfoList();
	}


	@Override
	public List<MeplusDevice> getInitialDeviceInfoList() {
		return deviceServer.GetInitialDeviceInfoList();
	}

	@Override
	public int registerTaskStatusNotify(
			IMeplus.IResponseListener responseListener) 
	{
		// The listener is registered under this instance's appId, and 0 is returned whatever the
		// proxy does.
		deviceServer.registerCupClient(appId, responseListener);
		return 0;
	}
	
	@Override
	public void unregisterTaskStatusNotify(
			IMeplus.IResponseListener responseListener) 
	{
		deviceServer.unregisterCupClient(appId, responseListener);

	}

	@Override
	public TaskInfoSendTo startSendToDevice(SendToParam stp) 
	{
		TaskInfoSendTo 		taskInfo = null;
		String				body;
		JSONObject			jo_body;
		JSONObject			context;
		locker.lock();
		
		 try {
			// A missing destination path is replaced by an empty string on the caller's own
			// SendToParam, so "file_path" always has a value.
			if (stp.getDstFilePath() == null)
				stp.setDstFilePath("");
			taskInfo = new TaskInfoSendTo();
			taskInfo.setDeviceId(stp.getDstDeviceId());
			jo_body = new JSONObject();
			context = new JSONObject();
			jo_body.put("action", "download");
			jo_body.put("file_path", stp.getDstFilePath());
			jo_body.put("file_name", stp.getSrcFileName());
			jo_body.put("file_HKey", stp.getUrl());
			jo_body.put("file_hash", stp.getFileHash());
			jo_body.put("file_size", stp.getFileSize());
			jo_body.put("dest_type", stp.getDstType());
			// A non-empty transfer type is sent as "transfer_type"; otherwise the source device id
			// is sent under "dest_deviceid", so only one of the two fields appears.
			if(null != stp.getTransferType() && !stp.getTransferType().isEmpty())
			{
				jo_body.put("transfer_type", stp.getTransferType());
			}
			else
			{
				jo_body.put("dest_deviceid", stp.getSrcDeviceId());
			}
			jo_body.put("src_full_path", stp.getSrcFilePath());
			jo_body.put("src_devid", stp.getSrcDeviceId());
			jo_body.put("des_devid", stp.getDstDeviceId());
			context.put("device_id", "123456789");
			context.put("file_id", "123456789");
			context.put("route", "/fakeroute");
			context.put("user_id", "user1@example.com");
			jo_body.put("context", context);
			jo_body.put("push_target", appId);
			
			// This string is used only for the debug log; the request below sends the output of
			// toString().
			String testbody = jo_body.toString(0);
			Log.d("superdevicelink", "startSendToDevice result --------> " + testbody);
			
			body = jo_body.toString();
			// The message id is the body's hash code in decimal, so sending the same body twice
			// reuses the same id; the flag true and the caller's timeout are passed to the proxy's
			// request call.
			String result = deviceServer.request(deviceServer.getSelfDeviceId(),
					stp.getDstDeviceId(), appId, Integer.toString(body.hashCode()), "cup", body,
					true, stp.getTimeOut());

			// No reply gives task id 0, and a reply of "42" gives 42L; a non-numeric reply throws
			// NumberFormatException, which is not caught here, though finally still releases the
			// lock.
			if (result == null)
			{
				taskInfo.setTaskId(0L);
			}
			else
			{
				taskInfo.setTaskId(Long.parseLong(result));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			locker.unlock();
		}

		 return taskInfo; 		
	}

	@Override
	public TaskInfoSendTo startSendToDeviceByPath(SendToParam stp) 
	{
		String				lanUrl;
		String				ip;
		String				port;
		if(stp.getSrcDeviceId() == null)
		{
			stp.setSrcDeviceId(deviceServer.getSelfDeviceId());
		}
		ip = deviceServer.GetDeviceIpById(stp.getSrcDeviceId());
		port = deviceServer.GetDevicePortById(stp.getSrcDeviceId());
		lanUrl = "http://" + ip + ":" + port + "/api/v1/file/storage" + stp.getSrcFilePath();
		stp.setUrl(lanUrl);
		
		return startSendToDevice(stp);
	}

	@Override
	public TaskInfoSendTo startSendToCloud(SendToParam stp, boolean bflag) 
	{
		TaskInfoSendTo 		taskInfo = null;
		String				body;
		JSONObject			jo_body;
		JSONObject			context;	
		locker.lock();
		 try {
			taskInfo = new TaskInfoSendTo();
			// The task is recorded against the source device, and the upload request below is sent
			// to that same device, not to the destination; bflag goes into the body as "force".
			taskInfo.setDeviceId(stp.getSrcDeviceId());
			jo_body = new JSONObject();
			context = new JSONObject();
			Log.d(TAG, CLS + "upload to cloud");	
			jo_body.put("action", "upload");
			jo_body.put("file_path", stp.getSrcFilePath());
			jo_body.put("file_name", stp.getSrcFileName());
			jo_body.put("force", bflag);
			jo_body.put("dest_path", stp.getDstFilePath());
			jo_body.put("dest_name", stp.getDstFileName());
			jo_body.put("file_hash", stp.getFileHash());
			jo_body.put("file_size", stp.getFileSize());
			jo_body.put("dest_type", stp.getDstType());
			context.put("device_id", "123456789");
			context.put("file_id", "123456789");
			context.put("route", "/fakeroute");
			context.put("user_id", "user1@example.com");
			jo_body.put("context", context);
			jo_body.put("push_target", appId);
			body = jo_body.toString();
			
			String result = deviceServer.request(deviceServer.getSelfDeviceId(),
					stp.getSrcDeviceId(), appId, Integer.toString(body.hashCode()), "cup", body,
					true, stp.getTimeOut());

			// The reply is handled as in startSendToDevice: null gives task id 0, a number becomes
			// the id, and a non-numeric reply throws NumberFormatException after finally releases
			// the lock.
			if (result == null)
			{
				taskInfo.setTaskId(0L);
			}
			else
				taskInfo.setTaskId(Long.parseLong(result));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			locker.unlock();
		}
		 return taskInfo; 		
	}

	@Override
	public int pauseSend(TaskInfoSendTo taskInfo) 
	{
		Log.d(TAG, "Not implement pauseSend YET!");	
		return 0;
	}

	@Override
	public int resumeSend(TaskInfoSendTo taskInfo) 
	{
		Log.d(TAG, "Not implement resumeSend YET!");	
		return 0;
	}

	@Override
	public TaskInfoSendTo[] querySend(String deviceId) 
	{
		Log.d(TAG, "Not implement querySend YET!");			
		return null;
	}

	@Override
	public BoxInfo getMyboxUserInfo(String desDevId) 
	{
		BoxInfo		info = null;
		JSONObject			jo_body;
		JSONObject			context;	
		locker.lock();
		 try {
			// A BoxInfo is returned even when the reply is null or has no colon; its space fields
			// then keep whatever BoxInfo's constructor sets. The request uses a fixed timeout of 4
			// instead of a caller value.
			info = new BoxInfo();
			jo_body = new JSONObject();
			context = new JSONObject();
			Log.d(TAG, CLS + "upload to cloud");	
			jo_body.put("action", "getMyboxUserInfo");
			context.put("device_id", "123");
			context.put("file_id", "10029");
			context.put("route", "/mydata/video");
			context.put("user_id", "user2@example.com");
			jo_body.put("context", context);
			String body = jo_body.toString();

	        // the reply has the form "<total>:<free>"
	        String result = deviceServer.request(deviceServer.getSelfDeviceId(),
	        		desDevId, appId, Integer.toString(body.hashCode()), "cup", body, true, 4);
	        Log.d(TAG, CLS + "upload to cloud: " + result);				
			if(result != null && result.contains(":"))
			{
			    // Only the first two colon-separated parts are read: "500:120" gives total 500 and
			    // free 120. "500:" splits into a single part, so reading index 1 throws
			    // ArrayIndexOutOfBoundsException.
			    info.setTotalSpace(Long.parseLong(result.split(":")[0]));
			    info.setFreeSpace(Long.parseLong(result.split(":")[1]));
			}
		 } catch (JSONException e) {
			 e.printStackTrace();
			 return null;
		 } finally {
		     locker.unlock();
		 }

		return info;
	}

	@Override
	public void cancelSend(TaskInfoSendTo taskInfo) 
	{
		Log.d(TAG, "Not implement cancelSend YET!");	
	}

	@Override
	public int deleteFileOnCloud(String fileName) 
	{
        int iRet = -1;
        locker.lock();
        try 
        {
            JSONObject jo_body = new JSONObject();
            JSONObject context = new JSONObject();
            Log.d(TAG, CLS + "ready to delete cloud file: " + fileName);
            jo_body.put("action", "delete");
            jo_body.put("file_name", fileName);
            context.put("device_id", "123");
            context.put("file_id", "10029");
            context.put("route", "/mydata/video");
            context.put("user_id", "user2@example.com");
            jo_body.put("context", context);
            String body = jo_body.toString();
            // Source and destination are both this device's own id.
            String result = deviceServer.request(deviceServer
                    .getSelfDeviceId(), deviceServer.getSelfDeviceId(), appId,
                    Integer.toString(body.hashCode()), "cup", body, true, 4);
            Log.d(TAG, CLS + "deleted cloud file: " + result);
            // A null reply leaves -1. A non-numeric reply throws NumberFormatException out of
            // this method; the lock is still released by finally.
            if (result != null)
                iRet = Integer.parseInt(result);
        } catch (JSONException e) {
            // The catch only prints the trace, so a JSONException also leaves -1 as the result.
            e.printStackTrace();
        } finally {
            locker.unlock();
        }
        
		return iRet;
	}	
	
	@Override
	public int registerMessageListener(IMeplus.IMessageListener listener) 
	{
		deviceServer.registerMessageListener(listener);
		return 0;
	}

	@Override
	public void unregisterMessageListener(IMeplus.IMessageListener listener) 
	{
		deviceServer.unregisterMessageListener(listener);
	}

	@Override
	public void broadcastMessageToDevice(String data,int channel) 
	{
		// Broadcasts have no return value, so a non-object payload is dropped without any report
		// to the caller.
		if (!isJson(data))
			return;
		deviceServer.broadcastMessageToDevice(appId, data, channel);
	}

	@Override
	public void broadcastMessageToApp(String receiverApp, String data,int channel) 
	{
		if (!isJson(data))
			return;
		deviceServer.broadcastMessageToApp(appId,receiverApp,data,channel);
	}

	@Override
	public boolean sendMessageToApp(String desDevId, String receiverApp,
			String data,int channel) 
	{
		if (!isJson(data))
			return false;
		// True only when the proxy's sendMessage returns 0; a non-object payload gives false and
		// nothing is sent.
		return deviceServer.sendMessage(desDevId, appId, receiverApp, data,channel) == 0;
	}

	@Override
	public boolean sendMessageToDevice(String desDevId, String data, int channel) 
	{
		if (!isJson(data))
			return false;
		return deviceServer.sendMessage(desDevId, appId, data, channel) == 0;
	}

	@Override
	public boolean sendMessageToApp(String desDevId, String receiverApp,
			String data) 
	{
		if (!isJson(data))
			return false;
		// The overloads without a channel argument send on channel 0.
		return deviceServer.sendMessage(desDevId, appId, receiverApp, data, 0) == 0;
	}

	@Override
	public boolean sendMessageToDevice(String desDevId, String data) 
	{
		if (!isJson(data))
			return false;
		return deviceServer.sendMessage(desDevId, appId, data, 0) == 0;
	}

	@Override
	public void broadcastMessageToDevice(String data) 
	{
		if (!isJson(data))
			return;
		deviceServer.broadcastMessageToDevice(appId, data, 0);
	}

	@Override
	public void broadcastMessageToApp(String receiverApp, String data) 
	{
		if (!isJson(data))
			return;
		deviceServer.broadcastMessageToApp(appId, receiverApp, data, 0);
	}

	@Override
	public void changeAppsLimitation(int connectType,
			boolean connectStatus) 
	{
		deviceServer.changeAppsLimitation(connectType,connectStatus);
	}

	@Override
	public int sendWakeupMessage(String destApp, String destService,
			String destDeviceId, String from, String data) {
		if (!isJson(data))
			return -1;
		return deviceServer.sendWakeupMessage(destApp, destService, destDeviceId, from, data);
	}

	@Override
	public boolean isOnline(String deviceId) {
		
		return deviceServer.isOnline(deviceId);
	}

	@Override
	public List<MeplusDevice.MeplusService> getServiceList(String deviceId) 
	{
		return deviceServer.getServiceList(deviceId);
	}

	@Override
	public List<MeplusDevice.MeplusService> getSelfServiceList() 
	{
		return deviceServer.getSelfServiceList();
	}

	@Override
	public void disable3GNetDiscover() 
	{
		deviceServer.disable3GNetDiscover();
	}

	@Override
	public void enable3GNetDiscover() 
	{
		deviceServer.enable3GNetDiscover();
	}

	@Override
	public void register3GControlListener(IMeplus.I3GListener listener) 
	{
		deviceServer.register3GControlListener(listener);
	}

	@Override
	public void unregister3GControlListener(IMeplus.I3GListener listener)
	{
		deviceServer.unregister3GControlListener(listener);
	}

	@Override
	public int get3GNetDiscoverStatus() 
	{
		return deviceServer.get3GNetDiscoverStatus();
	}

	@Override
	public String getAccessToken(String refreshToken, String userId) 
	{
		return deviceServer.getAccessToken(refreshToken,userId);
	}

	@Override
	public String getAccount()
	{
		return deviceServer.getAccount();
	}

	@Override
	public String getVerifyCode() 
	{
		return deviceServer.getVerifyCode();
	}

	@Override
	public String authorizePcAccess(String permitDeviceId, int remember) 
	{
		return deviceServer.authorizePcAccess(permitDeviceId,remember);
	}
	
	@Override
	public String refusePcAccess(String uuid)
	{
	    return deviceServer.refusePcAccess(uuid);
	}

	@Override
	public String queryAuthorizedPc() 
	{
		return deviceServer.queryAuthorizedPc();
	}

	@Override
	public String cancelAuthorizedPc(String uuid) 
	{
		return deviceServer.cancelAuthorizedPc(uuid);
	}

	@Override
	public void login(String lenovoId, String token) 
	{
		deviceServer.login(lenovoId,token);
	}

}
