/*
 * Copies bytes one way, from an input socket channel to an output socket channel, on its own
 * thread. The thread first waits on a shared CyclicBarrier so it starts together with the
 * barrier's other parties. It then loops, reading up to 1024 bytes and writing all of them out,
 * until end of stream, a read or write error, or a stop request. processStop, called from another
 * thread, clears the running flag and closes the input channel. When the loop ends on its own, the
 * thread closes the input itself. In either case it then drops its output channel and buffer.
 */
package com.lenovo.androidp2p.handler;

import com.lenovo.androidp2p.P2PMessage;
import com.lenovo.androidp2p.tools.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

public class JettyBlockingPipe extends Thread {
	/**
	 * Cleared by processStop or at the end of the loop. run uses it to tell whether the input has
	 * already been closed from outside.
	 */
	private AtomicBoolean running = null;
	private CyclicBarrier mCBarrier = null;
	private SocketChannel mInChannel = null;
	private SocketChannel mOutChannel = null;
	private ByteBuffer mBuffer = null;
	
	public JettyBlockingPipe(P2PMessage init_msg, CyclicBarrier c_barrier,SocketChannel in_channel, SocketChannel out_channel){
		mCBarrier = c_barrier;
		mInChannel = in_channel;
		mOutChannel = out_channel;
		mBuffer = ByteBuffer.allocate(1024);
		running = new AtomicBoolean(true);
	}
	
	@Override
	public void run() {
		super.run();
		try {
			// Errors here are only logged, so the copy loop still runs if the barrier broke or the
			// wait was interrupted.
			mCBarrier.await();
		} catch (InterruptedException e) {
			Debug.e("JettyBlockingPipe meet error " + e.getLocalizedMessage());
		} catch (BrokenBarrierException e) {
			Debug.e("JettyBlockingPipe meet error " + e.getLocalizedMessage());
		}
		
        while (running.get()){
        	mBuffer.clear();
			// A local copy means the null check, the open check and the read all use one
			// reference, even if processClose sets mInChannel to null from another thread.
			SocketChannel in_channel = mInChannel;
			if (in_channel == null || !in_channel.isOpen()) {
				break;
			}
			try {
				int count = in_channel.read(mBuffer);
				// A negative count means end of stream. A read of zero bytes simply loops again.
				if(0 > count){
					Debug.i("JettyBlockingPipe: jetty server socket was closed.");
					break;
				}
			}catch (AsynchronousCloseException e) {
				Debug.e("JettyBlockingPipe: jetty client socket was closed.");
				break;
			} catch (IOException e) {
				String err_msg = e.getLocalizedMessage();
				Debug.e("JettyBlockingPipe: jetty client read option meet error \"" + err_msg +"\"");
				break;
			}
			mBuffer.flip();
			try {
				// write may send only part of the buffer, so it repeats until every byte read is
				// out. For example, 1024 read and 600 written leaves 424 for the next call.
				while (mBuffer.hasRemaining()) {
					mOutChannel.write(mBuffer);
				}
			}catch (ClosedChannelException e) {
				Debug.i("JettyBlockingPipe: relay client socket was closed.");
				break;
			} catch (IOException e) {
				Debug.i("JettyBlockingPipe: relay server socket was closed.");
				break;
			}
		}
		// Still true only when the loop ended by itself. After processStop the flag is false and
		// the input was already closed there.
		if(running.get()){
			running.set(false);
			processClose();
		}
		processClean();
	}
	private void processClean() {
		mOutChannel = null;
		if(mBuffer != null){
			mBuffer.clear();
			mBuffer = null;
		}
	}
	private void processClose() {
		try {
			// mInChannel is set to null once closed, so lock on the pipe itself
			synchronized (this) {
				if(mInChannel != null && mInChannel.isOpen()){
					mInChannel.close();
					mInChannel = null;
				}
			}
		} catch (IOException e) {
			Debug.e("JettyBlockingPipe meet error " + e.getLocalizedMessage());
		}
	}
	protected void processStop(){
		running.set(false);
		processClose();
	}
}
