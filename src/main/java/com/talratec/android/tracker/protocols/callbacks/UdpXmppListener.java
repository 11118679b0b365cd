package com.talratec.android.tracker.protocols.callbacks;

/**
 * Callbacks run on the handler's receive thread, not on the caller's thread.
 */
public interface UdpXmppListener{
	
	/** Callback to be called when UDP XMPP message is received
	 * @param message XMPP message
	 * @param senderPort port number from which the message was sent
	 */
	public int onMessageReceived(String message, int senderPort);
	
	/**
	 * 6 means the socket was opened, 7 means the receive loop ended.
	 */
	public void onStateChanged(int newState);
	
	/**
	 * -403 means the socket could not be opened, -402 means receiving failed.
	 */
	public void onError(int errorCode, String message);
}
