/*
 * Moves bytes both ways between a relay server (reached directly or through an HTTP proxy) and a
 * local Jetty server on one thread, using a non-blocking Selector over two SocketChannels. run
 * reports acceptance, then processData opens and connects both channels and loops on select,
 * handing each ready key to processReadfromRelayorJetty or processWritetoJettyorRelay;
 * processClose then closes everything and reports termination. Two fixed buffers carry the
 * traffic, each filled by one side's reads and drained by the other side's writes, while the i*
 * flags record when OP_WRITE or OP_READ was toggled to pause or resume a side. A lost Jetty
 * connection is reopened on a later read; a lost relay ends the task. prepareClose may be called
 * from another thread to stop the loop.
 */
package com.lenovo.androidp2p.handler;

import com.lenovo.androidp2p.P2PBindRequest;
import com.lenovo.androidp2p.P2PMessage;
import com.lenovo.androidp2p.P2PTaskManager;
import com.lenovo.androidp2p.tools.Debug;
import com.lenovo.androidp2p.tools.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class P2PUnBlockingHandler implements P2PTaskRunnable {

	private Selector mSelector = null; // Selector

	private SocketChannel mScRelay = null; // 连接Relay的SocketChannel
	private SocketChannel mScIjetty = null; // 连接Ijetty的SocketChannel

	private InetSocketAddress mSaIjetty = null; // 连接Ijetty的InetSocketAddress
	private InetSocketAddress mSaRelay = null; // 连接Relay的InetSocketAddress

	private static final int BUFFSIZE = 1024 * 256; // 定义读取Relay/Ijetty数据的Buffer大小，单位字节
	private static final int SELECTORTIMEOUT = 60; // 定义Selector的超时时间，单位ms
	private static final int TIMETOTRYCON = 200; // 定义尝试进行Jetty服务器连接的次数
	private static final int TIMETOTRYRECON = 200; // 定义尝试进行Jetty服务器重新连接的次数
	/**
	 * With TIMETOTRYCON or TIMETOTRYRECON polls spaced MILLISECOND apart, a connect may wait about
	 * 200 × 200 ms = 40 s before it is reported as timed out.
	 */
	private static final int MILLISECOND = 200; // 定义每次尝试连接之间的等待时间，单位ms

	private ByteBuffer mRlytoJtybuff = null; // ByteBuffer:Relay->Jetty
	private ByteBuffer mJtytoRlybuff = null; // ByteBuffer:Jetty->Relay

	private WorkingState mState; // 连接池运行的状态
	private P2PMessage mInitMessage = null; // 保存主要任务命令的消息
	/**
	 * Set by prepareClose from another thread and by the loop itself; being atomic, the select
	 * loop sees the change on its next check.
	 */
	private AtomicBoolean isNeedClose = new AtomicBoolean(false); // 是否需要将资源进行释放的标记
	/**
	 * Goes to NEEDTO_RECONNECT when the Jetty channel hits end of stream, an IOException or is
	 * found closed; trytoReconnect sets it back on success or to RECONNECT_FAILED, which lets
	 * closeifNeed shut the relay side.
	 */
	private JettyReConnectState mJtyReConnectState = JettyReConnectState.STATE_NOT_NEEDTO_RECONNECT; // 是否需要重连Jetty的状态标记

	private String mTaskID; // 任务流ID

	/**
	 * Each flag records that an interest bit was already changed, so a pause or resume is applied
	 * once: the Ful flags mean OP_READ was removed from the reading side, and an Epy flag being
	 * false means OP_WRITE was added on the writing side.
	 */
	private boolean iBufFulRdfrJty = false; // Buffer(Ijetty)满标记
	private boolean iBufEpyWrtoJty = true; // Buffer(Ijetty)空标记
	private boolean iBufEpyWrtoRly = true; // Buffer(Relay)空标记
	private boolean iBufFulRdfrRly = false; // relay reads paused while Buffer(Relay->Jetty) is full

	/**
	 * Only computes addresses and the initial state; no channels are opened until run. A
	 * non-numeric relay port makes Integer.parseInt throw NumberFormatException here.
	 */
	public P2PUnBlockingHandler(P2PMessage init_msg) {
		Debug.i("\n" + "P2PUnBlockingHandler :" + init_msg.toString() + "\n");
		mTaskID = init_msg.getLocalTaskSid();
		mInitMessage = init_msg;

		// 初始化需要连接的Relay地址
		if (Utils.isUseProxy()) {
			// 通过代理进行连接
			mSaRelay = new InetSocketAddress(Utils.getProxyIP(),
					Utils.getProxyPort());
		} else {
			// 直接连接到Relay进行服务
			mSaRelay = new InetSocketAddress(mInitMessage.getRelayIP(),
					Integer.parseInt(mInitMessage.getRelayPort()));
		}

		// 初始化需要连接的Jetty地址
		mSaIjetty = new InetSocketAddress(Utils.IJETTYADDRESS, Utils.IJETTYPORT);
		mState = WorkingState.STATE_INIT; 
	}

	@Override
	public void run() {
		long entertime = System.currentTimeMillis();
		Debug.i("Task : " + mTaskID + " Enter .....");
		if (isNeedClose.get()) {
			Debug.i("Task : " + mTaskID + " run:isNeedClose == true.Exit..");
			return;
		}
		// Acceptance is reported before any connection is attempted; the matching terminate
		// message is sent from processClose.
		P2PTaskManager.getInstance()
				.sendAcceptInfo("accept", mInitMessage);
		// 1.数据处理
		processData();

		// 2.释放资源，自动进入STATE_TERMINATE状态
		processClose();

		long exittime = System.currentTimeMillis();
		Debug.i("Task : " + mTaskID + " Exit ....." + " using time : "
				+ (exittime - entertime) / 1000 + "S");
	}

	/**
	 * 任务的具体实现逻辑
	 */
	private void processData() {

		// 初始化Selector及对应的SocketChannel
		if (!processOpen()) {
			Debug.i("Task : " + mTaskID + " Init fail .....");
			return;
		}

		// The relay is connected first because processConnect sends the proxy connect or bind
		// request only for the relay in STATE_INIT; short-circuit evaluation means Jetty is not
		// tried when the relay fails. On failure any key already registered is cancelled, and
		// channels and selector are closed later in processClose.
		if (!processConnect(mScRelay, mSaRelay, ServerType.TYPE_RELAY,
				TIMETOTRYCON)
				|| !processConnect(mScIjetty, mSaIjetty, ServerType.TYPE_JETTY,
						TIMETOTRYCON)) {
			Debug.e("Task : " + mTaskID
					+ " Socket connect relay or jetty fail .....");
			releaseKeyifNeed(ServerType.TYPE_JETTY);
			releaseKeyifNeed(ServerType.TYPE_RELAY);
			return;
		}

		// 建立传输通道
		mRlytoJtybuff = ByteBuffer.allocate(BUFFSIZE);
		mJtytoRlybuff = ByteBuffer.allocate(BUFFSIZE);
		// The loop ends when a close is requested or the relay channel is no longer connected;
		// losing Jetty alone does not end it.
		while (!isNeedClose.get() && mScRelay.isConnected()) {

			// 每次select最多等待SELECTORTIMEOUT毫秒
			try {
				// A zero result also comes from the 60 ms timeout, which is how the loop rechecks
				// isNeedClose when there is no traffic.
				if (mSelector.select(SELECTORTIMEOUT) == 0) {
					continue;
				}
			} catch (ClosedSelectorException e) {
				Debug.e("Task : " + mTaskID
						+ " Selecotr was closed , task will be stop.");
				isNeedClose.set(true);
			} catch (ClosedChannelException e) {
				Debug.e("Task : " + mTaskID
						+ " Socket to relay or jetty was closed , task will be stop.");
				isNeedClose.set(true);
			} catch (IOException e) {
				Debug.e("Task : " + mTaskID
						+ " mSelector.select Meet error : \""
						+ e.getLocalizedMessage() + "\"");
			}
			// After a select failure the loop still walks whatever keys are in the selected set,
			// possibly none.
			Iterator<SelectionKey> iterator = mSelector.selectedKeys()
					.iterator();
			while (iterator.hasNext()) {
				SelectionKey key = iterator.next();
				// The Selector never removes handled keys from its selected set, so without this
				// the same key would be handled again on the next pass.
				iterator.remove();
				if (key.isValid() && key.isReadable()) {
					try {
						processReadfromRelayorJetty(key);
					} catch (ClosedByInterruptException e) {
						Debug.e("Task : " + mTaskID
								+ " Read from relay or jetty channel was interrupted.");
						key.cancel();
						isNeedClose.set(true);
					} catch (IOException e) {
						Debug.e("Task : "
								+ mTaskID
								+ " processReadfromRelayorJetty: "
								+ (ServerType) key.attachment()
								+ " Meet IOException : \""
								+ e.getLocalizedMessage() + "\"");
						key.cancel();
						try {
							key.channel().close();
						} catch (IOException ce) {
							ce.printStackTrace();
						}
						// A Jetty read error only flags a reconnect, which is tried on the next
						// successful read; a relay read error ends the task.
						if (key.attachment() == ServerType.TYPE_JETTY) {
							mJtyReConnectState = JettyReConnectState.STATE_NEEDTO_RECONNECT;
						} else {
							isNeedClose.set(true);
						}
					}
				}
				if (key.isValid()) {
					if (key.isWritable()) {
						try {
							// Writes wait for STATE_WORKING, so during the proxy handshake the
							// proxy's reply read into the Relay->Jetty buffer is not forwarded to
							// Jetty before it is cleared. A true result means bytes are still
							// pending and skips closeifNeed for this key on this pass.
							if (mState == WorkingState.STATE_WORKING
									&& processWritetoJettyorRelay(key)) {
								continue;
							}
						} catch (ClosedByInterruptException e) {
							Debug.e("Task : " + mTaskID
									+ " write to relay or jetty channel was interrupted.");
							key.cancel();
							isNeedClose.set(true);
						} catch (IOException e) {
							Debug.e("Task : "
									+ mTaskID
									+ " processWritetoJettyorRelay: "
									+ (ServerType) key.attachment()
									+ "  Meet IOException : \""
									+ e.getLocalizedMessage() + "\"");
						}
					}
					if (closeifNeed(key)) {
						Debug.e("Task : " + mTaskID
								+ " !key.isWritable(). closeifNeed: true");
						isNeedClose.set(true);
					}
				}
			}
		}
	}

	/**
	 * 尝试将一个SelectionKey进行关闭
	 * 
	 * @param key
	 * @return ture:已经关闭了key无效
	 */
	private boolean closeifNeed(SelectionKey key) {
		// Closes this key's channel when it is the Jetty side and the relay channel is already
		// closed, or when it is the relay side, the Jetty reconnect has failed and the Jetty
		// channel is closed.
		ServerType st = (ServerType) key.attachment();
		SocketChannel sc = (SocketChannel) key.channel();

		if (((st == ServerType.TYPE_JETTY) && (!mScRelay.isOpen()))
				|| (mJtyReConnectState == JettyReConnectState.STATE_RECONNECT_FAILED)
				&& (st == ServerType.TYPE_RELAY) && (!mScIjetty.isOpen())) {
			Debug.i(new StringBuilder("Task : ").append(mTaskID)
					.append(" closeifNeed Channel was closed  ")
					.append("TYPE_RELAY").toString());
			key.cancel();
			try {
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 初始化Selector以及Relay、Jetty对应的SocketChannel
	 * 
	 * @return ture:Selector及SocketChannel创建成功
	 */
	private boolean processOpen() {

		// Channels are created unconnected here; processConnect connects and registers them.
		try {
			mSelector = Selector.open();
			mScRelay = SocketChannel.open();
			mScIjetty = SocketChannel.open();

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 和目标远程连接进行socket连接
	 * 
	 * @param sc
	 * @param sa
	 * @param st
	 *            远程的类型
	 * @param trytime
	 *            尝试完成连接的最大次数，每次间隔MILLISECOND毫秒
	 * @return ture:socket连接成功
	 */
	private boolean processConnect(SocketChannel sc, SocketAddress sa,
			ServerType st, int trytime) {
		int time = 0;
		try {
			// Non-blocking mode lets connect return at once, and finishConnect is then polled
			// instead of blocking.
			sc.configureBlocking(false);
			sc.connect(sa);

			// Example with trytime 200: finishConnect is checked up to 201 times with 200 sleeps
			// of 200 ms between them, so about 40 s before giving up.
			while (!sc.finishConnect() && time < trytime) {
				Thread.sleep(MILLISECOND);
				time++;
			}

			// A time-out is reported only when the channel is still not connected after the
			// last poll.
			if (!sc.isConnected()) {
				Debug.e("processConnect connect to " + st + " time out...");
				if (st == ServerType.TYPE_JETTY) {
					mInitMessage.setError(
							ERROR_NUM_CONNECT_JETTY_FAILED, mTaskID
									+ " connect to jetty server failed.");
				} else {
					mInitMessage
							.setError(ERROR_NUM_CONNECT_RELAY_FAILED,
									mTaskID
											+ " connect to relay server failed.");
				}
				return false;
			}

			// Only OP_READ is registered; OP_WRITE is added later when a buffer gets data for this
			// side. The ServerType attachment is how every other method tells the two keys apart.
			sc.register(mSelector, SelectionKey.OP_READ, st);

		} catch (InterruptedException e) {
			Debug.e("Task : " + mTaskID
					+ " processConnect Meet error : \"" + e.getLocalizedMessage() + "\"");
			return false;
		} catch (ClosedChannelException e) {
			Debug.e("Task : " + mTaskID + " " + st
					+ " channel was closed\n" + "error: "
					+ e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Debug.e("Task : " + mTaskID
					+ " Connect " + st+ " processConnect Meet error : \"" + e.getLocalizedMessage() + "\"");
			// A refused connect fails as the time-out does.
			if (st == ServerType.TYPE_JETTY) {
				mInitMessage.setError(ERROR_NUM_CONNECT_JETTY_FAILED, mTaskID + " connect to jetty server failed.");
			} else {
				mInitMessage.setError(ERROR_NUM_CONNECT_RELAY_FAILED, mTaskID + " connect to relay server failed.");
			}
			return false;
		}
		
		// The relay's first connect starts the protocol on the new channel: through a proxy the
		// state waits in STATE_PROXY until the proxy's reply is confirmed in
		// processReadfromRelayorJetty, otherwise the bind request is sent and forwarding starts at
		// once. Jetty reconnects pass TYPE_JETTY, so they never change the state.
		if (WorkingState.STATE_INIT == mState
				&& ServerType.TYPE_RELAY == st) {
			// 需要向relay连接
			if (Utils.isUseProxy()) {
				P2PBindRequest.startConnect(mInitMessage, sc);
				// relay连接成功后，发送连接请求到相应的代理
				mState = WorkingState.STATE_PROXY;
			} else {
				P2PBindRequest.startBind(mInitMessage, sc);
				// 直接开始发送绑定请求到relay
				mState = WorkingState.STATE_WORKING;
			}
		}
		return true;
	}

	/**
	 * 发送到jetty或者relay的消息
	 * 
	 * @param key
	 *            要发送消息的那个通道
	 * @return true:写入后缓冲区仍有未发送的数据 false:缓冲区已发送完或为空
	 */
	private boolean processWritetoJettyorRelay(SelectionKey key)
			throws IOException {

		ServerType st = (ServerType) key.attachment();
		SocketChannel sc = (SocketChannel) key.channel();

		// Buffers stay in fill mode between calls, so position counts the bytes waiting to be sent
		// to this key's side.
		ByteBuffer mBuffer = getTypedBuffer(st, ReadorWrite.TYPE_WRITE);

		int position = mBuffer.position();
		if (position > 0) {
			mBuffer.flip();
			sc.write(mBuffer);
			// Writing to relay has just drained the Jetty->Relay buffer, so Jetty reads paused
			// while it was full are resumed; if the Jetty channel is gone, a reconnect is flagged
			// instead.
			if (st == ServerType.TYPE_RELAY && iBufFulRdfrJty) {
				if(mScIjetty.isOpen()){
					SelectionKey keyi = mScIjetty.keyFor(mSelector);
					// 将OP_READ加入Jetty的Filter,继续从Jetty进行读取Data
					keyi.interestOps(keyi.interestOps() | SelectionKey.OP_READ);
				}else{
					Debug.i("Task : " + mTaskID+  " Write to " + st
							+ ".mScIjetty close,set reconnect flag");
					mJtyReConnectState = JettyReConnectState.STATE_NEEDTO_RECONNECT;
				}
				iBufFulRdfrJty = false;
			} else if (st == ServerType.TYPE_JETTY && iBufFulRdfrRly) {
				if (mScRelay.isOpen()) {
					SelectionKey keyr = mScRelay.keyFor(mSelector);
					keyr.interestOps(keyr.interestOps() | SelectionKey.OP_READ);
				}
				iBufFulRdfrRly = false;
			}

			// Example: 1000 bytes pending and write sends 600; compact moves the 400 left to the
			// start and sets position to 400, so later reads append after them, and OP_WRITE stays
			// set.
			if (mBuffer.remaining() > 0) {
				mBuffer.compact();
				return true;
			}
			mBuffer.clear();

		} else {

			// With nothing to send, OP_WRITE is dropped so the selector stops waking for a
			// writable socket; the next read on the other side sets it again.
			if (st == ServerType.TYPE_JETTY) {
				if (!iBufEpyWrtoJty) {
					// Buffer(Ijetty)为空且当前已经写入Data到Jetty
					// 将OP_write从Jetty的Filter中取出
					key.interestOps(key.interestOps()
							& (~SelectionKey.OP_WRITE));
					iBufEpyWrtoJty = true;
				}
			} else {
				if (!iBufEpyWrtoRly) {
					// Buffer(Relay)为空且当前已经写入Data到Relay
					// 将OP_WRITE从Relay的Filter中取出
					key.interestOps(key.interestOps()
							& (~SelectionKey.OP_WRITE));
					iBufEpyWrtoRly = true;
				}
			}
		}
		return false;
	}

	/**
	 * 读取relay或jetty发送过来的消息
	 * 
	 * @param key
	 *            要读取消息的那个通道
	 * @return false:通道已关闭、进行了Jetty重连或代理连接失败
	 */
	private boolean processReadfromRelayorJetty(SelectionKey key)
			throws IOException {
		ServerType st = (ServerType) key.attachment();
		SocketChannel sc = (SocketChannel) key.channel();

		// Relay reads go into the Relay->Jetty buffer and Jetty reads into the Jetty->Relay
		// buffer, appended after any bytes not yet written.
		ByteBuffer mBuffer = getTypedBuffer(st, ReadorWrite.TYPE_READ);

		if (mBuffer.remaining() > 0) {
			// A return of -1 means the peer closed its end.
			if (sc.read(mBuffer) == -1) {
				// 对端已关闭连接
				key.cancel();
				sc.close();
				if (ServerType.TYPE_JETTY == st) {
					mJtyReConnectState = JettyReConnectState.STATE_NEEDTO_RECONNECT;
					return false;
				} else {
					mInitMessage.setError(
							ERROR_NUM_RELAY_SERVER_DISCONNECT, mTaskID
									+ " relay server interrupt socket");
					return false;
				}
			}

			// The pending Jetty reconnect runs here on the loop thread after a successful read;
			// false is returned whatever its outcome, and an IOException from it reaches the
			// caller's catch.
			if (mJtyReConnectState == JettyReConnectState.STATE_NEEDTO_RECONNECT) {
				trytoReconnect(ServerType.TYPE_JETTY);
				return false;
			}

			// The first data put into an empty buffer adds OP_WRITE on the opposite channel so the
			// data gets drained; the Epy flag keeps this to once until the writer empties the
			// buffer again.
			if (st == ServerType.TYPE_RELAY) {
				if (iBufEpyWrtoJty) {
					if(mScIjetty.isOpen()){
						// Buffer(Ijetty)为空且当前没有从Relay上读取Data
						// Filter中加入OP_WRITE
						SelectionKey keyj = mScIjetty.keyFor(mSelector);
						keyj.interestOps(keyj.interestOps() | SelectionKey.OP_WRITE);
					}else{
						Debug.i("Task : " + mTaskID+ " Read from " + st
							+ " mScIjetty close.set reconnect flag");
						mJtyReConnectState = JettyReConnectState.STATE_NEEDTO_RECONNECT;
					}
					iBufEpyWrtoJty = false;
				}
			} else if (st == ServerType.TYPE_JETTY) {
				if (iBufEpyWrtoRly) {
					// Buffer(Relay)为空且当前没有从Jetty上读取Data
					// Filter中加入OP_WRITE
					if(mScRelay.isOpen()){
						SelectionKey keyr = mScRelay.keyFor(mSelector);
						keyr.interestOps(keyr.interestOps() | SelectionKey.OP_WRITE);
					}
					iBufEpyWrtoRly = false;
				}
			}

			if (mState != WorkingState.STATE_WORKING) {
				// 处于代理socket连接状态
				if (ServerType.TYPE_RELAY == st
						&& WorkingState.STATE_PROXY == mState) {
					// The bytes just read from the proxy are checked as its reply to the connect
					// request; only once it is accepted is the bind request sent through the
					// tunnelled channel.
					if (!P2PBindRequest.confirmResult(mBuffer)) {
						// 代理服务器使用不正确
						Debug.i(mTaskID + " Connect to proxy fail ...");
						mInitMessage.setError(
								ERROR_NUM_CONNECT_PROXY_FAILED, mTaskID
										+ " send http connect to proxy server meet error.");
						isNeedClose.set(true);
						return false;
					} else {
						P2PBindRequest.startBind(mInitMessage, sc);

						// 清空mBuffer,已经过期的http头已经没有作用了
						mBuffer.clear();

						// 进入代理socket已连接成功状态
						mState = WorkingState.STATE_WORKING;
						return true;
					}

				}
			}
		} else {
			// The full side's reads are paused. OP_READ returns after the next write that makes room.
			if (st == ServerType.TYPE_JETTY) {
				if (!iBufFulRdfrJty) {
					// Buffer(Jetty->Relay)已经满
					// 将OP_READ从Jetty的Filter中取出
					key.interestOps(key.interestOps()
							& (~SelectionKey.OP_READ));
					iBufFulRdfrJty = true;
				}
			} else if (!iBufFulRdfrRly) {
				key.interestOps(key.interestOps()
						& (~SelectionKey.OP_READ));
				iBufFulRdfrRly = true;
			}
		}
		return true;
	}

	/**
	 * 关闭连接池
	 */
	private void processClose() {

		// STATE_TERMINATE is set before the channels and selector are closed, then the terminate
		// message is sent.
		mState = WorkingState.STATE_TERMINATE;
		try {
			if (mScRelay.isOpen())
				mScRelay.close();
			if (mScIjetty.isOpen())
				mScIjetty.close();

			if (mSelector.isOpen())
				mSelector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		sendTerminateXmppMessage();
	}

	private void sendTerminateXmppMessage() {
		// A task that set no error is reported as success; any error set during connect, read or
		// proxy handling is sent unchanged.
		if ((mInitMessage.getErrnum() == null)
				|| (mInitMessage.getReason() == null)) {
			mInitMessage.setError(ERROR_NUM_SUCCESS, "success");
		}
		P2PTaskManager.getInstance().sendTerminateInfo(mTaskID,
				"terminate", mInitMessage);
	}

	/**
	 * Example: a relay READ and a Jetty WRITE both get mRlytoJtybuff, which is how bytes read from
	 * relay reach Jetty; the other two combinations get mJtytoRlybuff.
	 */
	private ByteBuffer getTypedBuffer(ServerType st, ReadorWrite rw) {
		ByteBuffer mBuffer = null;

		if ((st == ServerType.TYPE_RELAY && rw == ReadorWrite.TYPE_READ)
				|| (st == ServerType.TYPE_JETTY && rw == ReadorWrite.TYPE_WRITE)) {
			mBuffer = mRlytoJtybuff;
		} else {
			mBuffer = mJtytoRlybuff;
		}
		return mBuffer;
	}

	private boolean trytoReconnect(ServerType st) throws IOException {

		// Acts only when the Jetty channel is closed; a closed channel cannot be reused, so a new
		// one is opened and connected with the reconnect try limit.
		if (st == ServerType.TYPE_JETTY && (!mScIjetty.isOpen())) {
			mScIjetty = SocketChannel.open();
			if (mSaIjetty == null) {
				mSaIjetty = new InetSocketAddress(Utils.IJETTYADDRESS, Utils.IJETTYPORT);
			}
			if (processConnect(mScIjetty, mSaIjetty, ServerType.TYPE_JETTY,
					TIMETOTRYRECON)) {
				mJtyReConnectState = JettyReConnectState.STATE_NOT_NEEDTO_RECONNECT;
				// If bytes for Jetty were waiting when the old channel was lost, OP_WRITE is set
				// on the new key so they get sent, since processConnect registered it with OP_READ
				// only.
				if (!iBufEpyWrtoJty) {
					SelectionKey keyj = mScIjetty.keyFor(mSelector);
					keyj.interestOps(keyj.interestOps() | SelectionKey.OP_WRITE);
				}
				return true;
			} else {
				if (mScIjetty.isOpen()) {
					mScIjetty.close();
				}
				releaseKeyifNeed(ServerType.TYPE_JETTY);
				// RECONNECT_FAILED lets closeifNeed close the relay channel, which ends the loop.
				mJtyReConnectState = JettyReConnectState.STATE_RECONNECT_FAILED;
			}
		}
		return false;
	}

	/**
	 * Cancels the selector registration of the chosen channel and returns true, or returns false
	 * when that channel has no key in this selector.
	 */
	private boolean releaseKeyifNeed(ServerType st) {
		SelectionKey key;
		if (st == ServerType.TYPE_JETTY) {
			key = mScIjetty.keyFor(mSelector);
		} else {
			key = mScRelay.keyFor(mSelector);
		}

		if (key != null) {
			key.cancel();
			return true;
		}

		return false;
	}

	@Override
	public void prepareClose() {
		Debug.i("Task : " + mTaskID + " prepareClose");
		// Only requests the stop; the loop thread notices it at its next check and does the
		// closing itself.
		isNeedClose.set(true);
	}
}
