/*
 * Drives SFXmppBus over a fake Smack Connection. The fake reports itself connected and
 * authenticated, collects every sent packet in `sent`, and hands test packets to whatever
 * listeners the bus registered. The callback installed in connect() turns each event into a string
 * in `calls`, and the tests assert on that log by position. Presence from another resource of the
 * account becomes a discovery call, and the device's own presence is ignored. Requests leave as
 * JSON chat frames addressed to the peer's full JID, and incoming frames reach onRequest or
 * onRecvMessage according to their message_type.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFChatMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFMessageCallback;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFPushMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFReqMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFRespMsg;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SFXmppBusTest {
    /**
     * The account is "u\40x.com" with its '@' written as \40, the domain is example.net and the
     * resource nas1 is the peer device's id.
     */
    private static final String PEER = "u\\40x.com@example.net/nas1";
    private final List<String> calls = new ArrayList<String>();
    private final List<Packet> sent = new ArrayList<Packet>();
    private SFXmppBus bus;
    private Server server;

    /** An authenticated connection whose received packets the test hands in. */
    private class Server extends Connection {
        Server() {
            super(new ConnectionConfiguration("127.0.0.1", 5222, "example.net"));
        }

        /**
         * Calls every listener the bus added through addPacketListener, with no socket involved;
         * each wrapper applies its own filter before passing the packet on.
         */
        void receive(Packet packet) {
            for (ListenerWrapper l : getPacketListeners().values()) {
                l.notifyListener(packet);
            }
        }

        public String getUser() { return null; }
        public String getConnectionID() { return "c1"; }
        public boolean isConnected() { return true; }
        public boolean isAuthenticated() { return true; }
        public boolean isAnonymous() { return false; }
        public boolean isSecureConnection() { return false; }
        public boolean isUsingCompression() { return false; }
        public void connect() { }
        public void login(String user, String pwd, String resource) { }
        public void loginAnonymously() { }
        /**
         * Sent packets are only recorded, so tests read what the bus would have written.
         */
        public void sendPacket(Packet packet) { sent.add(packet); }
        public Roster getRoster() { return null; }
        public void disconnect(Presence presence) { }
    }

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        // "tab1", the last argument, is the id this device uses: it comes back as from_device in
        // outgoing frames and as the resource of the own presence that is ignored.
        XmppConfiguration.getInstance().init("127.0.0.1", "example.net", 5222, 7070, "u\\40x.com", "st,tab1", "tab1");
        bus = new SFXmppBus(context, new Smackable(context));
        bus.setCallback(new SFMessageCallback() {
            public int onResponse(SFRespMsg msg) { calls.add("response " + msg.m_pServiceName + " " + msg.getArg(0)); return 0; }
            public int onPush(SFPushMsg msg) { calls.add("push " + msg.m_pClientName + " " + msg.getArg(0)); return 0; }
            public int response(SFRespMsg outArg) { return 0; }
            public int onRequest(SFReqMsg msg) {
                calls.add("request " + msg.m_from + " " + msg.m_pServiceName + " " + msg.getArg(0) + " " + msg.msgType);
                return 0;
            }
            public void onRecvMessage(SFChatMsg msg) { calls.add("chat " + msg.m_from + " " + msg.m_body); }
            public void setDeviceId(String id) { }
            public boolean check(String deviceId, String serviceName) { return false; }
            public int discovery(String user, String jid, String type, String status) {
                calls.add("discovery " + user + " " + jid + " " + type + " " + status);
                return 0;
            }
        });
        server = new Server();
        // Packets given to server.receive reach the bus only through listeners it has registered
        // on this connection.
        bus.setConnection(server);
    }

    @Test
    public void presenceOfOtherDevicesBecomesDiscovery() {
        Presence available = new Presence(Presence.Type.available);
        available.setFrom(PEER);
        server.receive(available);
        Presence own = new Presence(Presence.Type.available);
        own.setFrom("u\\40x.com@example.net/tab1");
        // The presence from the resource tab1 is the device's own, so it produces no call; that is
        // why the log holds exactly two entries.
        server.receive(own);
        Presence gone = new Presence(Presence.Type.unavailable);
        gone.setFrom(PEER);
        server.receive(gone);

        // The user argument is the JID's local part, jid is the full sender and status follows the
        // presence type.
        assertEquals("discovery u\\40x.com " + PEER + " 1 online", calls.get(0));
        assertEquals("discovery u\\40x.com " + PEER + " 1 offline", calls.get(1));
        assertEquals(2, calls.size());
    }

    @Test
    public void framesGoToTheDeviceJidAndComeBackAsRequestsAndChats() throws Exception {
        SFReqMsg req = new SFReqMsg();
        req.m_to = "u\\40x.com@nas1";
        req.m_appId = "app1";
        req.m_pServiceName = "cup";
        req.addArg("{\"action\":\"download\"}");
        assertEquals(0, bus.request(req));
        Message out = (Message) sent.get(0);
        assertEquals(PEER, out.getTo());
        JSONObject frame = new JSONObject(out.getBody());
        assertEquals("request", frame.getString("message_type"));
        assertEquals("tab1", frame.getString("from_device"));
        assertEquals("download", frame.getJSONObject("body").getString("action"));

        // The same Message object is reused; only its body changes between the two receives.
        Message in = new Message("u\\40x.com@example.net/tab1", Message.Type.chat);
        in.setFrom(PEER);
        in.setBody("{\"message_type\":\"request\",\"from_device\":\"nas1\",\"to_device\":\"tab1\",\"client_name\":\"app1\","
                + "\"service_name\":\"P2PPROXY\",\"body\":{\"action\":\"init\"}}");
        server.receive(in);
        String chat = "{\"message_type\":\"message\",\"from_device\":\"nas1\",\"client_name\":\"launch_service\","
                + "\"service_name\":\"launch_service\",\"body\":{\"action\":\"get_device_info\"}}";
        in.setBody(chat);
        server.receive(in);
        // A "request" frame calls onRequest with from_device as m_from, service_name, and the body
        // object as argument 0.
        assertEquals("request nas1 P2PPROXY {\"action\":\"init\"} 1", calls.get(0));
        // A "message" frame calls onRecvMessage with the whole raw frame text as m_body.
        assertEquals("chat nas1 " + chat, calls.get(1));

        bus.exit(false);
        // After exit, request fails with -1 rather than sending.
        assertEquals(-1, bus.request(req));
    }
}
