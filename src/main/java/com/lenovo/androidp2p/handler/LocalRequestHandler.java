/*
 * Serves one local client connection by tunnelling it to a remote device through a relay server.
 * The thread sends an "init" message through LocalRequestServer.SendXmppMessage and waits up to 60
 * seconds for acceptWorking to report acceptance. It then connects to the relay, either directly
 * or through a proxy, and sends the bind request. After that, a single selector moves bytes both
 * ways between the local and relay channels, using one 256 KB buffer per direction and toggling
 * read and write interest to hold back a side whose buffer is full or empty. transferEnd closes
 * both channels and the selector, removes the task from its server, and sends "terminate" only
 * after a transfer that actually ran.
 */
package com.lenovo.androidp2p.handler;

import com.lenovo.androidp2p.P2PBindRequest;
import com.lenovo.androidp2p.P2PInit;
import com.lenovo.androidp2p.P2PMessage;
import com.lenovo.androidp2p.tools.Debug;
import com.lenovo.androidp2p.tools.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalRequestHandler extends Thread {
	/**
	 * Attached to each selection key so the handlers can tell the local channel from the relay
	 * channel.
	 */
	enum ServerType {TYPE_RELAY, Type_LOCAL};
	enum ReadorWrite {TYPE_READ, TYPE_WRITE};
	/**
	 * Moves from STATE_INIT either to STATE_PROXY, while the proxy's reply is awaited, or straight
	 * to STATE_WORKING, and to STATE_TERMINATE in transferEnd. Buffered data is written out only
	 * in STATE_WORKING.
	 */
	protected static enum WorkingState {STATE_INIT, STATE_PROXY, STATE_WORKING, STATE_TERMINATE};
	private static final int WAIT_ACCEPT_TIMEOUT = 60000;
	private static final String DEVICE_ID = "device_id";
	/**
	 * Passed to Selector.select, so the value is in milliseconds.
	 */
	private static final int SELECTORTIMEOUT = 60;
	/**
	 * Up to 200 finishConnect polls, 200 ms apart, so a pending relay connect is given about 40
	 * seconds.
	 */
	private static final int TIMETOTRYCON = 200;
	private static final int MILLISECOND = 200;
	private static final int BUFFSIZE = 1024 * 256;
	private String 				mTaskID 	  = null;
	private String 				mDeviceID 	  = null;
	private LocalRequestServer 	mServer 	  = null;
	private Selector 			mSelector 	  = null;
	private SocketChannel 		mScRelay 	  = null;
	private SocketChannel 		mScLocal 	  = null;
	private InetSocketAddress 	mSaRelay 	  = null;
	private ByteBuffer 			mRlytoLclbuff = null;
	private ByteBuffer 			mLcltoRlybuff = null;
	private P2PMessage 			mInitMessage  = null;
	/**
	 * Set by stopWorking, by a select error or by a rejected proxy reply. It is checked at the top
	 * of each pass of the transfer loop.
	 */
	private AtomicBoolean 		isNeedClose	= new AtomicBoolean(false);
	/**
	 * Monitor for the handshake between acceptWorking and run's timed wait. isAccepted is set and
	 * checked under it, so a notify that comes before the wait is not lost.
	 */
	private Object				mWaitObj	  = new Object();
	private AtomicBoolean 			isAccepted    = new AtomicBoolean(false);
	//	read buffer
	private boolean iBufFulRdfrLcl = false;
	//	write to WebClient select ops
	private boolean iBufEpyWrtoLcl = true;
	//	write to Relay client select ops
	private boolean iBufEpyWrtoRly = true;
	//	read from Relay paused while its buffer is full
	private boolean iBufFulRdfrRly = false;
	protected WorkingState mState = WorkingState.STATE_INIT;
	
	public LocalRequestHandler(String task_id, SocketChannel local_request, int target_port, LocalRequestServer server){
		mTaskID = task_id;
		mScLocal = local_request;
		mServer = server; 
		// The device id comes from the server registered for the target port. If no server is
		// registered there, mDeviceID stays null.
		LocalRequestServer lrs = P2PInit.getServer(target_port);
		if (lrs != null) {
			mDeviceID = lrs.getRemoteDeviceID();
		}
		mInitMessage = new P2PMessage("init");
		mInitMessage.setRelayIP(Utils.getRelayIP());
		mInitMessage.setRelayPort(Utils.getRelayPort());
		// The task id is used as both the relay token and the local task sid.
		mInitMessage.setRelayToken(task_id);
		mInitMessage.setLocalTaskSid(task_id);
		mInitMessage.setTargetPort(target_port);
	}

	/**
	 * Called from another thread when the remote side accepts. The remote sid is stored before the
	 * flag is set, so run finds it once woken.
	 */
	public void acceptWorking(String remote_sid){
		mInitMessage.setRemoteTaskSid(remote_sid);
		synchronized (mWaitObj){
			isAccepted.set(true);
			mWaitObj.notify();
		}
	}
	
	public void stopWorking(){
		isNeedClose.set(true);
	}
	
	private void initMessageAndRelayAddr(){
		mInitMessage.setToDevID(mDeviceID);
		// With a proxy, the socket connects to the proxy address. The relay address stays in
		// mInitMessage, which is later passed to P2PBindRequest.startConnect.
		if(Utils.isUseProxy()){
			mSaRelay = new InetSocketAddress(Utils.getProxyIP(),Utils.getProxyPort());
		}else{
			// The relay port is held as a string. A non-numeric value throws NumberFormatException
			// out of run.
			mSaRelay = new InetSocketAddress(mInitMessage.getRelayIP(), Integer.parseInt(mInitMessage.getRelayPort()));
		}
	}
	private boolean transferInit(){
		boolean result = true;
		try {
			mScRelay = SocketChannel.open();
			mSelector = Selector.open();
			// Only the local channel is registered here. The relay channel joins the selector
			// after its connect completes.
			mScLocal.configureBlocking(false);
			mScLocal.register(mSelector, SelectionKey.OP_READ,ServerType.Type_LOCAL );
		} catch (IOException e) {
			Debug.e("Local request "+ mTaskID + " transfer init fail ...\n"+ e.getMessage() + "\n");
			result =  false;
		}
		return result;
	}
	@Override
	public void run(){
		Debug.i("Local request "+ mTaskID + " Enter .....");
		// 1. set init message target device and relay address
		initMessageAndRelayAddr();
		// 2. send handler request
		LocalRequestServer.SendXmppMessage("init", mInitMessage);

		synchronized (mWaitObj) {
			try {
				// The isAccepted check skips the wait when acceptance arrived first. A timeout and
				// a spurious wakeup both fall through to the check below.
				if (!isAccepted.get()) mWaitObj.wait(LocalRequestHandler.WAIT_ACCEPT_TIMEOUT);  // ms
			} catch (InterruptedException e) {
				// An interrupt returns at once, skipping transferEnd and its task removal.
				return;
			}
		}
		if(!isAccepted.get()){
			// Not accepted in time, so the handler cleans up without sending a terminate message.
			transferEnd(false);
			Debug.i("Local request "+ mTaskID + " not accepted, Exit .....");
			return;
		}
		// 3. process handler
		// create socket to local and relay server;
		if (!transferInit()) {
			mState = WorkingState.STATE_TERMINATE;
			transferEnd(false);
		} else if(!connectRelayServer()){
			Debug.i("Local request "+ mTaskID + " connect relay server fail");
			transferEnd(false);
		}else{
			// Blocks until isNeedClose is set. This is the only path that sends the terminate
			// message.
			transferWorking();
			transferEnd(true);
			Debug.i("Local request "+ mTaskID + " Exit .....");
		}
	}
	private boolean connectRelayServer(){
		boolean result = false;
		int time = 0;
		try {
			mScRelay.configureBlocking(false);
			mScRelay.connect(mSaRelay);
			// finishConnect returns true once connected. A refused connection throws IOException,
			// which is caught below, rather than returning false.
			while(!mScRelay.finishConnect() && time < TIMETOTRYCON){
				Thread.sleep(MILLISECOND);
				time++;
			}
			// The connect failed only if the channel is still not connected after the last try.
			// Error code 4 is recorded in the init message.
			if(!mScRelay.isConnected()){
				//set Message error info
				mInitMessage.setError(P2PTaskRunnable.ERROR_NUM_CONNECT_RELAY_FAILED, mTaskID + " connect to relay server failed.");
				return result;
			}
			mScRelay.register(mSelector, SelectionKey.OP_READ,ServerType.TYPE_RELAY);
		} catch (InterruptedException e) {
			return result;
		} catch (ClosedChannelException e){
			Debug.e("Local request "+ mTaskID + " relay channel was closed\n" + "error: " + e.getLocalizedMessage());
			return result;
		} catch (IOException e) {
			Debug.e("Local request "+ mTaskID + " Connect relay processConnect Meet error : \"" + e.getLocalizedMessage() +"\"");
			return result;
		}
		// On the proxy path the bind is sent later, after the proxy's reply is read in
		// processReadfromRelayorLocal.
		if (WorkingState.STATE_INIT == mState) {
			if (Utils.isUseProxy()) {
				P2PBindRequest.startConnect(mInitMessage, mScRelay);
				mState = WorkingState.STATE_PROXY;
			} else {
				P2PBindRequest.startLocalRequestBind(mInitMessage, mScRelay);
				mState = WorkingState.STATE_WORKING;
			}
		}
		return true;
	}
	private void transferWorking() {
		// 256k buffer for each direction
		mRlytoLclbuff = ByteBuffer.allocate(BUFFSIZE);
		mLcltoRlybuff = ByteBuffer.allocate(BUFFSIZE);

		while (!isNeedClose.get()) {
			try {
				// Zero means the timeout passed with no ready keys. The loop then notices channels
				// closed elsewhere, for example one closed at end of stream while reading.
				if (mSelector.select(SELECTORTIMEOUT) == 0) {
					if (!(mScRelay.isOpen() && mScLocal.isOpen())) {
						isNeedClose.set(true);
					}
					continue;
				}
			} catch (Exception e) {
				isNeedClose.set(true);
				Debug.e("Local request "+ mTaskID + " mSelector meet error : \"" + e.getMessage() +"\"");
			}
			Iterator<SelectionKey> iterator = mSelector.selectedKeys()
					.iterator();
			while (iterator.hasNext()) {
				SelectionKey key = iterator.next();
				// The selector never clears its selected set itself, so a key left in it would be
				// handled again on the next pass.
				iterator.remove();
				ServerType st = null;
				// A key can be both readable and writable, so both branches may run in one pass.
				// isValid is checked again before the write because the read may have cancelled
				// the key.
				if(key.isValid() && key.isReadable() ){
					st = (ServerType) key.attachment();
					try{
						processReadfromRelayorLocal(key);
					}catch(IOException e){
						// Cancelling drops this channel from the selector without closing it.
						key.cancel();
						Debug.e("Local request "+ mTaskID + " read from " + st +" meet error : \"" + e.getMessage() +"\"");
					}
				}
				if (key.isValid() && key.isWritable()) {
					st = (ServerType) key.attachment();
					try{
						processWritetoLocalorRelay(key);
					}catch(Exception e){
						key.cancel();
						Debug.e("Local request "+ mTaskID + " write to " + st + " meet error : \"" + e.getMessage() +"\"");
					}
				}
			}
		}
	}
	/**
	 * Sends buffered bytes on the writable channel. The local channel drains mRlytoLclbuff and the
	 * relay channel drains mLcltoRlybuff; both buffers hold data from index 0 up to their
	 * position. After a write, it restores read interest on the opposite channel if that channel's
	 * reads were paused by a full buffer. An empty buffer removes write interest, so the selector
	 * stops reporting an idle writable channel. Returns true only when bytes remain unsent.
	 */
	private boolean processWritetoLocalorRelay(SelectionKey key)
			throws IOException {
		ServerType st = (ServerType) key.attachment();
		SocketChannel sc = (SocketChannel) key.channel();
		ByteBuffer mBuffer = getTypedBuffer(st, ReadorWrite.TYPE_WRITE);
		boolean result = false;
		int position = mBuffer.position();
		if (position > 0) {
			// While the proxy or bind handshake is pending, buffered data stays in place and write
			// interest stays set.
			if(mState ==  WorkingState.STATE_WORKING){
				mBuffer.flip();
				sc.write(mBuffer);
				// Writing to the relay frees space in mLcltoRlybuff, so local reads paused on a
				// full buffer can resume.
				if (st == ServerType.TYPE_RELAY && iBufFulRdfrLcl) {
					if (mScLocal.isOpen()) {
						SelectionKey keyl = mScLocal.keyFor(mSelector);
						if (null != keyl) {
							try {
								keyl.interestOps(keyl.interestOps()
										| SelectionKey.OP_READ);
							} catch (CancelledKeyException e) {
								Debug.d("set key writable but key has canceled...");
								return result;
							}
						}
					}
					iBufFulRdfrLcl = false;
				} else if (st == ServerType.Type_LOCAL && iBufFulRdfrRly) {
					if (mScRelay.isOpen()) {
						SelectionKey keyr = mScRelay.keyFor(mSelector);
						if (null != keyr) {
							try {
								keyr.interestOps(keyr.interestOps()
										| SelectionKey.OP_READ);
							} catch (CancelledKeyException e) {
								Debug.d("set key writable but key has canceled...");
								return result;
							}
						}
					}
					iBufFulRdfrRly = false;
				}
				if (mBuffer.remaining() > 0) {
					// compact moves the unsent rest to the front. For example, 1000 buffered and
					// 600 written leaves 400 bytes at index 0 with position 400, ready for more
					// reads.
					mBuffer.compact();
					result = true;
				} else {
					mBuffer.clear();
				}
			}
		} else if (st == ServerType.Type_LOCAL){
			// The flag is false while write interest is set, so interest is removed only once. The
			// next read sets it again.
			if(iBufEpyWrtoLcl == false){
				try {
					key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
				} catch (CancelledKeyException e) {
					Debug.d("set key writable but key has canceled...");
					return result;
				}
				iBufEpyWrtoLcl = true;
			}
		}else{
			if(iBufEpyWrtoRly == false){
				try {
					key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
				} catch (CancelledKeyException e) {
					Debug.d("set key writable but key has canceled...");
					return result;
				}
				iBufEpyWrtoRly = true;
			}
		}
		return result;
	}
	
	/**
	 * Reads from the ready channel into the buffer for its direction: relay data goes into
	 * mRlytoLclbuff and local data into mLcltoRlybuff. After a read, it turns on write interest
	 * for the opposite channel if that interest was off, so the data gets forwarded. On the proxy
	 * path, the first relay read is the proxy's reply. If P2PBindRequest.confirmResult accepts it,
	 * the bind request is sent and the reply is discarded; otherwise the error is recorded and the
	 * transfer stops. A read of -1 cancels the key and closes the channel.
	 */
	private boolean processReadfromRelayorLocal(SelectionKey key)
			throws IOException {
		ServerType st = (ServerType) key.attachment();
		SocketChannel sc = (SocketChannel) key.channel();
		ByteBuffer mBuffer = getTypedBuffer(st, ReadorWrite.TYPE_READ);
		boolean result = false;
		// A full buffer skips the read. Read interest is then removed below until the matching
		// write makes room.
		if( mBuffer.remaining() > 0){
			// Closing this channel lets the idle-select check in transferWorking end the loop.
			if (sc.read(mBuffer) == -1) {
				key.cancel();
				sc.close();
				return result;
			}
			if (st  == ServerType.TYPE_RELAY) {
				// A true flag means write interest on the local key is off. It is turned on once
				// here and the flag is cleared, so later reads skip this step.
				if (iBufEpyWrtoLcl) {
					if (mScLocal.isOpen()) {
						SelectionKey keyl = mScLocal.keyFor(mSelector);
						if (null != keyl) {
							try {
								keyl.interestOps(keyl.interestOps()
										| SelectionKey.OP_WRITE);
							} catch (CancelledKeyException e) {
								Debug.d("set key writable but key has canceled...");
								return result;
							}
						}
					}else{
						Debug.i("Local request "+ mTaskID + " Read from " + st + " mScIjetty close.set reconnect flag");
					}
					iBufEpyWrtoLcl = false;
				}
			}else if(st  == ServerType.Type_LOCAL){
				if (iBufEpyWrtoRly) {
					if(mScRelay.isOpen()){
						SelectionKey keyr = mScRelay.keyFor(mSelector);
						if (null != keyr) {
							try {
								keyr.interestOps(keyr.interestOps()
										| SelectionKey.OP_WRITE);
							} catch (CancelledKeyException e) {
								Debug.d("set key writable but key has canceled...");
								return result;
							}
						}
					}
					iBufEpyWrtoRly = false;
				}
			}
			// Without a proxy the state is already STATE_WORKING, so this applies only to the
			// relay's reply on the proxy path.
			if (mState != WorkingState.STATE_WORKING &&
					ServerType.TYPE_RELAY == st) {
					if (WorkingState.STATE_PROXY == mState) {
						if (!P2PBindRequest.confirmResult(mBuffer)) {
							Debug.i("Local request "+ mTaskID + " Connect to proxy fail ...");
							mInitMessage.setError(P2PTaskRunnable.ERROR_NUM_CONNECT_PROXY_FAILED, mTaskID + " send http connect to proxy server meet error.");
							isNeedClose.set(true);
							return result;
						}
						P2PBindRequest.startLocalRequestBind(mInitMessage, sc);
						// Clearing the reply leaves nothing to send, so the next write event on
						// the local key just drops its write interest.
						mBuffer.clear();
						mState = WorkingState.STATE_WORKING;
						return true;
					}
			}
		} else if (st == ServerType.Type_LOCAL) {
			if(iBufFulRdfrLcl == false){
				try{
					key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
				}catch (CancelledKeyException e){
					Debug.d("set key writable but key has canceled...");
					return result;
				}
				iBufFulRdfrLcl = true;
			}
		} else if (!iBufFulRdfrRly) {
			try{
				key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
			}catch (CancelledKeyException e){
				Debug.d("set key writable but key has canceled...");
				return result;
			}
			iBufFulRdfrRly = true;
		}
		return true;
	}
	/**
	 * Closes this key's channel when the other side's channel is already closed, and returns true
	 * if it did so.
	 */
	private boolean closeifNeed(SelectionKey key) {
		ServerType st = (ServerType) key.attachment();
		SocketChannel sc = (SocketChannel) key.channel();
		if( st  == ServerType.Type_LOCAL  && !mScRelay.isOpen() ||
			st == ServerType.TYPE_RELAY  && !mScLocal.isOpen()){
			key.cancel();
			try {
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	/**
	 * Closes the relay channel, the local channel and the selector, drops both buffers, and
	 * removes the task from mServer. An IOException from one close skips the later closes and the
	 * buffer release, but the task is still removed.
	 */
	private void transferEnd(boolean sendTerminate) {
		mState =  WorkingState.STATE_TERMINATE;
		try {
			if( mScRelay != null && mScRelay.isOpen() ){
				mScRelay.close();
			}
			if( mScLocal != null && mScLocal.isOpen() ){
				mScLocal.close();
			}
			if( mSelector != null && mSelector.isOpen() ){
				mSelector.close();
			}
			mRlytoLclbuff = null;
			mLcltoRlybuff = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		mServer.removeTask(mTaskID);
		if (sendTerminate) {
			LocalRequestServer.SendXmppMessage("terminate", mInitMessage);
		}
	}
	/**
	 * Returns null if the charset name is rejected.
	 */
	private String decodePercent(String value) {
		String decoded = null;
		try {
			decoded = URLDecoder.decode(value, "UTF8");
		} catch (UnsupportedEncodingException uee) {
		}
		return decoded;
	}
	
	/**
	 * Parses the first line of an HTTP-style request held in the buffer: the method token first,
	 * then the URL's query parameters, which are percent-decoded. Parameter names are lowercased
	 * before decoding. A device_id parameter becomes mDeviceID, and the relay address is then
	 * recomputed. For example, "GET /p?Device_ID=ab%20c HTTP/1.1\r\nHost: h" sets mDeviceID to "ab
	 * c". Returns false when the line has no tokens, has no URL, or lacks a device_id parameter.
	 */
	private boolean handleRequest(ByteBuffer request) {
		String str_request = new String( request.array());
		byte[] buf = str_request.trim().getBytes();
		int splitbyte = 0;
		// Scans for the first CRLF and leaves splitbyte just past it.
		while ( splitbyte + 1 < buf.length) {
			if( '\r' == buf[splitbyte] && '\n' == buf[splitbyte + 1] ){
				splitbyte += 2;
				break;
			}
			splitbyte++;
		}
		if (splitbyte < buf.length) {
			HashMap<String, String> parms = new HashMap<String, String>();
			String header_line = str_request.substring(0, splitbyte);
			StringTokenizer st = new StringTokenizer(header_line);
			if (st.hasMoreTokens()) {
				parms.put("method", st.nextToken());
			} else {
				return false;
			}
			if (st.hasMoreTokens()) {
				String task_url = st.nextToken();
				int qmi = task_url.indexOf('?');
				if (qmi >= 0) {
					String uri_parms = task_url.substring(qmi + 1);
					if(uri_parms == null){
						return false;
					}
					StringTokenizer st_parms = new StringTokenizer(uri_parms, "&");
					while (st_parms.hasMoreTokens()) {
						String e = st_parms.nextToken();
						int sep = e.indexOf('=');
						if (sep >= 0) {
							// A parameter with no '=' is stored with an empty value.
							parms.put(decodePercent(e.substring(0, sep).toLowerCase()).trim(),decodePercent(e.substring(sep + 1)));
						} else {
							parms.put(decodePercent(e).trim(), "");
						}
					}
				}
				mDeviceID = parms.get(DEVICE_ID);
				if(mDeviceID != null){
					initMessageAndRelayAddr();
				}else{
					return false;
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Relay reads and local writes share mRlytoLclbuff. Local reads and relay writes share
	 * mLcltoRlybuff.
	 */
	private ByteBuffer getTypedBuffer(ServerType st, ReadorWrite rw) {
		// Any other pairing, including a null type, gets mLcltoRlybuff.
		ByteBuffer mBuffer = null;
		if(  (st == ServerType.TYPE_RELAY && rw == ReadorWrite.TYPE_READ ) ||
			 (st == ServerType.Type_LOCAL && rw == ReadorWrite.TYPE_WRITE)){
			mBuffer = mRlytoLclbuff;
		}else{
			mBuffer = mLcltoRlybuff;
		}
		return mBuffer;
	}
}
