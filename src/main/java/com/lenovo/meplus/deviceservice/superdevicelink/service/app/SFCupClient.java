/*
 * Client-side handler that turns JSON replies and pushes into callbacks. onResponse parses the
 * first argument of a response, switches on its action and reports task start, box space or delete
 * results to the SuperDeviceLinkService. onPush handles pushes addressed to this client's name: it
 * records the sender device id and the task id in one shared TaskInfoSendTo and forwards progress
 * to the upper listener. request does nothing, and onRecvMessage rejects chat messages with -1.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.app;

import android.content.Context;
import android.os.RemoteException;

import com.lenovo.meplus.deviceservice.TaskInfoSendTo;
import com.lenovo.meplus.deviceservice.superdevicelink.ISFGeneralResponseListener;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.SuperDeviceLinkService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseClient;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFChatMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFPushMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFReqMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFRespMsg;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SFCupClient extends SFBaseClient {
	private final static String TAG = "superdevicelink1";
	private static final String CLS = "SFCupClient ";
	/**
	 * The logger is fetched when the object is built, so the client uses whichever shared logger
	 * exists at that moment.
	 */
	private LogUtils mLog = LogUtils.getLogUtils();
	public ISFGeneralResponseListener Upperlistener;
	public String clientName;
	private SuperDeviceLinkService coreListener;
	/**
	 * This single TaskInfoSendTo is reused for every push; each push overwrites the device id and
	 * task id it holds before handing it on.
	 */
	private TaskInfoSendTo TaskInfo= new TaskInfoSendTo();
	

	
	public SFCupClient(Context context, String clientName,ISFGeneralResponseListener listener, SuperDeviceLinkService coreListener){
		this.clientName = clientName;
		this.Upperlistener=listener;
		this.coreListener=coreListener;
		mLog.printAndSave(TAG, "Create a new cup client for APP: "+clientName);
	}

	/**
	 * No request is sent from here; the method returns 0 without using msg.
	 */
	public int request(SFReqMsg msg) {

		return 0;
	}
	
	public int onResponse(SFRespMsg msg){
		mLog.printAndSave(TAG, "Cup response status here: init "+msg.m_from);
		// Only the first argument is parsed, and it is expected to hold a JSON object.
		JSONTokener jsonParser = new JSONTokener(msg.m_args.get(0));
		try {
			JSONObject meplus_response = (JSONObject)jsonParser.nextValue();
			String action = meplus_response.optString("action");
			// Init, download and upload replies share one path: success reports the task id, and
			// anything else reports "-code:description"; for example, error_code 12 with error
			// "busy" gives "-12:busy".
			if(action.equalsIgnoreCase("init_task") || action.equalsIgnoreCase("download") || action.equalsIgnoreCase("upload")){
				String taskId = meplus_response.optString("task_id");
				
				String retVal = meplus_response.optString("return_val");
				if(retVal.equals("success")){
					coreListener.onInitSendComplete(taskId);
				}
				else{
	                String errCode = meplus_response.optString("error_code");
	                String errDesc = meplus_response.optString("error");
	                mLog.printAndSave(TAG, "getMyboxUserInfo error: -"+errCode+":"+errDesc);
	                coreListener.onInitSendComplete("-"+errCode+":"+errDesc);
				}
			}else if(action.equalsIgnoreCase("cancel")){
				String status = meplus_response.optString("status");
				mLog.printAndSave(TAG, "cancel status is : "+status);
			}else if(action.equalsIgnoreCase("getMyboxUserInfo")){
			    mLog.printAndSave(TAG, "Enter deal with getMyboxUserInfo");
			    String retVal = meplus_response.optString("return_val");
			    if(retVal.equals("success")){
    			    String spaceValid = meplus_response.optString("space_valid");
    			    String spaceTotal = meplus_response.optString("space_total");
    			    // Space info goes up as "total:valid"; for example, space_total 100 with
    			    // space_valid 40 gives "100:40". On failure the same slot carries
    			    // "code:description" without a leading dash.
    			    String valueCtx = spaceTotal+":"+spaceValid;
    			    coreListener.onGetBoxInfo(valueCtx);
			    }
			    else{
			        String errCode = meplus_response.optString("error_code");
                    String errDesc = meplus_response.optString("error");
                    String valueCtx = errCode+":"+errDesc;
                    mLog.printAndSave(TAG, "getMyboxUserInfo error: "+valueCtx);
                    coreListener.onGetBoxInfo(valueCtx);
			    }
			}else if(action.equalsIgnoreCase("delete")){
			    mLog.printAndSave(TAG, "Enter deal with delete cloud file");
                String retVal = meplus_response.optString("return_val");
                // onDeleted always receives "0"; a failed return_val is only logged.
                String valueCtx = "0";
                if(retVal.equals("failed")){
                    String errCode = meplus_response.optString("error_code");
                    mLog.printAndSave(TAG, "delete box file error: "+errCode);
                }
                coreListener.onDeleted(valueCtx+"");
			}else if(action.equalsIgnoreCase("pause")){
			    mLog.printAndSave(TAG, "recieve pause response, Not implement in high level");
			}else if(action.equalsIgnoreCase("resume")){
			    mLog.printAndSave(TAG, "recieve resume response, Not implement in high level");
			}else if(action.equalsIgnoreCase("query")){
			    mLog.printAndSave(TAG, "recieve query response, Not implement in high level");
			}
			
		} catch (JSONException e) {
			mLog.printAndSave(TAG, "json error in status response pro");
			coreListener.onInitSendComplete("0");
			e.printStackTrace();
		}
		
		return 0;
	}
	
	public int onPush(SFPushMsg msg) {
		String pushName = msg.m_pClientName;
		if(!(clientName.equalsIgnoreCase(pushName))){
			mLog.printAndSave(TAG, "Should never reached here~~~Cup pushed to wrong client : "+clientName);
		}else{
			mLog.printAndSave(TAG, "Cup pushed here: "+msg.m_from);
            String deviceId = msg.m_from;
            // Only the text after the last "@" is kept, so "a@b@dev1" becomes "dev1".
            if(deviceId.contains("@")){
                deviceId = deviceId.substring(deviceId.lastIndexOf("@")+1, deviceId.length());
            }
            TaskInfo.setDeviceId(deviceId);
			JSONTokener jsonParser = new JSONTokener(msg.m_args.get(0));
			try {
				JSONObject meplus_response = (JSONObject)jsonParser.nextValue();
				String action = meplus_response.optString("action");
				if(action.equalsIgnoreCase("delete")){
	                String status = meplus_response.optString("return_val");
	                String taskId = meplus_response.optString("task_id");
	                // Long.parseLong throws NumberFormatException for an empty or non-numeric
	                // task_id; the outer catch logs it, and no callback is made.
	                TaskInfo.setTaskId(Long.parseLong(taskId));
	                coreListener.onOperateFinished(TaskInfo, status);
				}else if(action.equalsIgnoreCase("download") || action.equalsIgnoreCase("upload")){
    				String cur = meplus_response.optString("file_finished");
    				String total = meplus_response.optString("file_total");
    				String status = meplus_response.optString("status");
    				String taskId = meplus_response.optString("task_id");
    				String filePath = meplus_response.optString("file_path");
    				// On failure the status is passed in place of the file uri
    				String fileUri = status;
    				// On success the total is set to the finished count, so the listener sees cur
    				// equal to total (for example 5 of 5), and the uri becomes the file path with
    				// a trailing slash.
    				if(status.equals("success")){
    					total = cur;
    					fileUri = filePath+"/";
    				}
    				//send to upper layer ;
    				try
    				{
        				TaskInfo.setTaskId(Long.parseLong(taskId));
        				mLog.printAndSave(TAG, "SFCupClient TaskInfo : "+TaskInfo.getDeviceId()+"   "+TaskInfo.getTaskId());
        				// A RemoteException from the remote listener is caught right here, so a
        				// dead listener does not abort handling of the push.
        				Upperlistener.onProgress(msg.m_pClientName, TaskInfo,cur,total,status,fileUri);
    				}catch (RemoteException e)
    				{
    					e.printStackTrace();
    				}
				}
				
			} catch (JSONException e) {
				mLog.printAndSave(TAG, "json error in getting progress");
			} catch (NumberFormatException e) {
				mLog.printAndSave(TAG, "invalid task id in push");
			}
		}			
		return 0;
	}

    /**
     * Returning -1 signals that the chat message was not handled.
     */
    public int onRecvMessage(SFChatMsg msg) {
        mLog.printAndSave(TAG, "Cup Client can't deal with such message right now, ignore");
        return -1;
    }
}
