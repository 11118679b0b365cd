package com.talratec.android.tracker.activities;

import com.talratec.android.tracker.TrackingCallback;
import com.talratec.android.tracker.msg.intents.RemoveMessageIntent;

/**
 * Confirmation of MessageInfoActivity's remove item: asks MessagesService to delete the shown
 * message; the activity finishes when the removal broadcast comes back.
 */
final class MessageInfoActivityClosure extends TrackingCallback {
  final MessageInfoActivity activity;

  MessageInfoActivityClosure(final MessageInfoActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onStart() {
    activity.startService(new RemoveMessageIntent(activity, activity.message));
  }

  @Override
  public final void onFinish() {
  }
}
