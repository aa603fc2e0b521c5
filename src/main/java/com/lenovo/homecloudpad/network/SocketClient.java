/*
 * Keeps one TCP connection to a device and turns the four-character codes it pushes into
 * broadcasts. connect starts a thread that retries the socket until it opens or closeSocket sets
 * isClose, and then loops on receive. Each code passes through doWork and showDialog, which sends
 * an Intent marked with whether the app is in the background. The socket sits in a static field
 * that sendMsg writes to and receive reads from, so a connection must exist before either is used.
 */
package com.lenovo.homecloudpad.network;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class SocketClient {
	private Context mContext;
	private boolean isConnect;
	private static SocketClient mSocketClient = null;
	private boolean isClose;

	private final String ACTION_NAME = "sendMessage";
	static Socket client;
	private BufferedReader mReader;
	private Socket mReaderSocket;
	public static boolean hasBackgroundMessage = false;

	public SocketClient(Context context) {
		mContext = context;
		isConnect = false;
	}

	/**
	 * Creates the shared instance lazily; only the Context given on the first call is kept, and
	 * later ones are ignored.
	 */
	public static SocketClient getInstans(Context context) {
		if (mSocketClient == null) {
			mSocketClient = new SocketClient(context);
		}
		return mSocketClient;
	}

	public boolean isConnect() {
		return isConnect;
	}

	public Context getContext() {
		return mContext;
	}

	public void connect(final String site, final int port) {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				isConnect = true;
				isClose = false;
				int times = 0;
				while (!isClose) {
					try {
						System.out.println("Client create");
						client = new Socket(site, port);
						System.out.println("Client is created! site:" + site + " port:" + port);
						break;
					} catch (UnknownHostException e1) {
						System.out.println("connect error:UnknownHostException");
						e1.printStackTrace();
					} catch (IOException e1) {
						System.out.println("connect error:IOException");
						e1.printStackTrace();
					}
					// 延时重连
					int timeOut;
					// Delay schedule: the first three failures (times 0, 1, 2) each wait 1 second,
					// and from the fourth failure on (times 3 and up) each wait is 30 seconds.
					if (times < 3) {
						timeOut = 1 * 1000;// 重连尝试3次，每次间隔1秒钟
					} else {
						timeOut = 30 * 1000;// 重连3次后，每隔30秒尝试重连
					}

					try {
						Thread.sleep(timeOut);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					times++;
				}

				// 收消息
				while (true) {
					try {
						String msg = receive();

						if (msg.equals("close")) {
							// closeSocket closes the socket, so a blocked read fails, receive sees
							// isClosed and returns "close", and this thread ends.
							return;
						}

						if (msg.equals("error")) {
							try {
								client.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The retry runs on a new thread started by connect, so this thread
							// must return rather than keep reading the closed socket.
							SocketClient.this.connect(site, port);
							return;
						}
						doWork(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};

		mThread.start();
	}

	/**
	 * 处理通知信息
	 * 
	 * @param msg
	 */
	private void doWork(String msg) {
		int msgId = 0;

		// "0000" is dropped without a broadcast, and unknown codes are ignored; for example "0003"
		// maps to RAID1HARDDISKDAMAGED (3) and is broadcast.
		if (msg.equals("0000")) {
			return;
		} else if (msg.equals("0001")) {
			msgId = SocketInfo.NEWHARDDISKINSERT;
		} else if (msg.equals("0002")) {
			msgId = SocketInfo.RAID0ORRAIDJHARDDISKDAMAGED;
		} else if (msg.equals("0003")) {
			msgId = SocketInfo.RAID1HARDDISKDAMAGED;
		} else if (msg.equals("0004")) {
			msgId = SocketInfo.NEWIMAGEFORUPGRADE;
		} else {
			return;
		}

		System.out.println(msg);
		showDialog(msgId);
	}

	/**
	 * 发送广播
	 * 
	 * @param msgid
	 */
	private void showDialog(int msgid) {
		Intent mIntent = new Intent(ACTION_NAME);
		mIntent.putExtra("msgId", msgid);
		// The result is also kept in the public static flag, so other code can tell whether the
		// last notification arrived while the app was in the background.
		hasBackgroundMessage = isBackground(mContext);
		if (hasBackgroundMessage) {
			mIntent.putExtra("isBackground", "true");
			mContext.sendBroadcast(mIntent);
			System.out.println("isBackground");
		} else {
			mContext.sendBroadcast(mIntent);
		}
	}

	/**
	 * 发送消息
	 */
	public String sendMsg(String msg) {
		try {
			PrintWriter out = new PrintWriter(client.getOutputStream());
			out.println(msg);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void closeSocket() {
		try {
			System.out.println("socket close");
			if (null != client) {
				client.close();
			}
			isClose = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接收消息
	 */
	public String receive() throws IOException {
		String txt = "";
		try {
			char buf[] = new char[4];
			// The reader is rebuilt whenever client is a different socket from the one it wraps,
			// as after a reconnect replaces the static field.
			if (mReader == null || mReaderSocket != client) {
				mReader = new BufferedReader(new InputStreamReader(
						client.getInputStream()));
				mReaderSocket = client;
			}
			if (mReader.read(buf, 0, 4) == -1) {
				return "close";
			}
			txt = String.valueOf(buf);
		} catch (Exception e) {
			if (client.isClosed()) {
				txt = "close";
			} else {
				txt = "error";
			}
			System.out.println("readLine error");
		}
		return txt;
	}

	public static void main(String[] args) throws Exception {

	}

	public static boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// Returns true only when this package's process entry has IMPORTANCE_BACKGROUND; if no
		// entry is found, the app counts as foreground.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

}
