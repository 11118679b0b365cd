/*
 * Callback that receives a state number through onStateChanged2, as RetryTask uses it.
 */
package com.talratec.android.tracker.protocols.callbacks;

public interface RouterStateListener {
	void onStateChanged2(final int state);
}
