/*
 * Copies bytes one way from an input SocketChannel to an output SocketChannel on its own thread,
 * with blocking reads and writes through a 1 KB buffer. The thread first waits on the
 * CyclicBarrier, then repeats read and write until end of stream, an I/O error, a closed or
 * missing input, or processStop clearing running. On leaving it closes the input channel if no
 * stop was requested, then drops its references to the output channel and the buffer; the output
 * channel itself is not closed here.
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

public class RelayBlockingPipe extends Thread {

	private ByteBuffer mBuffer = null; // 管道使用的ByteBuffer
	private SocketChannel mInChannel; // 输入Pipe的SorucChannel
	private SocketChannel mOutChannel; // 输出Pipe的DestChannel

	private AtomicBoolean running;
	private CyclicBarrier mCBarrier; // 控制同步的CyclicBarrier

	public RelayBlockingPipe(P2PMessage init_msg, CyclicBarrier c_barrier,
			SocketChannel in_channel, SocketChannel out_channel) {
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
			// Copying begins only once all parties have reached the barrier; an interrupt or
			// broken barrier is logged and copying starts anyway.
			mCBarrier.await();
		} catch (InterruptedException e) {
			Debug.e("RelayBlockingPipe meet error " + e.getLocalizedMessage());
		} catch (BrokenBarrierException e) {
			Debug.e("RelayBlockingPipe meet error " + e.getLocalizedMessage());
		}

		while (running.get()) {
			SocketChannel in_channel = mInChannel;
			if ((in_channel == null) || !in_channel.isOpen()) {
				break;
			}
			int count;
			mBuffer.clear();
			try {
				count = in_channel.read(mBuffer);
				if (count < 0) {
					// 对端已关闭，退出
					Debug.i("RelayBlockingPipe: relay server socket was closed.");
					break;
				}
			} catch (AsynchronousCloseException e) {
				Debug.e("RelayBlockingPipe: relay client socket was closed.");
				break;
			} catch (IOException e) {
				String err_msg = e.getLocalizedMessage();
				Debug.e("RelayBlockingPipe: relay client read option meet error "
						+ "\"" + err_msg + "\"");
				break;
			}
			mBuffer.flip();
			try {
				// A blocking write can still send only part of the buffer, so it is repeated until
				// the buffer is empty.
				while (mBuffer.hasRemaining()) {
					mOutChannel.write(mBuffer);
				}
			} catch (ClosedChannelException e) {
				Debug.i("RelayBlockingPipe: jetty client socket was closed.");
				break;
			} catch (IOException e) {
				Debug.i("RelayBlockingPipe: jetty server socket was closed.");
				break;
			}
		}

		// If processStop already cleared running, it also closed the input, so the close is not
		// repeated here.
		if (running.get()){
			running.set(false);
			processClose();
		}
		
		processClean();
	}

	private void processClean() {
		mOutChannel = null;
		if (mBuffer != null) {
			mBuffer.clear();
			mBuffer = null;
		}
	}

	private void processClose() {
		// 输入通道可能已被关闭并置空
		SocketChannel in_channel = mInChannel;
		if (in_channel == null) {
			return;
		}
		try {
			// Locks the channel object read before the null check, because processStop may run on
			// another thread and null mInChannel; the field is checked again inside the lock.
			synchronized (in_channel) {
				if ((mInChannel != null) && mInChannel.isOpen()) {
					mInChannel.close();
					mInChannel = null;
				}
			}
		} catch (IOException e) {
			Debug.e("RelayBlockingPipe meet error " + e.getLocalizedMessage());
		}
	}

	protected void processStop() {
		running.set(false);
		processClose();
	}
}
