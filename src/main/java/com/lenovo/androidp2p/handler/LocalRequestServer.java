/*
 * Listens on a loopback port with a non-blocking NIO selector and turns each accepted local
 * connection into a LocalRequestHandler, which is run on the pool inside LocalTasksManager. The
 * handler gets a fresh task id, the target port and this server. run reports whether binding
 * worked through mLock.ret and wakes any thread waiting on mLock. stopRunning clears the running
 * flag, stops every handler, shuts the pool down and drops the manager. The accept loop sees the
 * flag within one select timeout, then closes the selector and the listening socket.
 */
package com.lenovo.androidp2p.handler;

import com.lenovo.androidp2p.AddServerLock;
import com.lenovo.androidp2p.P2PMessage;
import com.lenovo.androidp2p.P2PMsgManager;
import com.lenovo.androidp2p.tools.Debug;
import com.lenovo.androidp2p.tools.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalRequestServer implements Runnable {
	/**
	 * select waits at most this many milliseconds, so after stopRunning the loop rechecks mRunning
	 * within about a second.
	 */
	private static final int SELECTOR_TIMEOUT = 1000;

	/**
	 * stopRunning sets this to null, so every reader checks for null first; acceptWorking copies
	 * it to a local so a concurrent stop cannot null it between check and use.
	 */
	private LocalTasksManager mLocalTasksManager = null;

	private int mTargetPort;
	private String mRemoteDeviceID;
	/**
	 * Atomic because run sets it on the server thread while stopRunning clears it from another
	 * thread.
	 */
	private AtomicBoolean mRunning;
	/**
	 * Shared with the thread that starts the server: run writes ret and then calls notifyAll on
	 * this object.
	 */
	private AddServerLock mLock;

	private ServerSocketChannel mSocketServer; // 服务器ServerSocketChannel
	private InetSocketAddress mLocalAddr;
	private Selector mSelector;

	/**
	 * Nothing is opened here; binding to local_port happens in run, and target_port is handed to
	 * every handler.
	 */
	public LocalRequestServer(int local_port, int target_port, AddServerLock lock) {
		mTargetPort = target_port;
		mLocalTasksManager = new LocalTasksManager();
		mRunning = new AtomicBoolean(false);
		mLocalAddr = new InetSocketAddress("127.0.0.1", local_port); // 绑定本地端口
		mLock = lock;
	}

	/**
	 * Forwards the remote sid to the handler registered under task_id; an unknown id or a stopped
	 * server is silently ignored.
	 */
	public void acceptWorking(String task_id, String remote_sid) {
		LocalTasksManager manager = mLocalTasksManager;
		if (manager == null)
			return;
		LocalRequestHandler lrh = manager.getTask(task_id);
		if (lrh != null) {
			lrh.acceptWorking(remote_sid);
		}
	}

	/**
	 * Synchronized on the server like the accept block, so no handler can be added while the
	 * manager is being stopped and cleared.
	 */
	public synchronized void stopRunning() {
		mRunning.set(false);
		if (mLocalTasksManager != null) {
			mLocalTasksManager.stopAll();
			mLocalTasksManager.mExecutorService.shutdown();
			mLocalTasksManager = null;
		}
	}

	/**
	 * Returns null once stopRunning has run.
	 */
	public LocalTasksManager getLocalTasksManager() {
		return mLocalTasksManager;
	}

	@Override
	public void run() {
		mRunning.set(true);
		try {
			mSelector = Selector.open(); // 创建选择器
			mSocketServer = ServerSocketChannel.open(); // 创建ServerSocketChannel
			mSocketServer.socket().bind(mLocalAddr); // 绑定监听端口和ip
			mSocketServer.configureBlocking(false); // 阻塞模式为false
			mSocketServer.register(mSelector, SelectionKey.OP_ACCEPT); // 注册accept事件
			// ret is written before the finally block notifies, so a waiter that wakes up reads
			// the final result.
			mLock.ret = true;
		} catch (IOException ex) {
			Debug.i("LocalRequestServer(" + mLocalAddr.getPort() + ") init faile ....");
			mLock.ret = false;
			// On failure, whatever was opened is closed so the port is released, and the thread
			// exits without entering the loop.
			try {
				if (mSocketServer != null)
					mSocketServer.close();
				if (mSelector != null)
					mSelector.close();
			} catch (IOException e) {
			}
			return;
		} finally {
			// finally also runs on the failure path's return, so a waiting thread is always woken.
			synchronized (mLock) {
				mLock.notifyAll();
			}
		}

		while (mRunning.get()) {
			try {
				// Zero means the timeout passed with no ready keys; continue goes back to the
				// mRunning check.
				if (mSelector.select(SELECTOR_TIMEOUT) == 0)
					continue;
			} catch (Exception ex) {
				Debug.i("LocalRequestServer meet error " + "\"" + ex.getMessage() + "\"");
			}

			for (SelectionKey key : mSelector.selectedKeys()) { // 获得就绪事件并遍历
				// The selector never removes keys from its selected set itself, so this keeps the
				// same key from being handled again after the next select.
				mSelector.selectedKeys().remove(key);
				try {
					synchronized (this) {
						// mRunning is checked again under the lock because stopRunning may have
						// run since the loop test; after it has, no client is accepted.
						if (mRunning.get() && key.isAcceptable()) {
							SocketChannel client = ((ServerSocketChannel) key.channel()).accept(); // 如果事件是accept事件，那么该事件对应的channel是ServerSocketChannel
							// 获取客户端
							String task_id = Utils.getLocalRequestTaskID();
							// The same task_id is the key later used by acceptWorking and
							// removeTask.
							LocalRequestHandler lrh = new LocalRequestHandler(task_id, client, mTargetPort, this);
							if (mLocalTasksManager != null)
								mLocalTasksManager.addTask(task_id, lrh);
						}
					}
				} catch (IOException ex) {
					// Only the server channel is registered, so cancelling its key stops all
					// further accept events.
					key.cancel();// 从选择器上注销当前SelectionKey
				}
			}
		}

		try {
			mSelector.close();
		} catch (IOException ex) {
		}

		try {
			mSocketServer.socket().close();
		} catch (IOException ex) {
			Debug.i("LocalRequestServer(" + mLocalAddr.getPort() + ") close socket faile ....");
			return;
		}
	}

	// send xmpp message
	public static boolean SendXmppMessage(String action, P2PMessage msg) {
		if (action == null || msg == null)
			return false;

		JSONObject jmsg = new JSONObject();
		try {
			if ("init".equals(action)) {
				jmsg.put("action", "init");
				jmsg.put("relayIp", msg.getRelayIP());
				jmsg.put("relayPort", msg.getRelayPort());
				jmsg.put("fromsid", msg.getLocalTaskSid());
				jmsg.put("relayToken", msg.getRelayToken());
				jmsg.put("targetPort", msg.getTargetPort());
			} else if ("terminate".equals(action)) {
				jmsg.put("action", "terminate");
				jmsg.put("errnum", msg.getErrnum());
				jmsg.put("reason", msg.getReason());
				jmsg.put("tosid", msg.getRemoteTaskSid());
				jmsg.put("targetPort", msg.getTargetPort());
			}
		} catch (JSONException e) {
			return false;
		}

		P2PMsgManager.sendMessage(msg, jmsg.toString());
		return true;
	}

	public String getRemoteDeviceID() {
		return mRemoteDeviceID;
	}

	public void setRemoteDeviceID(String mRemoteDeviceID) {
		this.mRemoteDeviceID = mRemoteDeviceID;
	}

	/**
	 * Locks the server and then the manager; the handler is stopped unless it has already
	 * terminated.
	 */
	public synchronized void removeTask(String key) {
		if (mLocalTasksManager != null)
			mLocalTasksManager.removeTask(key);
	}

	/**
	 * Maps task ids to handlers and runs each handler on the pool; every method is synchronized on
	 * the manager.
	 */
	public static class LocalTasksManager {
		private static final int THREAD_POOL_COUNT = 99999;

		private HashMap<String, LocalRequestHandler> mRequestTasks = new HashMap<String, LocalRequestHandler>();

		/**
		 * With 99999 fixed threads, each submitted handler in practice gets its own thread;
		 * threads are created as tasks are submitted.
		 */
		private ExecutorService mExecutorService = Executors.newFixedThreadPool(THREAD_POOL_COUNT);// 固定大小线程池

		public synchronized void addTask(String key, LocalRequestHandler value) {
			// Reusing a key stops and drops the old handler first, so two handlers never share one
			// id.
			removeTask(key);
			mRequestTasks.put(key, value);
			mExecutorService.execute(value);
			Debug.d("add task : key = " + key);
		}

		public synchronized LocalRequestHandler getTask(String key) {
			return mRequestTasks.get(key);
		}

		public synchronized void removeTask(String key) {
			LocalRequestHandler lrh = mRequestTasks.get(key);
			if (lrh != null) {
				// A handler that has already terminated is not asked to stop again.
				if (lrh.mState != LocalRequestHandler.WorkingState.STATE_TERMINATE) {
					lrh.stopWorking();
				}
			}
			mRequestTasks.remove(key);
			Debug.d("task " + key + " removed form map...");
		}

		/**
		 * Stops every handler whatever its state, then empties the map; the pool itself keeps
		 * running until stopRunning shuts it down.
		 */
		public synchronized void stopAll() {
			Iterator<Map.Entry<String, LocalRequestHandler>> iter = mRequestTasks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, LocalRequestHandler> e = iter.next();
				e.getValue().stopWorking();
			}
			mRequestTasks.clear();
		}

		public synchronized boolean isExist(String key) {
			return mRequestTasks.containsKey(key);
		}
	}
}
