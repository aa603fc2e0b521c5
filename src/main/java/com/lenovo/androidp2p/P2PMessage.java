/*
 * Holds one peer-to-peer control message with action init, accept or terminate, used both for
 * requests parsed from incoming text and for replies. Init carries the relay address and token,
 * accept carries the two task ids and the target port, and terminate carries an error number and
 * reason. toString prints only the fields for the current action.
 */
package com.lenovo.androidp2p;

public class P2PMessage {

    /**
     * Incoming actions are compared to these with equals, and they are also written as the action
     * value of outgoing JSON.
     */
    public static final String ACTION_INIT = "init";
    public static final String ACTION_ACCEPT = "accept";
    public static final String ACTION_TERMINATE = "terminate";

    // request-response XMPP
    // -- Common part
    private String action;
    private String toDevID;
    /**
     * remoteTaskSid is the peer's task id, printed as fromsid; localTaskSid is this side's id,
     * printed as tosid and assigned by P2PTaskManager on init.
     */
    private String remoteTaskSid;
    private String localTaskSid;

    // for Init
    private String relayIP;
    private String relayPort;
    private String relayToken;

    // for terminate
    private String errnum;
    private String reason;

    /**
     * Used on accept to find the local server through P2PInit.getServer, and sent back in the
     * accept reply.
     */
    private int targetPort;

    /**
     * Only the action is set; every other field starts null and targetPort starts at 0.
     */
    public P2PMessage(String act_action) {
        this.action = act_action;
    }

    public P2PMessage(String act_action, String relay_ip, String relay_port,
            String relay_token, String remote_sid) {
        this.action = act_action;
        this.relayIP = relay_ip;
        this.relayPort = relay_port;
        this.relayToken = relay_token;
        this.remoteTaskSid = remote_sid;
    }

    /**
     * Stores the sender's device id as the destination, so a reply built from this message goes
     * back to the sender.
     */
    public void initHeadField(String fromDevID)
    {
        this.toDevID = fromDevID;
    }
    public void setError(String num, String text)
    {
        this.errnum = num;
        this.reason = text;
    }

    /**
     * Example: setError(404, text) stores errnum as "404".
     */
    public void setError(int num, String text)
    {
        this.errnum = "" + num;
        this.reason = text;
    }
    public String getToDevID()
    {
        return toDevID;
    }

    public void setToDevID(String toDevID)
    {
        this.toDevID = toDevID;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getRelayIP() {
        return relayIP;
    }

    public void setRelayIP(String relayIP) {
        this.relayIP = relayIP;
    }

    public String getRelayPort() {
        return relayPort;
    }

    public void setRelayPort(String relayPort) {
        this.relayPort = relayPort;
    }

    public String getRelayToken() {
        return relayToken;
    }

    public void setRelayToken(String relayToken) {
        this.relayToken = relayToken;
    }

    public String getRemoteTaskSid() {
        return remoteTaskSid;
    }

    public void setRemoteTaskSid(String remote_sid) {
        this.remoteTaskSid = remote_sid;
    }

    public String getLocalTaskSid() {
        return localTaskSid;
    }

    public void setLocalTaskSid(String taskSid) {
        this.localTaskSid = taskSid;
    }
    
    public String getErrnum() {
    	return this.errnum;
    }
    
    public String getReason() {
    	return this.reason;
    }
    
    public int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    /**
     * Unknown or null actions print only action and fromsid.
     */
    @Override
    public String toString() {
        StringBuilder sbuilder = new StringBuilder();

        sbuilder.append("\naction : " + action + "\n");
        sbuilder.append("fromsid : " + this.remoteTaskSid + "\n");

        if (ACTION_INIT.equals(action)) {
            sbuilder.append("relayIP : " + relayIP + "\n");
            sbuilder.append("relayPort : " + relayPort + "\n");
            sbuilder.append("relayToken : " + relayToken + "\n");
        } else if (ACTION_ACCEPT.equals(action)) {
            sbuilder.append("tosid : " + this.localTaskSid + "\n\n");
        } else if (ACTION_TERMINATE.equals(action)) // terminate
        {
            sbuilder.append("tosid : " + this.localTaskSid + "\n\n");
            sbuilder.append("errnum : " + this.errnum + "\n\n");
            sbuilder.append("reason : " + this.reason + "\n\n");
        }

        return sbuilder.toString();
    }
}
