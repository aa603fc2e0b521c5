/*
 * Discovers storage devices on the local network over SSDP and keeps a live list of them. start
 * opens one UDP socket, starts a background loop that reads replies on it, broadcasts an M-SEARCH
 * probe to port 1900, and starts a one-second timer. Each reply that names the search target
 * either removes a device (a byebye notice) or runs a lookup task. That task fetches the
 * description XML from the LOCATION header, builds an HCCDeviceData, adds it to deviceList and
 * tells the listener. The timer reads each device's checkdog value: it removes devices at zero or
 * below and re-probes those under 10. deviceList is shared by these threads and guarded by locking
 * on itself; mPacket is guarded by locking on the instance.
 */
package com.lenovo.homecloudpad.network;

import com.lenovo.homecloudpad.NLog;
import com.lenovo.homecloudpad.asynctask.LimitedAsyncTask;
import com.lenovo.homecloudpad.content.HCCDeviceData;
import com.lenovo.homecloudpad.xml.XML;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DeviceSearchInLocalNet {
	private static final String TAG = "DeviceSearchInLocalNet";

	/**
	 * Shared pool of five threads for the send, receive, lookup, removal and re-probe tasks; the
	 * receive loop holds one thread until it is cancelled, leaving four for the rest.
	 */
	public static final Executor LIMITED_TASK_EXECUTOR = Executors
			.newFixedThreadPool(5); // 固定线程池

	/** 定义搜索关键字 */
	private final String mSearch = "M-SEARCH * HTTP/1.1\r\n"
			+ "HOST: 239.255.255.250:1900\r\n" + "ST:%1$s\r\n"
			+ "MAN:\"ssdp:discover\"\r\n" + "MX:%2$s\r\n\r\n";

	/**
	 * Sent as the ST header of the probe, and also used as the substring a reply must contain
	 * before it is handled.
	 */
	private final String mHccSearchTarget = "urn:schemas-upnp-org:service:Nastorage:1";

	/**
	 * Sent as the MX header value of every probe.
	 */
	public static final int defaultSearchTimeout = 10; // 默认10秒

	/**
	 * Timer period in milliseconds, taken from getCheckAliveTime each time the timer is restarted.
	 */
	private int mCheckAliveTime;

	private LimitedAsyncTask<String, Integer, String> mSendTask;
	private ReceiveUpnpSearchTask mReceiveTask;
	private LimitedAsyncTask<String, Integer, String> mGetInfoTask;
	private LimitedAsyncTask<String, Integer, String> mTimeOutTask;
	/**
	 * Created by start; closed and set to null by CancelSearch or by the receive loop when it
	 * ends.
	 */
	private DatagramSocket mSocket = null;
	/**
	 * Last probe built; sendPacket reads it, so whoever builds it and sends it holds the instance
	 * lock, so the initial search and hccRefresh can't overwrite each other's packet.
	 */
	private DatagramPacket mPacket;

	private static DeviceSearchInLocalNet instance;

	/**
	 * Creates the instance on first use; destroy sets it back to null, so the next call builds a
	 * fresh one with an empty list.
	 */
	public static DeviceSearchInLocalNet getInstance() {
		if (instance == null) {
			instance = new DeviceSearchInLocalNet();
		}
		return instance;
	}

	// 监听事件接口
	public interface DeviceAsyCallBackListener extends EventListener {
		// 添加devices事件
		public void addHccDeviceEvent(HCCDeviceData hbData);

		// 删除devices事件
		public void removeHccDeviceEvent(HCCDeviceData hbData);
	}

	private DeviceAsyCallBackListener mDeviceAsyCallBackListener;

	/**
	 * Every method here that reads or changes this list locks on the list itself.
	 */
	public ArrayList<HCCDeviceData> deviceList;

	public DeviceSearchInLocalNet() {
		deviceList = new ArrayList<HCCDeviceData>();
		mCheckAliveTime = 0;
	}

	public void destroy() {
		CancelSearch();
		endCheckAlive();
		deviceList.clear();
		instance = null;
	}

	public void stop() {
		CancelSearch();
		endCheckAlive();
	}

	/**
	 * The socket must exist before receiveSearch, because ReceiveUpnpSearchTask copies mSocket
	 * when it is constructed. Receiving starts before the probe goes out so early replies are
	 * read. If a SocketException is thrown, the rest is skipped, and refresh calls start again
	 * while mSocket is null.
	 */
	public void start(DeviceAsyCallBackListener deviceAsyCallBackListener) {
		this.mDeviceAsyCallBackListener = deviceAsyCallBackListener;
		deviceList.clear();
		try {
			mSocket = new DatagramSocket();
			mSocket.setBroadcast(true);
			// The 3-second timeout makes receive return periodically, so the loop can recheck
			// isCancelled even when no replies arrive.
			mSocket.setSoTimeout(3000);
			receiveSearch();
			StartSearch();
			beginCheckAlive();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	// 发送本地局域网发现包
	public void refresh() {
		// An open socket means the receive loop is still running, so only the probe and the timer
		// are restarted.
		if (mSocket != null) {
			cancelSendTask();
			StartSearch();
			beginCheckAlive();
		} else {
			start(this.mDeviceAsyCallBackListener);
		}
	}

	// 取消发送任务
	private void cancelSendTask() {
		if (mSendTask != null
				&& mSendTask.getStatus() == LimitedAsyncTask.Status.RUNNING) {
			mSendTask.cancel(true);
			mSendTask = null;
		}
		// Clearing the list makes the next replies add every device again, so addHccDeviceEvent
		// fires again for each one.
		deviceList.clear();
	}

	/**
	 * Returns "ok" or "error". Callers hold the instance lock because this reads the shared
	 * mPacket.
	 */
	private String sendPacket() {
		String res = "ok";
		try {
			mSocket.send(mPacket);
		} catch (IOException e) {
			e.printStackTrace();
			res = "error";
		}
		return res;
	}

	private void StartSearch() {
		mSendTask = new LimitedAsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String res = "ok";

				try {
					String req = String.format(mSearch,
							mHccSearchTarget, defaultSearchTimeout);

					byte[] reqdata = req.getBytes(Charset.forName("ASCII"));
					synchronized (DeviceSearchInLocalNet.this) {
						mPacket = new DatagramPacket(reqdata, reqdata.length,
								InetAddress.getByName(System.getProperty("ssdp.address", "255.255.255.255")),
								1900);
						// 调用多次增加可靠性
						sendPacket();
						sendPacket();
						// Only the third send's result reaches the return value.
						res = sendPacket();
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
					res = "error";
				}
				return res;
			}

			@Override
			protected void onPostExecute(String result) {

			}
		};

		mSendTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);
	}

	// 取消所有搜索
	public void CancelSearch() {
		// Each task is cancelled only while RUNNING; a task that is pending or finished keeps its
		// reference.
		if (mSendTask != null
				&& mSendTask.getStatus() == LimitedAsyncTask.Status.RUNNING) {
			mSendTask.cancel(true);
			mSendTask = null;
		}
		if (mReceiveTask != null
				&& mReceiveTask.getStatus() == LimitedAsyncTask.Status.RUNNING) {
			mReceiveTask.cancel(true);
			mReceiveTask = null;
		}
		if (mGetInfoTask != null
				&& mGetInfoTask.getStatus() == LimitedAsyncTask.Status.RUNNING) {
			mGetInfoTask.cancel(true);
			mGetInfoTask = null;
		}
		if (mTimeOutTask != null
				&& mTimeOutTask.getStatus() == LimitedAsyncTask.Status.RUNNING) {
			mTimeOutTask.cancel(true);
			mTimeOutTask = null;
		}
		// Closing the socket makes a blocked receive in the loop throw, so the loop reaches its
		// isCancelled check and stops.
		if (mSocket != null)
		{
			NLog.e(TAG,"mSocket.close()");
			mSocket.close();
			mSocket = null;
		}
	}

	private void receiveSearch() {
		mReceiveTask = new ReceiveUpnpSearchTask();

		mReceiveTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);
	}

	private class ReceiveUpnpSearchTask
			extends
				LimitedAsyncTask<String, Void, Void> {

		/**
		 * Captured at construction, so this loop keeps reading its own socket even after a later
		 * start replaces mSocket.
		 */
		private final DatagramSocket mTaskSocket = mSocket;

		@Override
		protected Void doInBackground(String... params) {
			// A 4096-byte buffer; any part of a reply beyond it is dropped.
			byte[] lmsg = new byte[4096];
			DatagramPacket dp = new DatagramPacket(lmsg, lmsg.length);

			do {
				try {
					// A timeout or a closed socket throws here; continue in a do-while goes
					// straight to the isCancelled test.
					mTaskSocket.receive(dp);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (dp.getLength() > 0 && !isCancelled()) {
					String st = new String(dp.getData(), 0, dp.getLength(),
							Charset.forName("ASCII"));
					if (st.contains(mHccSearchTarget)) {
						String upnpId = getUpnpId(st);
						// A byebye notice removes the device only when a listener is set; every
						// other matching reply goes to a lookup task.
						if (st.contains("ssdp:byebye")
								&& mDeviceAsyCallBackListener != null) {
							RemoveDevice(upnpId);
						} else {
							// Each reply gets its own lookup task; the field keeps only the latest
							// one, so CancelSearch can cancel only that one.
							mGetInfoTask = new LimitedAsyncTask<String, Integer, String>() {

								@Override
								protected String doInBackground(String... params) {
									getHccInfo(params[0]);
									return "";
								}
							};

							mGetInfoTask.executeOnExecutor(
									LIMITED_TASK_EXECUTOR, st);
						}
					}
				}
			}while (!isCancelled());
			// The socket is closed here, and mSocket is cleared only if it still points to this
			// socket, so a newer socket from a later start stays open.
			if (mTaskSocket != null)
			{
				NLog.e(TAG, "mSocket.close()");
				mTaskSocket.close();
				if (mSocket == mTaskSocket) {
					mSocket = null;
				}
			}
			return null;
		}
	}

	// 移除设备
	private void RemoveDevice(final String upnpId) {
		// The search and removal run on the pool. break right after remove stops the iteration, so
		// the for-each loop never continues over the modified list. The listener is told in
		// onPostExecute, and only when a device was really removed.
		LimitedAsyncTask<String, Integer, HCCDeviceData> task = new LimitedAsyncTask<String, Integer, HCCDeviceData>() {

			@Override
			protected HCCDeviceData doInBackground(String... params) {
				HCCDeviceData ret = null;
				String findId = params[0];
				synchronized (deviceList) {
					if (findId != null) {
						for (HCCDeviceData item : deviceList) {
							if (findId.equals(item.getUpnpId())) {
								ret = item;
								deviceList.remove(item);
								break;
							}
						}
					}
					return ret;
				}
			}

			@Override
			protected void onPostExecute(HCCDeviceData result) {
				if (result != null && mDeviceAsyCallBackListener != null) {
					mDeviceAsyCallBackListener.removeHccDeviceEvent(result);
				}
			}
		};

		task.executeOnExecutor(LIMITED_TASK_EXECUTOR, upnpId);
	}

	// 获取HCC信息
	private void getHccInfo(String packetstr) {
		// A device already in the list only gets tickdog with the new max-age, with no HTTP fetch.
		final String upnpId = getUpnpId(packetstr);

		synchronized (deviceList) {
			for (HCCDeviceData item : deviceList) {
				if (item.getUpnpId().equals(upnpId)) {
					item.tickdog(GetExpires(packetstr));
					return;
				}
			}
		}

		// For a new device, its description XML is read from the URL in the LOCATION header; the
		// stream and the connection are closed even if parsing fails.
		String location = getLocation(packetstr);
		try {
			URL url = new URL(location);
			HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
			XML.Doc doc;
			try {
				InputStream inputStream = urlCon.getInputStream();
				try {
					XML xml = new XML();
					doc = xml.readXML(inputStream);
				} finally {
					inputStream.close();
				}
			} finally {
				urlCon.disconnect();
			}
			// The id is me_dev_id, or upnpId if that is missing; the name is friendlyname, or
			// "unknown"; the IP is the host of the LOCATION URL.
			HCCDeviceData item = new HCCDeviceData(getMeDeviceId(doc, upnpId), getHccName(doc), getHccIP(location), upnpId);
			// The list is checked again because another lookup for the same device may have added
			// it during the HTTP fetch. In that case the device only gets tickdog, so the listener
			// hears at most one add per upnpId while it stays in the list.
			boolean found = false;
			synchronized (deviceList) {
				for (HCCDeviceData item1 : deviceList) {
					if (upnpId.equals(item1.getUpnpId())) {
						found = true;
						item1.tickdog(GetExpires(packetstr));
						break;
					}
				}

				if (!found) {
					item.tickdog(GetExpires(packetstr));
					deviceList.add(item);
				}
			}
			// The listener is called after the list lock is released.
			if (!found){
				if (mDeviceAsyCallBackListener != null) {
					mDeviceAsyCallBackListener.addHccDeviceEvent(item);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 获得HCCIP地址
	private String getHccIP(String location) {
		URI url = URI.create(location);
		return url.getHost();
	}

	// 从xml中获得HCC名字
	private String getHccName(XML.Doc doc) {
		// Only the first friendlyname element is used.
		if (doc.get("root.device.friendlyname") != null) {
			XML.Doc.Element elemetTyep = doc
					.get("root.device.friendlyname").get(0);
			return elemetTyep.getValue();
		}
		return "unknown";
	}

	// 从xml中获得设备ID
	private String getMeDeviceId(XML.Doc doc, String upnpId) {
		if (doc.get("root.device.me_dev_id") != null) {
			XML.Doc.Element elemetTyep = doc.get("root.device.me_dev_id")
					.get(0);
			return elemetTyep.getValue().trim();
		}
		return upnpId;
	}

	// 获取packet中的Location
	private String getLocation(String initial) {
		int offset = initial.toLowerCase().indexOf("location:");
		if (offset == -1) {
			offset = initial.indexOf("LOCATION:");
		}
		String location = initial.substring(offset + 9);
		offset = location.indexOf("\r");
		return location.substring(0, offset).trim();
	}

	/**
	 * For "USN: uuid:ab-12::urn:schemas-upnp-org:service:Nastorage:1\r\n", the text after "usn:"
	 * is cut at \r and trimmed, then cut at the first "::", giving "uuid:ab-12". Without "::", the
	 * whole value is returned.
	 */
	private String getUpnpId(String initial) {
		int offset = initial.toLowerCase().indexOf("usn:");
		initial = initial.substring(offset + 4);
		offset = initial.indexOf("\r");
		initial = initial.substring(0, offset).trim();
		offset = initial.indexOf("::");
		return offset > 0 ? initial.substring(0, offset) : initial;
	}

	/**
	 * For "CACHE-CONTROL: max-age=1800\r\n", the result is 1800; the header and max-age must both
	 * be there and the value must end with \r.
	 */
	private long GetExpires(String initial) {
		int offset = initial.toLowerCase().indexOf("cache-control:");
		initial = initial.substring(offset + 14);
		offset = initial.toLowerCase().indexOf("max-age=");
		initial = initial.substring(offset + 8);
		offset = initial.indexOf("\r");
		return Long.parseLong(initial.substring(0, offset).trim());
	}

	/**
	 * Sends a single probe whose ST is the device's upnpId instead of the service type, asking
	 * only that device to answer.
	 */
	private void hccRefresh(String upnpId) {
		mTimeOutTask = new LimitedAsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				String req = String.format(mSearch, params[0],
						defaultSearchTimeout);

				byte[] reqdata = req.getBytes(Charset.forName("ASCII"));
				synchronized (DeviceSearchInLocalNet.this) {
					try {
						mPacket = new DatagramPacket(reqdata, reqdata.length,
								InetAddress.getByName(System.getProperty("ssdp.address", "255.255.255.255")), 1900);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
					sendPacket();
				}
				return null;
			}

		};

		mTimeOutTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, upnpId);
	}

	private Timer mTimer;
	private TimerTask mTimerTask;

	protected void beginCheckAlive() {
		// The old timer is stopped first, so repeated refresh calls never leave two timers
		// running.
		endCheckAlive();

		mCheckAliveTime = getCheckAliveTime();
		mTimer = new Timer();
		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				CheckAlive();
			}

		};
		// The first check runs after one period, then once every period, on the Timer's own
		// thread.
		mTimer.scheduleAtFixedRate(mTimerTask, mCheckAliveTime,
				mCheckAliveTime);
	}

	/**
	 * The list lock is held for the whole loop. RemoveDevice only schedules a task, and that task
	 * waits for this lock, so the list is never changed while it is being iterated here.
	 */
	protected void CheckAlive() {
		long time = 0;
		synchronized (deviceList) {
			for (HCCDeviceData item : deviceList) {
				time = item.checkdog();
				if (time <= 0) {
					RemoveDevice(item.getUpnpId());
				} else if (time < 10) {
					hccRefresh(item.getUpnpId());
				}
			}
		}
	}

	protected void endCheckAlive() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * The check period in milliseconds; 1000 means checkdog is read once a second.
	 */
	protected int getCheckAliveTime() {
		return 1000;
	}
}
