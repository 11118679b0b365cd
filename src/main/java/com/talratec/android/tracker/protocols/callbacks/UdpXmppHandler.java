package com.talratec.android.tracker.protocols.callbacks;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.talratec.android.tracker.TrackerConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one DatagramSocket. run() opens the socket, starts a WriteQueueThread and then blocks
 * receiving. close() ends both loops by clearing running.
 */
public final class UdpXmppHandler implements Runnable{
	private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("UDPXMPPHandler") : null;

	private UdpXmppListener listener;
	
	private static int connectionCount = 0;
	private static int connectionsClosed = 0;
	private DatagramSocket socket;
	private Thread workingThread;
	/**
	 * Keyed by message text, so queuing the same text twice before it is sent keeps one entry,
	 * addressed to the most recent receiver.
	 */
	private ConcurrentHashMap<String, SocketAddress> writeQueue = new ConcurrentHashMap<String, SocketAddress>();
	/**
	 * Guards the wait/notify handshake between send() and the writer thread. The map itself is
	 * concurrent and is read outside this lock.
	 */
	private final Object queueLock = new Object();
	private boolean running = false;
	private byte[] receiveBuffer = null;
	private DatagramPacket receivePacket = null;
	/**
	 * Every address ever passed to send(). close() sends the disconnect message to each of them
	 * and then empties the list.
	 */
	private List<SocketAddress> knownAddresses = new ArrayList<SocketAddress>();
	private String disconnectMessage = null;
	
	/** Initializes the UDP XMPP handler
	 * @param disconnectMessage message sent to every known address on close
	 * @param listener the class to notify on message receive etc. Can be null.
	 */
	public UdpXmppHandler(String disconnectMessage, UdpXmppListener listener){
    	this.listener = listener;
    	this.disconnectMessage = disconnectMessage;
    	if (TrackerConstants.loggingEnabled){
    		logger.debug("## UDPXMPPHandler created");
    	}
    }
	
	public final void setListener(final UdpXmppListener listener){
		this.listener = listener;
	}
	
	/**
	 * Calling this again while running has no effect. A Thread object can only be started once, so
	 * workingThread is reused only until close() sets it to null.
	 */
	public final void start() {
		if(!running){
			try {
				// Set before the thread starts so that run() sees true when it reaches its receive
				// loop.
				running = true;
				if (workingThread == null) {
					workingThread = new Thread(this, this.toString() + "-UDPXMPP Service");
				}
				workingThread.start();
			} catch (Exception e) {
				if (TrackerConstants.loggingEnabled) {
					logger.debug("workingThread open() ex: ", e);
				}
			} catch (Throwable e) {
				if (TrackerConstants.loggingEnabled) {
					logger.debug("workingThread open() throw: ", e);
				}
			}
		}
	}
	
	/** this will close the UDP connection
	 * 
	 */
	public final synchronized void close() {
		if (TrackerConstants.loggingEnabled) {
			logger.debug(">> close() UDPXMPP");
		}
		
		if (running) {
			running = false;
			synchronized (queueLock) {
				queueLock.notifyAll();
			}
			if (workingThread != null) {
				try {
					// This does not unblock socket.receive(). Closing the socket further down is
					// what makes receive() throw and lets run() leave its loop.
					workingThread.interrupt();
				} catch (Exception e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP workingThread.interrupt() ex: ", e);
					}
				} catch (Throwable e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP workingThread.interrupt() throw: ", e);
					}
				} finally {
					workingThread = null;
				}
			}
			if (socket != null) {
				try {
					// The disconnect datagrams must go out before socket.close(), because
					// sendDatagramPacket writes on this socket.
					if(disconnectMessage != null){
						synchronized (knownAddresses) {
							for(SocketAddress addr: knownAddresses){
								sendDatagramPacket(disconnectMessage, addr);
							}
							knownAddresses.clear();
						}
					}
				} catch (Exception e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP datagramsocket.disconnect() ex: ", e);
					}
				} catch (Throwable e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP datagramsocket.disconnect() throw: ", e);
					}
				}
				try {
					socket.close();
				} catch (Exception e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP datagramsocket.close() ex: ", e);
					}
				} catch (Throwable e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP datagramsocket.close() throw: ", e);
					}
				} finally {
					// Counted in finally so that a failed close still pairs with the
					// connectionCount increment in run().
					connectionsClosed++;
					socket = null;
				}
			} else{
				connectionsClosed++;
			}
		}else{
			if (TrackerConstants.loggingEnabled) {
				logger.debug("UDPXMPP datagramsocket already closed ");
			}
		}

		if (TrackerConstants.loggingEnabled) {
			logger.debug("<< UDPXMPP datagramsocket close() connections: " + connectionCount + " connectionsClosed " + connectionsClosed);
		}
	}

	
	/** Main runnable for reading/writing into the socket
	 * 
	 */
	@Override
	public final void run() {
		// A static counter shared by all instances and only logged. It is incremented without
		// synchronization.
		connectionCount++;
		try {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("opening UDPXMPP: connections: " + connectionCount + " connectionsClosed " + connectionsClosed);
			}
			
			synchronized (this) {
				socket = new DatagramSocket();
				// close() may already have run before the socket existed.
				if (!running) {
					socket.close();
					socket = null;
					return;
				}
			}
			// The writer thread reads the running flag, so it stops together with the receive
			// loop.
			WriteQueueThread writeQueue = new WriteQueueThread();
			writeQueue.start();
			if (socket == null) {
				if (TrackerConstants.loggingEnabled) {
					logger.debug("UDPXMPP_ERROR conn == null");
				}
				close();
				
				if (TrackerConstants.loggingEnabled) {
					logger.debug("UDPXMPP exiting thread 1");
				}
				return;
			} else {
				try {
					if(listener != null){
						// socket opened
						listener.onStateChanged(6);
					}else{
						if (TrackerConstants.loggingEnabled) {
							logger.debug("UDPXMPP listener == null");
						}
					}
				} catch (OutOfMemoryError e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP OutOfMemoryError: " + e.toString());
					}
				} catch (Exception e) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("UDPXMPP Notify ex: " + e.toString());
					}
				}
			}
		
		} catch (IOException e) {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("UDPXMPP_ERROR_COULD_NOT_CONNECT1: ", e);
			}
			close();
			
			if(listener != null){
				try {
					// -403 marks a failure to open the socket. -402 marks a lost connection during
					// receive.
					listener.onError(-403, "Error opening datagram socket:");
				} catch (Exception e1) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("Exception", e1);
					}
					e1.printStackTrace();
				}
			}
			
			if (TrackerConstants.loggingEnabled) {
				logger.debug("exiting thread 2");
			}
			return;

		} catch (OutOfMemoryError e) {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("UDPXMPP_ERROR_COULD_NOT_CONNECT2: '" + e);
			}
			close();

			if(listener != null){
				try {
					listener.onError(-403, "OOM Error while opening '");
				} catch (Exception e1) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("Exception", e1);
					}
					e1.printStackTrace();
				}
			}
			if (TrackerConstants.loggingEnabled) {
				logger.debug("exiting thread 3");
			}
			return;

		} catch (Exception e) {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("UDPXMPP_ERROR_COULD_NOT_CONNECT3", e);
			}
			close();

			if(listener != null){
				try {
					listener.onError(-403, "Error while opening: " + e.toString());
				} catch (Exception e1) {
					if (TrackerConstants.loggingEnabled) {
						logger.debug("Exception", e1);
					}
					e1.printStackTrace();
				}
			}
			if (TrackerConstants.loggingEnabled) {
				logger.debug("exiting thread 4");
			}
			return;
		}

		while (running) {
			String exceptionReason = null;
			try {
				// A new 6144-byte buffer for every datagram. A longer datagram is truncated to
				// 6144 bytes.
				receiveBuffer = new byte[6144];
				receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				socket.receive(receivePacket);
				// Decoded with the platform charset. trim() strips the unused zero bytes at the
				// end of the 6144-byte buffer, along with any whitespace at the edges of the
				// message.
				String data = new String(receivePacket.getData()).trim();
				if (TrackerConstants.loggingEnabled) {
					logger.debug("UDPXMPP: receiving datagram packet: " + data);
				}
				if(listener != null){
					// Only the sender's port is passed on. The sender's host is dropped.
					listener.onMessageReceived(data,receivePacket.getPort());
				}
			} catch (OutOfMemoryError e) {
				close();
				if (TrackerConstants.loggingEnabled) {
					logger.debug("handleReceive() OOM 2 exception: " + e.toString());
				}
				exceptionReason = e.toString();
			} catch (Exception e) {
				exceptionReason = e.toString();
			}

			if (exceptionReason != null) {
				// After close() running is false, so the loop ends once this error has been
				// reported.
				close();
				if (TrackerConstants.loggingEnabled) {
					logger.debug("UDPXMPP_ERROR_CONNECTION_LOST: ");
				}
				if (TrackerConstants.loggingEnabled) {
					logger.debug(" Reason" + exceptionReason);
				}

				if(listener != null){
					listener.onError(-402, "Exception: " + exceptionReason);
				}
			}
		}

		if (TrackerConstants.loggingEnabled) {
			logger.debug("UDPXMPP_STATE_DISCONNECTED ");
		}

		// State 7 is reported on every exit from the receive loop. State 6 was reported when the
		// socket opened.
		if(listener != null){
			// disconnected
			listener.onStateChanged(7);
		}
		if (TrackerConstants.loggingEnabled) {
			logger.debug("exiting thread 5");
		}
	}
	
	/** Queues the message to be sent to a specific address.
	 * 
	 * @param message message to send
	 * @param receiverAddress address to send the data (UDP port is in this address)
	 */
	public final void send(String message, SocketAddress receiverAddress){
		if (message == null) {
			return;
		}
		// Counts chars, not bytes. Multibyte characters can make the encoded datagram longer than
		// 65531 bytes.
		if (message.length() > 65531) {
			throw new IllegalArgumentException("Message too long: limit is 65531 bytes");
		}
		
		// The contains() check keeps each address in the list once. The check is a linear scan,
		// done under the list's own lock.
		synchronized (knownAddresses) {
			if(!knownAddresses.contains(receiverAddress)){
				knownAddresses.add(receiverAddress);
			}
		}
		if(writeQueue != null){
			synchronized (queueLock) {
				writeQueue.put(message,receiverAddress);
				// Wakes the writer thread if it is waiting on an empty queue.
				queueLock.notify();
			}
		}
	}
	
	/** Writes a UDP datagram packet to the socket
	 * @param message message to send
	 * @param receiverAddress address to send the data
	 */
	private void sendDatagramPacket(String message, SocketAddress receiverAddress) {
		// Encoded with the platform default charset. The receiving side decodes the same way.
		byte[] data = message.getBytes();
		try {
			// Send failures are only logged and the message is dropped. Nothing is retried or
			// reported to the listener.
			DatagramPacket packet = new DatagramPacket(data, data.length,receiverAddress);
			socket.send(packet);
		} catch (UnknownHostException e) {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("sendDatagramPacket() UnknownHostException: " + e.toString());
			}
		} catch (IOException e) {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("sendDatagramPacket() IOException: " + e.toString());
			}
		} catch (Exception e) {
			if (TrackerConstants.loggingEnabled) {
				logger.debug("sendDatagramPacket() Exception: " + e.toString());
			}
		}
	}
	
	private final class WriteQueueThread extends Thread {		
        @Override
		public final void run() {		
			// Sends one entry per pass, in whatever order the map iterates. The order of queuing
			// is not preserved.
			while (running) {
				//======= Check if there is anything to send
				if (writeQueue.isEmpty() == false) {
					Iterator<Map.Entry<String, SocketAddress>> iterator = writeQueue.entrySet().iterator();
					Map.Entry<String, SocketAddress> el = iterator.next();
					String str = el.getKey();
					SocketAddress addr = el.getValue();
					iterator.remove();
					try {
						if(TrackerConstants.loggingEnabled)
							logger.debug("SENDING UDPXMPP " + str.length() + " bytes" + str + " address: "+ addr.toString());
						sendDatagramPacket(str,addr);
					} catch (OutOfMemoryError e) {					
						if(TrackerConstants.loggingEnabled)
							logger.debug("run() OOM exception",e);
					} catch (Exception e) {
						if(TrackerConstants.loggingEnabled)
							logger.debug("sending ex",e);
						writeQueue.clear();
					}
				}

				// The queue is checked for emptiness under the lock, so a put plus notify from
				// send() cannot slip in between the check and wait().
				synchronized (queueLock) {
					if (writeQueue.size() == 0 && running) {
						// Replaces the map with a copy while it is empty. send() always reads the
						// current field.
						writeQueue = new ConcurrentHashMap<String,SocketAddress> (writeQueue);
						try {
							// Woken by send(), or by close() so that the loop can end.
							queueLock.wait();
						} catch (Exception e) {
							if (TrackerConstants.loggingEnabled) {
								logger.debug("writeQueue thread wait() ex: " + e.toString());
							}
						}
					}
				}
			}
			if (TrackerConstants.loggingEnabled) {
				logger.debug("writeQueue thread exit");
			}
		}
	}
}
