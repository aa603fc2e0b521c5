/*
 * Answers requests on the "LSF-link" service with a JSON reply built from the request's action.
 * onRequest reads the first argument as JSON and takes its "action". getLSFParameters wraps that
 * action with fixed fields, and the reply is built by the core service and sent through its link
 * API back to the requesting device.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.app;

import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.SuperDeviceLinkService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseService;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFChatMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFReqMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFRespMsg;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SFLSFService extends SFBaseService {

    /**
     * Core service that builds outgoing response messages and supplies the link API used to send
     * them; set once in the constructor.
     */
    private SuperDeviceLinkService coreService;

    private static final String CLS = "SFLSFService";
    private static final String TAG = "superdevicelink1";
    private LogUtils mLog = LogUtils.getLogUtils();

    public SFLSFService(SuperDeviceLinkService listener) {
        SrvInfo.setServiceName("LSF-link");
        SrvInfo.setServiceId("LSF-link");
        SrvInfo.setStatus(null);
        SrvInfo.setServiceType("internal");
        this.coreService = listener;
        m_pIsExport = true;
    }

    @Override
    public String getName() {
        return null;
    }

    /**
     * Echoes the given action and uses constant values for every other key; returns null if a JSON
     * step throws, and that null then becomes the reply body.
     */
    private String getLSFParameters(String action) {
        String body = null;
        JSONObject jo_body = new JSONObject();
        try {
            jo_body.put("action", action);
            jo_body.put("tgt", "12345");
            jo_body.put("tgt_name", "tgt_name");
            jo_body.put("user_id", "12345");
            jo_body.put("user_name", "user_name");
            jo_body.put("ttl", "1000");
            jo_body.put("realm", "test");
            jo_body.put("error_code", "0");
            body = jo_body.toString(0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public int request(SFReqMsg req) {
        return 0;
    }

    @Override
    public int onRequest(SFReqMsg req) {
        // Keeps the text after the last "@", e.g. "svc@devA" gives "devA"; without any "@"
        // lastIndexOf is -1, so the whole string is kept.
        String fromDevId = req.m_from.substring(req.m_from.lastIndexOf("@") + 1, req.m_from.length());
        String toDevId = req.m_to.substring(req.m_to.lastIndexOf("@") + 1, req.m_to.length());

        try {
            mLog.printAndSave("superdevicelink", "LSF-link deal with one key register / login");
            // If argument 0 is not valid JSON, the exception is caught below, no reply is sent,
            // and 0 is still returned.
            JSONTokener jsonParser = new JSONTokener(req.getArg(0));
            JSONObject jo_arg = new JSONObject(jsonParser);
            // optString yields an empty string when "action" is missing, so the reply then carries
            // an empty action.
            String action = jo_arg.optString("action");
            String body = getLSFParameters(action);

            SFRespMsg respMsg = new SFRespMsg();
            // Source and target are swapped relative to the request, so the reply travels from the
            // addressed device back to the requester.
            coreService.buildMessage(respMsg, toDevId, fromDevId, SrvInfo.getServiceId(),
                    SrvInfo.getServiceType(), SrvInfo.getServiceName(), body);
            mLog.printAndSave(TAG, "SFLSFServiceResponse oneKeyReg from:  " + respMsg.m_from + " to:  " + respMsg.m_to + " Channel: " + req.msgType);
            coreService.getLinkAPI().response(respMsg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int response(SFRespMsg resp) {
        return 0;
    }

    @Override
    public int onRecvMessage(SFChatMsg msg) {
        return 0;
    }
}
