/*
 * Runnable that calls a PollListener and, if a Handler was given, reposts itself on it every 3000
 * ms.
 */
package com.talratec.android.tracker.protocols.callbacks;

import android.os.Handler;

public final class PollTask implements Runnable {

	private final PollListener listener;
	private int state = 1;
	private long delayMillis = Long.MIN_VALUE;
	private Handler handler = null;

	public PollTask(final PollListener cb, final Handler h) {
		this.listener = cb;
		this.state = 1;
		this.delayMillis = 3000;
		this.handler = h;
	}

	@Override
	public final void run() {

		try {
			// state is always 1 after construction, so each run calls onPollStep(2). Listener
			// exceptions are swallowed, so the repost still happens.
			switch (state) {
			case 1:
				listener.onPollStep(2);
				break;
	
			case 3:
				listener.onPollStep(1);
				break;
	
			case 4:
				listener.onPollStep(3);
				break;
	
			case 5:
				listener.onPollStep(4);
				break;
	
			}
		} catch (Exception ex) {
			// ignore
		}

		if (handler != null && delayMillis != Long.MIN_VALUE)
			handler.postDelayed(this, delayMillis);
	}
}
