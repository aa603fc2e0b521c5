package com.lenovo.meplus.deviceservice.superdevicelink.service.xmpp;

import android.content.Context;

import com.lenovo.meplus.deviceservice.SFDeviceInfo;
import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseBus;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFBaseMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFChatMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFMessageCallback;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFPushMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFReqMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.framework.SFRespMsg;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.MessageGenerator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The XMPP bus ("1"). Each device of an account logs in as "<lenovoId>@<domain>/<deviceId>".
 * The presence of the other resources tells which devices are online; chat messages carry the
 * same JSON frames as the LAN bus (MessageGenerator.createMessage).
 */
public class SFXmppBus extends SFBaseBus {
	private static final String TAG = "SFXmppBus1";
	private static final int CONNECTING = 11111;
	private static final int ERROR_CONFIG = 30001;

	private LogUtils mLog = LogUtils.getLogUtils();
	private Smackable mSmackable;
	private SFMessageCallback msgCallback;
	private final XmppConfiguration mConfig = XmppConfiguration.getInstance();
	private Connection mConnection;

	private final PacketListener presenceListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			Presence presence = (Presence) packet;
			String from = presence.getFrom();
			String device = StringUtils.parseResource(from);
			if (device.length() == 0 || device.equals(mConfig.getResource())) {
				return;
			}
			if (presence.getType() == Presence.Type.available) {
				msgCallback.discovery(StringUtils.parseName(from), from, "1", "online");
			} else if (presence.getType() == Presence.Type.unavailable) {
				msgCallback.discovery(StringUtils.parseName(from), from, "1", "offline");
			}
		}
	};

	private final PacketListener messageListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			String sender = StringUtils.parseBareAddress(packet.getFrom());
			if (sender == null || !sender.equalsIgnoreCase(mConfig.getUser() + "@" + mConfig.getDomain())) {
				return;
			}
			String body = ((Message) packet).getBody();
			if (body != null) {
				doCommand(body);
			}
		}
	};

	public SFXmppBus(Context context, Smackable smackable) {
		mSmackable = smackable;
	}

	/**
	 * Starts logging in and returns CONNECTING; Smackable reports the rest through the login
	 * callback. Ports that are not numbers give ERROR_CONFIG.
	 */
	public int xmmpBusConnect(String host, String port, String boshPort, String domain, String user, String pwd, String resource) {
		try {
			mConfig.init(host, domain, Integer.parseInt(port), Integer.parseInt(boshPort), user, pwd, resource);
		} catch (NumberFormatException e) {
			mLog.printAndSave(TAG, "bad xmpp port: " + port + " " + boshPort);
			return ERROR_CONFIG;
		}
		mSmackable.doConnect(mConfig);
		return CONNECTING;
	}

	/**
	 * Called once the socket or BOSH connection stands, before the login, so that no presence
	 * or message is missed.
	 */
	public synchronized void setConnection(Connection connection) {
		if (mConnection != null) {
			mConnection.removePacketListener(presenceListener);
			mConnection.removePacketListener(messageListener);
		}
		mConnection = connection;
		connection.addPacketListener(presenceListener, new PacketTypeFilter(Presence.class));
		connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
	}

	@Override
	public void setCallback(SFMessageCallback callback) {
		msgCallback = callback;
	}

	/**
	 * Sends one frame to "<lenovoId>@<deviceId>", taken from msg.m_to. Returns 0 when it went out.
	 */
	private synchronized int send(String type, SFBaseMsg msg, String body) {
		int at = msg.m_to == null ? -1 : msg.m_to.lastIndexOf('@');
		if (at < 0 || mConnection == null || !mConnection.isAuthenticated()) {
			return -1;
		}
		String device = msg.m_to.substring(at + 1);
		String frame = MessageGenerator.createMessage(type, mConfig.getResource(), device, msg.m_appId, msg.m_pServiceName, body);
		if (frame == null) {
			return -1;
		}
		Message message = new Message(msg.m_to.substring(0, at) + "@" + mConfig.getDomain() + "/" + device, Message.Type.chat);
		message.setBody(frame);
		mConnection.sendPacket(message);
		return 0;
	}

	@Override
	public int sendMessage(SFChatMsg msg) {
		return send("message", msg, msg.m_body);
	}

	@Override
	public int request(SFReqMsg msg) {
		return send("request", msg, msg.getArg(0));
	}

	/** A wake-up goes to the device as a request to the named service. */
	@Override
	public int sendWakeUpMessage(SFReqMsg msg) {
		return request(msg);
	}

	@Override
	public SFDeviceInfo request(SFReqMsg msg, String devId) {
		return null;
	}

	@Override
	public int response(SFRespMsg resp) {
		return send("response", resp, resp.getArg(0));
	}

	@Override
	public int push(SFPushMsg push) {
		return send("push", push, push.getArg(0));
	}

	/**
	 * Hands one received frame to the framework: a request, response or push with its body as
	 * the first argument, anything else as a chat message whose body is the whole frame.
	 */
	@Override
	public void doCommand(String command) {
		try {
			JSONObject jo = new JSONObject(command);
			String type = jo.optString("message_type");
			SFBaseMsg msg = "request".equals(type) ? new SFReqMsg() : "response".equals(type) ? new SFRespMsg()
					: "push".equals(type) ? new SFPushMsg() : new SFChatMsg();
			msg.m_from = jo.optString("from_device", null);
			msg.m_to = jo.optString("to_device", null);
			msg.m_appId = jo.optString("client_name", null);
			msg.m_pClientName = msg.m_appId;
			msg.m_pServiceName = jo.optString("service_name", null);
			msg.msgType = "1";
			if (msg instanceof SFChatMsg) {
				msg.m_body = command;
				msgCallback.onRecvMessage((SFChatMsg) msg);
				return;
			}
			msg.addArg(jo.optString("body"));
			if (msg instanceof SFReqMsg) {
				msgCallback.onRequest((SFReqMsg) msg);
			} else if (msg instanceof SFRespMsg) {
				msgCallback.onResponse((SFRespMsg) msg);
			} else {
				msgCallback.onPush((SFPushMsg) msg);
			}
		} catch (JSONException e) {
			mLog.printAndSave(TAG, "not a frame: " + command);
		}
	}

	@Override
	public void exit(boolean isReset) {
		synchronized (this) {
			if (mConnection != null) {
				mConnection.removePacketListener(presenceListener);
				mConnection.removePacketListener(messageListener);
				mConnection = null;
			}
		}
		// Outside this bus's lock: Smackable.destroy waits for a login attempt, which calls
		// setConnection on this bus.
		mSmackable.destroy();
	}
}
