/*
 * Runs a TCP message server on a background thread and also sends messages out, framing each
 * message as a 4-byte big-endian byte length followed by the string's bytes. start() launches the
 * thread, whose run() opens a non-blocking ServerSocketChannel, tries ports 32331 through 32340
 * and keeps the first one that binds, then wakes threads waiting on the bus object. A selector
 * loop accepts connections into a name-keyed client map, rebuilds each client's framed messages
 * across reads, and hands complete ones to the bus's doCommand. sendMessage writes a framed packet
 * to an accepted client from a new thread, while sendClientMessage opens its own outgoing socket
 * and can wait for a framed reply. stop() clears the running flag and closes the server socket,
 * selector and client channels.
 */
package com.lenovo.meplus.deviceservice.superdevicelink.service.framework;

import android.content.Context;

import com.lenovo.meplus.deviceservice.superdevicelink.LogUtils;
import com.lenovo.meplus.deviceservice.superdevicelink.service.igrs.SFIGRSBus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SFSocketManager implements Runnable{

	private static final String TAG = "SFIGRSBus1";
	private static final String TAG1 = "IGRSRunning";
	
	/**
	 * Reset to 0 at the start of each selector round and set to 10002 when a round or the setup
	 * throws; getErrorCode reports the latest value.
	 */
	private int errorcode;
	private LogUtils mLog = LogUtils.getLogUtils();
	
	/**
	 * Per-connection state: the accepted channel, the map key, the text gathered so far and the
	 * announced byte length of the current frame, where messageSize 0 means the next read begins a
	 * new frame.
	 */
	public class Client
	{
		public SocketChannel m_s = null;
		public String recvData;
		public String m_name = "";
		public int messageSize;
	}
	
	private Context ctx;
	private SFIGRSBus busObj;
	private String protocol;
	private SFMessageCallback msgCallback;
	
	private Thread m_thread = null;
	private boolean isRunning = false;
	/**
	 * Starting port for binding; serverSocketInit replaces it with the port that actually bound,
	 * and getServerPort reports it.
	 */
	private int nPort = 32331;
	ServerSocketChannel serverChannel = null;
	ServerSocket serverSocket=null;
	Selector clientSelector = null;
    
    Selector serverSelector = null;
    
    /**
     * Accepted clients keyed by Client.m_name. serverSocketInit creates the map and stop sets it
     * to null, so the send methods do nothing before start or after stop; the send methods, stop
     * and clearSocket lock on it.
     */
    private Map<String, Client> m_pClientSocketList = null;
    
    /**
     * Shared 10 KB buffer that readDataFromSocket clears on every call, so nothing stays in it
     * between reads; unfinished message text is kept in Client.recvData instead.
     */
    private ByteBuffer readbuffer = ByteBuffer.allocateDirect(10*1024);  
    private int messageSize = 0;
    
    public SFSocketManager(Context ctx, SFIGRSBus busObj, SFMessageCallback msgCallback, String protocol) {
        super();
        this.ctx = ctx;
        this.busObj = busObj;
        this.msgCallback = msgCallback;
        this.protocol = protocol;
    }
    
    public boolean isRunning() {
        return isRunning;
    }
    
    /**
     * isRunning is set before the thread starts, so the selector loop sees true on its first
     * check. Always returns 0.
     */
    public int start(){
    	mLog.printAndSave(TAG, "public int start(), start Server");
    	m_thread = new Thread(this);
        isRunning = true;
        m_thread.start();
    	return 0;
    }


	/**
	 * Runs on a new thread and does nothing unless the server is running. The length written is
	 * the byte count from getBytes in the platform charset, not the character count: "hello" goes
	 * out as 00 00 00 05 followed by 5 bytes. If waitResp is true, a framed reply is read back and
	 * its text is passed to busObj.doCommand. An IOException is logged together with the message.
	 */
	public void sendClientMessage(final String target, final int port, final String msg, final String deviceId, final boolean waitResp) {
		mLog.printAndSave(TAG, target + "," + port + "," + msg);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					mLog.printAndSave(TAG ,"sendClientMessage: ");
					if(isRunning) {
                        InetAddress ia = InetAddress.getByName(target);
                        Socket s = new Socket(ia,port);
                        try {
                        OutputStream os = s.getOutputStream();
                        DataOutputStream dos = new DataOutputStream(os);
                            
                        byte[] data = msg.getBytes();
                        int sendLength = data.length;
                        mLog.printAndSave(TAG ,"sendClientMessage msg length :" + sendLength);
                        dos.writeInt(sendLength);
                        dos.write(data);
	                    dos.flush();
                        
                        mLog.printAndSave(TAG ,"sendClientMessage Sending :" + msg);
                        
                        if (waitResp) {
                        	
                        	DataInputStream dis = new DataInputStream(s.getInputStream());
                        	
                            int count = 0;
                            
                            int recvLength=dis.readInt();
                            if (recvLength < 0) {
                                throw new IOException("invalid response length: " + recvLength);
                            }
                            // response is read in chunks up to the announced length
                            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(recvLength, 10*1024));
                            // Each read asks for at most the smaller of 10240 and the bytes still
                            // owed, so nothing past the frame is consumed. An announced 25000
                            // takes at least three reads (10240, 10240, 4520). If the stream ends
                            // early, the partial text is still passed on.
                            byte[] chunk = new byte[10*1024];
                            while(count < recvLength){
                                int n = dis.read(chunk, 0, Math.min(chunk.length, recvLength-count));
                                if(n<0)
                                        break;

                                received.write(chunk, 0, n);
                                count+=n;
                            }
                            byte[] receiveBuf = received.toByteArray();
                            String p = new String(receiveBuf,0,receiveBuf.length);
                            mLog.printAndSave(TAG ,"sendClientMessage Recving : " + recvLength + " " + p);

                            busObj.doCommand(p);
                            dis.close();
						}
						dos.close();
						} finally {
							// The socket is closed even when the write or the read throws; the
							// outer catch then logs the failure.
							s.close();
						}
						mLog.printAndSave(TAG ,"sendClientMessage closed");
                    }
				} catch (IOException e) {
					mLog.printAndSave(TAG ,"sendClientMessage failed:" + msg);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Sends from a new thread while holding the client map lock. The loop stops at the first
	 * client, in HashMap iteration order, whose channel is non-null.
	 */
	public void sendMessage(final String msg)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (m_pClientSocketList != null) {
					synchronized (m_pClientSocketList) {
		                Set<String> clientSet = null;
		                Client c = null;
		                mLog.printAndSave(TAG, "m_pClientSocketList size = " + m_pClientSocketList.size());
		                clientSet = m_pClientSocketList.keySet();
		                if(clientSet != null && !clientSet.isEmpty())
		                {
		                    for (Iterator<String> its = clientSet.iterator(); its.hasNext();) 
		                    {
		                        c = m_pClientSocketList.get(its.next());
		                        if(c != null && c.m_s != null)
		                        {
		                            break;
		                        }
		                    }
		                }
		                // The check is repeated because after the loop c holds the last client
		                // examined even when none matched; that case is only logged.
		                if(c != null && c.m_s != null)
		                {
		                	sendPacket(c.m_s, msg);
		                    mLog.printAndSave(TAG, "sendMessage : " + msg);
		                }
		                else
		                {
		                    mLog.printAndSave(TAG, "not sendMessage : " + msg);
		                }
		            }
				}
			}
		}).start();
	}
	
	/**
	 * Same as sendMessage(msg), but a client must also have m_name equal to channel. Names are the
	 * ones made at accept time in serverSocketInit.
	 */
	public void sendMessage(final String msg, final String channel) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (m_pClientSocketList != null) {
					synchronized (m_pClientSocketList) {
						Set<String> clientSet = null;
						Client c = null;
						mLog.printAndSave(TAG, "m_pClientSocketList size = " + m_pClientSocketList.size());
						clientSet = m_pClientSocketList.keySet();
						if (clientSet != null && !clientSet.isEmpty()) {
							for (Iterator<String> its = clientSet.iterator(); its
									.hasNext();) {
								c = m_pClientSocketList.get(its.next());
								if (c != null && c.m_s != null
										&& c.m_name.equals(channel)) {
									break;
								}
							}
						}
						if (c != null && c.m_s != null && c.m_name.equals(channel)) {
							mLog.printAndSave(TAG, "REAL CLIENT name ------> " + c.m_name);
							sendPacket(c.m_s, msg);
							mLog.printAndSave(TAG, "sendMessage : " + msg);
						} else {
							mLog.printAndSave(TAG, "not sendMessage : " + msg);
						}
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Clearing isRunning first lets the selector loop exit on its next check. Interrupting a
	 * thread that is blocked in Selector.select makes select return at once, so the loop reaches
	 * that check. Afterwards the map is null, so later sendMessage calls do nothing. Always
	 * returns 0.
	 */
	public int stop(){
		isRunning = false;
		mLog.printAndSave(TAG,"C/S stop()");
		
		try {
            if(serverSocket!=null)
            {
                serverSocket.close();
                serverSocket = null;
            }
            
            if(serverChannel != null)
            {
                serverChannel.close();
                serverChannel = null;
            }
            
            if(m_thread != null)
            {
                m_thread.interrupt();
                m_thread = null;
            }
            
            if(serverSelector != null)
            {
                serverSelector.close();
                serverSelector = null;
            }
            
            String name;
            Client tempClient;
            if(m_pClientSocketList != null)
            {
                synchronized(m_pClientSocketList)
                {
                    for(Iterator<String> cit = m_pClientSocketList.keySet().iterator(); cit.hasNext();)
                    {
                        name = cit.next();
                        tempClient = m_pClientSocketList.get(name);
                        if(tempClient.m_s != null)
                        {
                            try {
								tempClient.m_s.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
                        }
                    }
                    m_pClientSocketList.clear();
                    m_pClientSocketList = null;
                }
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e){
        	e.printStackTrace();
        }
        return 0;
    }

	@Override
	public void run() {
		mLog.printAndSave(TAG, "socket service start");
		serverSocketInit();
	}
	
	/**
	 * Returns port unchanged on success and port + 1 on any failure, so the caller spots success
	 * by equality. For example, if 32331 is taken it returns 32332, which does not match, and the
	 * loop moves on to try 32332.
	 */
	private int tryToBind(int port)
	{
		try {
			serverSocket.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			mLog.printAndSave(TAG, e.toString());
			++port;
		}
		
		return port;
	}
	
	/**
	 * Setup runs under busObj's monitor because notifyAll may only be called while holding it.
	 * Threads waiting on busObj resume only after the port is bound and the selector is
	 * registered.
	 */
	private void serverSocketInit(){
		try {
	
			mLog.printAndSave(TAG, "serverSocketInit");
			// init map
			m_pClientSocketList = new HashMap<String, Client>();
			
			synchronized (busObj) {
				serverChannel = ServerSocketChannel.open();
				serverSocket=serverChannel.socket();
				// SO_REUSEADDR must be set before bind, so a port whose earlier connection is
				// still in TIME_WAIT can be bound again.
				serverSocket.setReuseAddress(true);

				int nTryCount = 10;
				for(int i = 0; i < nTryCount; ++i)
				{
					int nRealLanPort = tryToBind(nPort+i);
					if(nRealLanPort == nPort+i)
					{
						mLog.printAndSave(TAG, "get real lan port: "+nRealLanPort);
						nPort = nRealLanPort;
						break;
					}
				}
			
				
				// One selector serves both the accept key and, later, every client channel
				// registered for reading.
				serverSelector = Selector.open();
			    registerChannel(serverSelector, serverChannel, SelectionKey.OP_ACCEPT);
			   
			    busObj.conntected();
				busObj.notifyAll();
			}

			// Each round catches its own exceptions, so one failing key or select does not end the
			// server; only a cleared isRunning stops the loop.
			while (true) {
				if (!isRunning) {
					mLog.printAndSave(TAG1, "while (!isRunning)");
					break;
				}
				SelectionKey key = null;
				errorcode = 0;

				// errors in one round are logged and the loop goes on
				try {
					mLog.printAndSave(TAG1, "while (isRunning)");
					
					int n = serverSelector.select();
					mLog.printAndSave(TAG1, "get "+n+" keys");
					
					Iterator<SelectionKey> it = serverSelector.selectedKeys().iterator();
					while (it.hasNext()) {
					    key = it.next();
					
					    if(key.isAcceptable()){ 
					        mLog.printAndSave(TAG1, "receive a new socket connection");
					        mLog.printAndSave(TAG1, " key: "+key.toString());
					   
					        ServerSocketChannel server = (ServerSocketChannel)key.channel();
					        // A non-blocking accept may return null; registerChannel then returns
					        // without registering.
					        SocketChannel channel = server.accept();
					        registerChannel(serverSelector, channel, SelectionKey.OP_READ);
					        
					        Client c = new Client();
					        // Client keeps Object's default toString, which is the class name, "@"
					        // and the hex hash code. The key is the part after "@" with "1"
					        // appended, so "...Client@1a2b3c" becomes "1a2b3c1". A repeated key
					        // would replace the earlier map entry.
					        c.m_name = c.toString().split("@")[1]+1;
					        c.m_s = channel;
					        c.messageSize = 0;
					        c.recvData = "";
					        if(m_pClientSocketList != null && c != null && c.m_name != null)
					        {
					        	m_pClientSocketList.put(c.m_name, c);
					        }
					        else
					        {
					        	mLog.printAndSave(TAG1, "get null client in serverSocketInit: "+m_pClientSocketList + " " + c + " " + c.m_name);
					        }
					        
					    }
					    else if(key.isReadable()){
					        mLog.printAndSave(TAG1, "readable key: "+key.toString());
					        readDataFromSocket(key);
					    }
					
					    // The selector never clears its selected-key set itself, so without this
					    // removal the same key would be handled again after the next select.
					    it.remove();
					}
				} catch (IOException ioe) {
		            ioe.printStackTrace();
		            errorcode = 10002;
		            mLog.printAndSave(TAG1, ioe.toString());
		        }catch (CancelledKeyException cke) {
		            cke.printStackTrace();
		            errorcode = 10002;
		            mLog.printAndSave(TAG1, cke.toString());
		            // A CancelledKeyException comes from a key whose channel was closed;
		            // cancelling it drops it from the selector on the next select.
		            if(key!=null)
		                key.cancel();
		        }catch (Exception e) {
					e.printStackTrace();
					errorcode = 10002;
					mLog.printAndSave(TAG1, e.toString());
				}
			}
			
		} catch (IOException ioe) {
            ioe.printStackTrace();
            errorcode = 10002;
            mLog.printAndSave(TAG1, ioe.toString());
        }catch (Exception e) {
			e.printStackTrace();
			errorcode = 10002;
			mLog.printAndSave(TAG1, e.toString());
		}
		finally
		{
			// Server resources are closed whether the loop ended normally or setup failed. The
			// null checks are needed because stop may already have closed these fields and set
			// them to null.
			try {
				   if(serverSocket!=null)
		            {
		                serverSocket.close();
		                serverSocket = null;
		            }
		            
		            if(serverChannel != null)
		            {
		                serverChannel.close();
		                serverChannel = null;
		            }
		            
		            if(serverSelector != null)
		            {
		                serverSelector.close();
		                serverSelector = null;
		            }
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Big-endian, the same byte order DataOutputStream.writeInt and ByteBuffer.getInt use, so both
	 * send paths and the reader agree on the framing. For example, 300 (0x012C) becomes {0, 0, 1,
	 * 44}.
	 */
	private byte[] intToBytes(int n) {  
	    byte[] b = new byte[4];  
	    b[3] = (byte) (n & 0xff);  
	    b[2] = (byte) (n >> 8 & 0xff);  
	    b[1] = (byte) (n >> 16 & 0xff);  
	    b[0] = (byte) (n >> 24 & 0xff);  
	    return b;  
	}  
	
	/**
	 * Null or empty packets are skipped. Registered channels are non-blocking, so a write may send
	 * only part of the buffer; each buffer is written in a loop until it is empty. Failures are
	 * logged, not thrown.
	 */
	private void sendPacket(SocketChannel s, String packet)
	{
		if(packet == null || s == null)
			return;
		byte[] data = packet.getBytes();
		if(data == null || data.length <= 0)
		{
			return;
		}
		int len = data.length;
		ByteBuffer writebuffer;
		try {
				byte[] b1 = intToBytes(len);  
				writebuffer = ByteBuffer.wrap(b1);
				while (writebuffer.hasRemaining())
					s.write(writebuffer);
				writebuffer = ByteBuffer.wrap(packet.getBytes());
	            while (writebuffer.hasRemaining())
	            	s.write(writebuffer);
		} catch (IOException e) {
			e.printStackTrace();
			mLog.printAndSave(TAG, e.toString());
		}
	}
	
	/**
	 * A channel must be non-blocking before it is registered with a selector, or register throws
	 * IllegalBlockingModeException.
	 */
	protected void registerChannel(Selector selector, SelectableChannel channel, int ops) throws Exception {
	     if (channel == null) { // could happen
	         return;
	     }
	     channel.configureBlocking(false);
	     channel.register(selector, ops);
	 }
	
	/**
	 * Finds the client whose channel belongs to the key by scanning the map, then drains all bytes
	 * available now into readbuffer. If no frame is in progress, the first 4 bytes give its
	 * length. The remaining bytes are appended as text, and once the byte length of recvData
	 * equals messageSize the text goes to doCommand. Example: 00 00 00 05 "hel" gives size 5 and 3
	 * bytes, so it waits; a later read of "lo" completes "hello" and it is dispatched.
	 */
	protected int readDataFromSocket(SelectionKey key) {

		mLog.printAndSave(TAG1,
				"start reading data from socket-------------");
		SocketChannel socketChannel = (SocketChannel) key.channel();

		int count = 0;
		int len = 0;
		String name;
		Client tempClient = null;
		Iterator<String> cit;
		cit = m_pClientSocketList.keySet().iterator();
		readbuffer.clear();
		while (cit.hasNext()) {
			name = cit.next();
			try {
				synchronized (m_pClientSocketList) {
					tempClient = m_pClientSocketList.get(name);
				}

				if (tempClient.m_s == socketChannel) {
					if (socketChannel.isConnected()) {
						// The loop ends when read returns 0 (nothing more for now) or -1 (the peer
						// closed); a final -1 leads to the close below.
						while ((count = socketChannel.read(readbuffer)) > 0) {
							mLog.printAndSave(TAG1, "count is " + count);
							len += count;
						}

						mLog.printAndSave(TAG1, "once read len is " + len);
						mLog.printAndSave(TAG1,
								"while after reading, the last count is "
										+ count);
					}

					readbuffer.flip();
					if (tempClient.messageSize == 0) {
						tempClient.messageSize = readbuffer.getInt();
						tempClient.recvData = "";
						mLog.printAndSave(TAG1, " size of total message is "
								+ tempClient.messageSize);
						// Takes away the 4 length bytes. If nothing else came, a positive size
						// waits for the next read, while a size of zero or less drops and closes
						// the client.
						len = len - 4;
						if (len <= 0) {
							if (tempClient.messageSize > 0) {
								mLog.printAndSave(TAG1, "only length field!");
								return 0;
							} else {
								mLog.printAndSave(TAG1,
										"length is invalid, quit. ");
								cit.remove();
								try {
									tempClient.m_s.close();
								} catch (IOException e) {
									e.printStackTrace();
									mLog.printAndSave(TAG1,
											"socketchannel is closed IOException"
													+ e.toString());
								}

								return 0;
							}

						}
						byte[] buffer2 = new byte[len];
						readbuffer.get(buffer2);
						tempClient.recvData += new String(buffer2);
					} else {
						if (len == 0) {
							tempClient.recvData += " END";
						}
						byte[] buffer2 = new byte[len];
						readbuffer.get(buffer2);
						tempClient.recvData += new String(buffer2);
					}

					mLog.printAndSave(TAG1, "RecData:" + tempClient.recvData);
					byte[] dataBytes = tempClient.recvData.getBytes();
					if(dataBytes.length == tempClient.messageSize)
					{
						busObj.doCommand(tempClient.recvData);	
						tempClient.messageSize = 0;
					}
					else
					{
						mLog.printAndSave(TAG1, "Partically recvData: " + tempClient.recvData);
						mLog.printAndSave(TAG1, "Partically recvData length: " + dataBytes.length);
					}
					
					// A peer at end of stream, an empty recvData or a read with no payload ends
					// the connection. Removing through the iterator keeps the ongoing map
					// iteration valid.
					if (count < 0 || tempClient.recvData.isEmpty()
							|| len == 0) {
						cit.remove();
						try {
							if(tempClient.m_s!=null) {
								tempClient.m_s.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
							mLog.printAndSave(TAG1,
									"socketchannel is closed IOException"
											+ e.toString());
						}
						mLog.printAndSave(TAG1, tempClient.m_s.toString()
								+ " is closed");
					}
				}
			}

			catch (IOException e) {
				try {
					cit.remove();
					socketChannel.close();
					mLog.printAndSave(TAG1, "socketchannel is closed"
							+ e.toString());
				} catch (IOException e1) {
					e1.printStackTrace();
					mLog.printAndSave(TAG1,
							"socketchannel is closed IOException"
									+ e1.toString());
				}

			} catch (BufferUnderflowException e) {
				try {
					cit.remove();
					socketChannel.close();

					e.printStackTrace();
					mLog.printAndSave(TAG1,
							"socketchannel is closed BufferUnderflowException"
									+ e.toString());
				} catch (IOException e1) {
					e1.printStackTrace();
					mLog.printAndSave(TAG1,
							"socketchannel is closed IOException"
									+ e1.toString());
				}

			}

		} // end while

		return 0;

	}
	
	/**
	 * Closes every client channel in the map while holding its lock and then empties the map.
	 * Unlike stop, it leaves the map in place.
	 */
	void clearSocket(SocketChannel s)
	{
		synchronized (m_pClientSocketList) {
			mLog.printAndSave(TAG, "void removeSocket(SocketChannel s)");
			String name;
			Client tempClient;
			for(Iterator<String> cit = m_pClientSocketList.keySet().iterator(); cit.hasNext();)
			{
				name = cit.next();
				tempClient = m_pClientSocketList.get(name);
				try {
					if(tempClient.m_s != null)
					{
						tempClient.m_s.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			m_pClientSocketList.clear();
		}
	}

	public int getErrorCode(){
		return this.errorcode;
	}
	
	/**
	 * Stays 32331 until serverSocketInit finds a port that binds.
	 */
	public int getServerPort()
	{
		return nPort;
	}
}
