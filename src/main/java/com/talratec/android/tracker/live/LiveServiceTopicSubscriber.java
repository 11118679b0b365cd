/*
 * Subscribes this device to a Firebase Cloud Messaging topic for each non-null name, after
 * swapping characters, and removes the owner's commandCounts entry whose key equals that swapped
 * topic name.
 */
package com.talratec.android.tracker.live;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talratec.android.tracker.TrackerConstants;

import java.util.Iterator;
import java.util.Map;

final class LiveServiceTopicSubscriber implements Runnable {
	final String[] names;

	final LiveService owner;

	LiveServiceTopicSubscriber(LiveService owner, String names[]) {
		this.owner = owner;
		this.names = names;
	}

	@Override
	public final void run() {
		if (TrackerConstants.loggingEnabled) owner.log.debug("startAzureTimer().run()");
		if (names != null) {
			for (String n : names) {
				if (n != null) {
					// topic names do not allow '+' and '/'
					n = n.replace("+", "_").replace("/", "~");
					// subscribeToTopic returns a Task that is not awaited, so the removal below
					// runs before the subscription completes.
					FirebaseMessaging.getInstance().subscribeToTopic(n);
					if (owner.commandCounts != null) {
						Iterator<Map.Entry<String,Integer>> it = owner.commandCounts.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String,Integer> e = it.next();
							// Keys are matched against the swapped name, so "a+b" removes only a
							// key "a_b".
							if (n.equals(e.getKey())) it.remove();
						}
					}
				}
			}
		}
	}
}
