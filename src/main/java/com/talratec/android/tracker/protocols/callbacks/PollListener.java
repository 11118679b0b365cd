/*
 * Callback that receives the step number PollTask passes on each run.
 */
package com.talratec.android.tracker.protocols.callbacks;

public interface PollListener {
	void onPollStep(final int state);
}
