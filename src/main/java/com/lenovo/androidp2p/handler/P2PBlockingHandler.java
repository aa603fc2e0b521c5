/*
 * Carries one peer-to-peer session between the local Jetty address and a relay server using
 * blocking sockets. run sends an accept message, then connects to Jetty and to the relay, or to
 * the proxy when Utils.isUseProxy is set. Through the proxy it does a connect exchange before
 * sending the bind request. It then starts one pipe thread per direction, sharing a two-party
 * CyclicBarrier, and waits for both to finish. Every path ends with a terminate message carrying
 * the error recorded in mInitMessage, and with both channels closed. prepareClose may be called
 * from another thread; the volatile mStatus and pipe fields coordinate the two threads.
 */
package com.lenovo.androidp2p.handler;

import com.lenovo.androidp2p.P2PBindRequest;
import com.lenovo.androidp2p.P2PMessage;
import com.lenovo.androidp2p.P2PTaskManager;
import com.lenovo.androidp2p.tools.Debug;
import com.lenovo.androidp2p.tools.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CyclicBarrier;

public class P2PBlockingHandler implements P2PTaskRunnable {
	/**
	 * STATUS_WORING is set only just before the pipes start; STATUS_STOP set by prepareClose
	 * before that makes run skip the pipes.
	 */
	enum HandlerStatus {
		STATUS_INIT, STATUS_WORING, STATUS_ERROR, STATUS_STOP
	}

	private String mTaskID;
	private InetSocketAddress mSaRelay;
	private InetSocketAddress mSaIjetty;
	private SocketChannel mScRelay;
	private SocketChannel mScIjetty;
	private P2PMessage mInitMessage;
	/**
	 * Volatile because prepareClose reads these from another thread while run creates and clears
	 * them.
	 */
	private volatile JettyBlockingPipe mJettyPipe;
	private volatile RelayBlockingPipe mRelayPipe;
	/**
	 * Written by run and by prepareClose on different threads.
	 */
	private volatile HandlerStatus mStatus = HandlerStatus.STATUS_INIT;
	private CyclicBarrier mCyclicBarrier;

	/**
	 * The relay port arrives as a string and is parsed with parseInt, so a non-numeric value
	 * throws NumberFormatException here.
	 */
	public P2PBlockingHandler(P2PMessage init_msg) {
		mTaskID = init_msg.getLocalTaskSid();
		mInitMessage = init_msg;
		// In proxy mode the relay socket connects to the proxy address rather than the relay
		// address in the message.
		if (Utils.isUseProxy()) {
			mSaRelay = new InetSocketAddress(Utils.getProxyIP(), Utils.getProxyPort());
		} else {
			mSaRelay = new InetSocketAddress(mInitMessage.getRelayIP(), Integer.parseInt(mInitMessage.getRelayPort()));
		}
		mSaIjetty = new InetSocketAddress(Utils.IJETTYADDRESS, Utils.IJETTYPORT);
	}

	@Override
	public void run() {
		// 1, send accept message
		sendAcceptXmppMessage();

		// 2, connect to jetty and relay
		if (!processPrepare()) {
			mStatus = HandlerStatus.STATUS_ERROR;
			sendTerminateXmppMessage();
			processClean();
		} else if (!processBegin()) {
			mStatus = HandlerStatus.STATUS_ERROR;
			sendTerminateXmppMessage();
			processClean();
		} else {
			// 3, pipe data between jetty and relay flow
			if (mStatus == HandlerStatus.STATUS_INIT) {
				mStatus = HandlerStatus.STATUS_WORING;
				processWorking();
			}
			// 4,clean close
			sendTerminateXmppMessage();
			processClean();
		}
	}

	public void prepareClose() {
		// STOP is set only before the pipes have started or after an error, so a working session
		// keeps its status while its pipes are stopped.
		if (mStatus == HandlerStatus.STATUS_INIT || mStatus == HandlerStatus.STATUS_ERROR) {
			mStatus = HandlerStatus.STATUS_STOP;
		}
		processClose();
	}

	private void sendAcceptXmppMessage() {
		P2PTaskManager.getInstance().sendAcceptInfo("accept", mInitMessage);
	}

	private void sendTerminateXmppMessage() {
		// When no error has been recorded, the terminate message reports success as 0 and
		// "success".
		if (mInitMessage.getErrnum() == null || mInitMessage.getReason() == null) {
			mInitMessage.setError(ERROR_NUM_SUCCESS, ERROR_REASON_SUCCESS);
		}
		P2PTaskManager.getInstance().sendTerminateInfo(mTaskID, "terminate", mInitMessage);
	}

	private boolean connectToJetty() {
		try {
			if (mScIjetty != null) {
				mScIjetty.isConnected();
			}
			mScIjetty = SocketChannel.open();
			mScIjetty.configureBlocking(true);
			mScIjetty.connect(mSaIjetty);
		} catch (SocketTimeoutException e) {
			mInitMessage.setError(ERROR_NUM_CONNECT_JETTY_FAILED, mTaskID + ERROR_REASON_CONNECT_JETTY_FAILE);
			return false;
		} catch (IOException e) {
			Debug.e(mTaskID + " can't connect to Jetty ...");
			mInitMessage.setError(ERROR_NUM_CONNECT_JETTY_FAILED, mTaskID + ERROR_REASON_CONNECT_JETTY_FAILE);
			return false;
		}
		return true;
	}

	private boolean connectToRelay() {
		try {
			mScRelay = SocketChannel.open();
			mScRelay.configureBlocking(true);
			mScRelay.connect(mSaRelay);
		} catch (SocketTimeoutException e) {
			Debug.e(mTaskID + " connect to Relay timeout ...");
			mInitMessage.setError(ERROR_NUM_CONNECT_RELAY_FAILED, mTaskID + ERROR_REASON_CONNECT_RELAY_FAILE);
			return false;
		} catch (IOException e) {
			Debug.e(mTaskID + " can't connect to Relay ...");
			mInitMessage.setError(ERROR_NUM_CONNECT_RELAY_FAILED, mTaskID + ERROR_REASON_CONNECT_RELAY_FAILE);
			return false;
		}
		return true;
	}

	private boolean processPrepare() {
		// Short-circuit: the relay is not tried if Jetty fails, and the open Jetty channel is
		// later closed by processClean.
		if (connectToJetty() && connectToRelay()) {
			// Two parties, matching the two pipe threads given this barrier in processWorking.
			this.mCyclicBarrier = new CyclicBarrier(2);
			return true;
		}
		return false;
	}

	private boolean processBegin() {
		if (Utils.isUseProxy()) {
			// Proxy path: send the connect request, do a single read of the reply into up to 1024
			// bytes, and bind only if confirmResult accepts it.
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			P2PBindRequest.startConnect(mInitMessage, mScRelay);
			try {
				mScRelay.read(buffer);
			} catch (IOException e) {
				Debug.e("" + mTaskID + "'s  'P2PBlokingHandler' meet error " + e.getLocalizedMessage());
				mInitMessage.setError(ERROR_NUM_CONNECT_PROXY_FAILED, mTaskID + ERROR_REASON_CONNECT_PROXY_FAILED);
				return false;
			}
			if (!P2PBindRequest.confirmResult(buffer)) {
				Debug.i("" + mTaskID + " Connect to proxy fail ...");
				mInitMessage.setError(ERROR_NUM_CONNECT_PROXY_FAILED,
						mTaskID + ERROR_REASON_CONNECT_PROXY_FAILED);
				return false;
			}
			P2PBindRequest.startBind(mInitMessage, mScRelay);
		} else {
			P2PBindRequest.startBind(mInitMessage, mScRelay);
		}
		return true;
	}

	private void processWorking() {
		// If either channel is missing, the task is recorded as cancelled and no pipe is started.
		if (mScIjetty == null || mScRelay == null) {
			mInitMessage.setError(ERROR_NUM_USER_CANCLE, ERROR_REASON_USER_CANCLE + mTaskID);
			return;
		}

		mJettyPipe = new JettyBlockingPipe(mInitMessage, mCyclicBarrier, mScIjetty, mScRelay);
		mRelayPipe = new RelayBlockingPipe(mInitMessage, mCyclicBarrier, mScRelay, mScIjetty);

		mJettyPipe.start();
		mRelayPipe.start();

		try {
			Debug.i("" + mTaskID + " wait relay pipe stop ...");
			// Both joins must return before run sends terminate and closes the channels the pipes
			// use.
			mRelayPipe.join();
			Debug.i("" + mTaskID + " relay pipe stopeded ...");
			Debug.i("" + mTaskID + " wait jetty pipe stop ...");
			mJettyPipe.join();
			Debug.i("" + mTaskID + " jetty pipe stoped ...");
		} catch (InterruptedException e) {
			// When interrupted, the pipes are told to stop; run still goes on to terminate and
			// cleanup.
			Debug.e(mTaskID + "'s  P2PBlokingHandler thread was interrupted by other thread.");
			processClose();
		}

	}

	private void processClose() {
		if (mJettyPipe != null) {
			mJettyPipe.processStop();
		}
		if (mRelayPipe != null) {
			mRelayPipe.processStop();
		}
	}

	/**
	 * Drops all references and closes both channels; a failed close is only logged.
	 */
	private void processClean() {
		mJettyPipe = null;
		mRelayPipe = null;
		mSaIjetty = null;
		mSaRelay = null;
		closeChannel(mScIjetty);
		closeChannel(mScRelay);
		mScIjetty = null;
		mScRelay = null;
	}

	private void closeChannel(SocketChannel channel) {
		if (channel == null) {
			return;
		}
		try {
			channel.close();
		} catch (IOException e) {
			Debug.e(mTaskID + " close channel failed ...");
		}
	}
}
