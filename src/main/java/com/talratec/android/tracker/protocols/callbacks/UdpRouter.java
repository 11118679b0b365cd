/*
 * Sends and receives text datagrams with one host over a single DatagramSocket, using two threads.
 * start() runs run() on its own thread, which opens the socket under the object lock, starts a
 * WriteQueueThread, reports status 6 and then blocks in receive(), passing each trimmed packet and
 * its source port to onDatagramReceived. send() queues messages in outQueue and wakes the writer
 * through writeLock. close() clears running, wakes the writer and closes the socket, which ends
 * both loops, and run() then reports status 7. Failures reach the listener as error -403 while
 * opening or -402 while receiving.
 */
package com.talratec.android.tracker.protocols.callbacks;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.talratec.android.tracker.TrackerConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UdpRouter implements Runnable {

	/**
	 * This is null when logging is disabled; every use is guarded by
	 * TrackerConstants.loggingEnabled.
	 */
	private final Logger				log					= TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("UDPRouterHandler") : null;

	private UdpRouterListener		listener			= null;
	private Thread					thread				= null;
	private boolean					running				= false;
	private DatagramSocket			socket				= null;
	private String					address				= null;
	private int						port				= -1;
	/**
	 * Static, shared by all instances and read only for log messages; run() increments it once per
	 * start.
	 */
	private static int				totalConnections	= 0;
	private byte[]					receiveBuffer		= null;
	private DatagramPacket			receivePacket		= null;

	private static int				closedConnections	= 0;

	/**
	 * Keyed by message text, so queuing an identical string before the writer sends it keeps one
	 * entry with the latest port. The hash map gives no send order.
	 */
	private ConcurrentHashMap<String, Integer> outQueue = new ConcurrentHashMap<String, Integer>(); // contains message, port pairs
	private final Object			writeLock			= new Object();

	public final void setListener(final UdpRouterListener newListener) {
		this.listener = newListener;
	}

	public UdpRouter(final String address_, final UdpRouterListener listener_) {

		if (address_ == null)
			throw new IllegalArgumentException("Bad address");

		this.address = address_;
		this.port = 11111;
		this.listener = listener_;

		if (TrackerConstants.loggingEnabled)
			this.log.debug("## UDPRouter Handler created");
	}

	public final void start() {
		// A second call while running does nothing. After close() the thread field is null, so a
		// restart creates a fresh thread.
		if (!this.running) {
			try {
				// Set before the thread starts so that run() and the writer loop see the router as
				// running.
				this.running = true;

				if (this.thread == null) {
					this.thread = new Thread(this, toString() + "-UDPRouter Service");
				}

				this.thread.start();
			} catch (Exception ex) {
				if (TrackerConstants.loggingEnabled)
					this.log.debug("workingThread open() ex: ", ex);
				return;
			} catch (Throwable th) {
				if (TrackerConstants.loggingEnabled)
					this.log.debug("workingThread open() throw: ", th);
				return;
			}
		}
	}

	/**
	 * Clients need to call close() to cleanup this handler (i.e threads, connections)
	 */
	public final synchronized void close() {
		if (TrackerConstants.loggingEnabled)
			this.log.debug(">> close() UDPRouter");

		// close() holds the object lock, as run() does while creating the socket. Either close()
		// finds the new socket here, or run() sees running is false and closes the socket at once.
		if (!this.running) {
			if (TrackerConstants.loggingEnabled)
				this.log.debug("datagramsocket already closed " + this.address);
		} else {
			this.running = false;

			synchronized (this.writeLock) {
				// Wakes the writer out of wait() so it rechecks running and exits.
				this.writeLock.notifyAll();
			}

			if (this.thread != null) {
				try {
					this.thread.interrupt();
				} catch (Exception ex) {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("UDPRouter workingThread.interrupt() ex: ", ex);
				} catch (Throwable th) {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("UDPRouter workingThread.interrupt() throw: ", th);
				} finally {
					this.thread = null;
				}
			}

			if (this.socket != null) {
				try {
					// Closing the socket is what unblocks a receive() in progress: receive()
					// throws, running is already false, and the receive loop ends without
					// reporting an error.
					this.socket.close();
				} catch (Exception exc) {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("datagramsocket.close() ex: ", exc);
				} catch (Throwable ex) {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("datagramsocket.close() throw: ", ex);
				} finally {
					// Counted for every close of a running router, with or without a socket.
					++closedConnections;
					this.socket = null;
				}
			} else {
				++closedConnections;
			}
		}

		if (TrackerConstants.loggingEnabled)
			this.log.debug("<< datagramsocket close() connections: " + totalConnections + " connectionsClosed " + closedConnections);
	}

	@Override
	public final void run() {
		totalConnections++;
		try {
			if (TrackerConstants.loggingEnabled) {
				this.log.debug("opening UDPRouter: " + this.address + " connections: " + totalConnections + " connectionsClosed " + closedConnections);
			}

			synchronized (this) {
				this.socket = new DatagramSocket();
				// close() may already have run before the socket existed.
				if (!this.running) {
					this.socket.close();
					this.socket = null;
					return;
				}
			}
			// The writer starts only once the socket exists, and stops when running turns false.
			new WriteQueueThread().start();
			
			if (this.socket == null) {
				if (TrackerConstants.loggingEnabled)
					this.log.debug("UDPRouter_ERROR conn == null");

				close();

				if (TrackerConstants.loggingEnabled)
					this.log.debug("exiting thread 1");

				return;
			}
			
			try {
				if (this.listener != null) {
					// Status 6 is reported once the socket is open and the writer is running;
					// status 7 follows when the receive loop ends.
					this.listener.onStatus(6);
				} else {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("UDPRouter listener == null");
				}
			} catch (OutOfMemoryError e) {
				if (TrackerConstants.loggingEnabled)
					this.log.debug("OutOfMemoryError: " + e.toString());
			} catch (Exception e) {
				if (TrackerConstants.loggingEnabled)
					this.log.debug("Notify ex: " + e.toString());
			}
		} catch (IOException ex) {
			if (TrackerConstants.loggingEnabled)
				this.log.debug("UDPRouter_ERROR_COULD_NOT_CONNECT1: " + this.address, ex);

			// dispose socket connection
			close();

			if (this.listener != null) {
				try {
					this.listener
							.onErrorReceived(-403, "Error opening datagram socket: '" + this.address + "'");
				} catch (Exception e) {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("Exception", e);
					e.printStackTrace();
				}
			}
			if (TrackerConstants.loggingEnabled)
				this.log.debug("exiting thread 2");

			return;

		} catch (OutOfMemoryError ex) {
			if (TrackerConstants.loggingEnabled)
				this.log.debug("UDP_ERROR_COULD_NOT_CONNECT2: '" + this.address, ex);

			// dispose socket connection
			close();

			if (this.listener != null) {
				try {
					this.listener.onErrorReceived(-403, "OOM Error while opening '" + this.address
							+ "'");
				} catch (Exception e) {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("Exception", e);
					e.printStackTrace();
				}
			}
			if (TrackerConstants.loggingEnabled)
				this.log.debug("exiting thread 3");

			return;

		} catch (Exception ex) {
			if (TrackerConstants.loggingEnabled)
				this.log.debug("UDPRouter_ERROR_COULD_NOT_CONNECT3", ex);

			// dispose socket connection
			close();

			if (this.listener != null) {
				try {
					this.listener.onErrorReceived(-403, "Error while opening '" + this.address + "': "
							+ ex.toString());
				} catch (Exception e) {
					if (TrackerConstants.loggingEnabled)
						this.log.debug("Exception", e);
					e.printStackTrace();
				}
			}
			if (TrackerConstants.loggingEnabled)
				this.log.debug("exiting thread 4");

			return;
		}
		
		// run ok
		while (this.running) {
			String errorMessage = null;
			
			try {
				// A fresh 6 KiB buffer is used each pass; bytes of a longer datagram beyond it are
				// discarded by the socket.
				this.receiveBuffer = new byte[6 * 1024];
				this.receivePacket = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
				this.socket.receive(this.receivePacket);
				// getData() returns the whole buffer, not just the received bytes, and the unused
				// zero bytes decode as NUL characters, which trim() removes. A 5-byte payload
				// "HELLO" gives a 6144-character string that trims to "HELLO", though spaces at
				// either end of a payload are stripped too. Decoding uses the platform default
				// charset.
				final String data =  new String(this.receivePacket.getData()).trim();
				if (TrackerConstants.loggingEnabled)
					this.log.debug("UDPRouter: receiving datagram packet: " + data + "port: " + this.receivePacket.getPort());
				if (this.listener != null)
					this.listener.onDatagramReceived(data, this.receivePacket.getPort());
			} catch (final OutOfMemoryError ex) {
				close();
				if (TrackerConstants.loggingEnabled)
					this.log.debug("handleReceive() OOM 2 exception: " + ex.toString());
				errorMessage = ex.toString();
			} catch (final Exception e2) {
				// An exception after close() has set running to false is the normal shutdown path
				// and is not reported.
				if (this.running)
					errorMessage = e2.toString();
			}

			// After an OutOfMemoryError, close() has already run, so this second call only logs;
			// the error then goes to the listener as -402.
			if (errorMessage != null) {
				// shut down all connections
				close();
				if (TrackerConstants.loggingEnabled) {
					this.log.debug("UDPRouter_ERROR_CONNECTION_LOST: " + this.address);
					this.log.debug(" Reason" + errorMessage);
				}

				if (this.listener != null)
					this.listener.onErrorReceived(-402, "Exception: " + errorMessage);
			}
		}
		
		if (TrackerConstants.loggingEnabled)
			this.log.debug("UDPRouter_STATE_DISCONNECTED " + this.address);

		if (this.listener != null) {
			this.listener.onStatus(7);
		}
		if (TrackerConstants.loggingEnabled)
			this.log.debug("exiting thread 5");

		return;
	}

	public final void send(final String data, int port) {
		// The limit is checked against the character count, and data must be non-null.
		if (data.length() > 65531) {
			throw new IllegalArgumentException("Message too long: limit is 65531 bytes");
		}
		
		if (this.outQueue != null) {
			synchronized (this.writeLock) {
				// Putting and notifying under writeLock pairs with the writer's check-then-wait
				// under the same lock, so a message cannot arrive unnoticed between its empty
				// check and wait().
				this.outQueue.put(data, port);
				this.writeLock.notify();
			}
		}
	}
	
	/**
	 * Drains outQueue one entry per pass and sends it to the router's address on the entry's port,
	 * resolving the host name on every send.
	 */
	private final class WriteQueueThread extends Thread {
		@Override
		public final void run() {
			while (UdpRouter.this.running) {

				if (!UdpRouter.this.outQueue.isEmpty()) {
					final Iterator<Map.Entry<String, Integer>> iterator = UdpRouter.this.outQueue.entrySet().iterator();
					final Map.Entry<String, Integer> next = iterator.next();
					final String entry = next.getKey();
					final int port = next.getValue();
					// The entry is removed before sending, so a failed send is logged and dropped,
					// not retried.
					iterator.remove();

					try {
						if (TrackerConstants.loggingEnabled) {
							UdpRouter.this.log.debug("SENDING UDPROUTER " + entry.length() + " bytes" + entry + " port: " + port);
						}
						
						final byte[] buf = entry.getBytes();
						
						try {
							DatagramPacket dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(UdpRouter.this.address), port);
							// If close() has already nulled the socket, this throws, and the
							// generic catch below logs it.
							UdpRouter.this.socket.send(dp);
						} catch (UnknownHostException ex) {
							if (TrackerConstants.loggingEnabled)
								UdpRouter.this.log.debug("sendDatagramPacket() UnknownHostException: " + ex.toString());
						} catch (IOException ex) {
							if (TrackerConstants.loggingEnabled)
								UdpRouter.this.log.debug("sendDatagramPacket() IOException: " + ex.toString());
						} catch (Exception ex) {
							if (TrackerConstants.loggingEnabled)
								UdpRouter.this.log.debug("sendDatagramPacket() Exception: " + ex.toString());
						}
					} catch (OutOfMemoryError ex) {
						if (TrackerConstants.loggingEnabled)
							UdpRouter.this.log.debug("run() OOM exception", ex);
					} catch (Exception ex) {
						if (TrackerConstants.loggingEnabled)
							UdpRouter.this.log.debug("sending ex", ex);
						
						UdpRouter.this.outQueue.clear(); // clear queue upon failing
					}
				}

				synchronized (UdpRouter.this.writeLock) {
					// Waits only while running and the queue is empty; otherwise the loop goes
					// straight to the next entry or exits.
					if (UdpRouter.this.running && UdpRouter.this.outQueue.size() == 0) {
						UdpRouter.this.outQueue = new ConcurrentHashMap<>(UdpRouter.this.outQueue);
						try {
							// There is no timeout. close() notifies the lock so the thread can
							// see running is false and exit.
							UdpRouter.this.writeLock.wait();
						} catch (Exception ex) {
							if (TrackerConstants.loggingEnabled)
								UdpRouter.this.log.debug("writeQueue thread wait() ex: " + ex.toString());
						}
					}
				} // sync
			}// while

			if (TrackerConstants.loggingEnabled)
				UdpRouter.this.log.debug("writeQueue thread exit");
		}

	}
}
