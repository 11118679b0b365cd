package com.talratec.android.tracker.protocols.callbacks;

public interface UdpRouterListener {
	/**
	 * Inform our caller about the new state
	 */
	public void onStatus(int state);

	/**
	 * Callback executed upon receiving data from the connected Server
	 */
	public int onDatagramReceived(final String data, int port);

	/**
	 * UdpRouter uses -403 for failure to open and -402 for a lost connection.
	 */
	public void onErrorReceived(int code, String msg);
}
