package com.talratec.android.tracker.protocols.callbacks;

import android.os.Handler;

/**
 * Generic class to be used inside a handler Task which needs to be accomplished several times after
 * a certain delay.
 */
public final class RetryTask implements Runnable {
	private final RouterStateListener listener;
	private int state = 1;
	private long delayMillis = Long.MIN_VALUE;
	private Handler handler = null;

	public RetryTask(final RouterStateListener cb, final int state, final long delayMillis, final Handler handler) {
		this.listener = cb;
		this.state = state;
		this.delayMillis = delayMillis;
		this.handler = handler;
	}

	@Override
	public final void run() {

		try {
			// States 2 and any other unlisted state skip the callback but still reschedule.
			switch (this.state) {
			case 1:
				this.listener.onStateChanged2(2);
				break;

			case 3:
				this.listener.onStateChanged2(1);
				break;

			case 4:
				this.listener.onStateChanged2(3);
				break;

			case 5:
				this.listener.onStateChanged2(4);
				break;

			}
		} catch (Exception ex) {
			// ignore
		}

		// Long.MIN_VALUE marks a one-shot run; otherwise the task reposts itself until removed
		// from the handler.
		if ((this.handler != null) && (this.delayMillis != Long.MIN_VALUE))
			this.handler.postDelayed(this, this.delayMillis);
	}
}
