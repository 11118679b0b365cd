package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Hands an AGPS state message (type 111) from a device to MessagesService under the "message" extra.
 */
public class AgpsProcessStateInfoIntent extends Intent {

  public AgpsProcessStateInfoIntent(Context context, Parcelable message) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.ACTION_MSG_AGPS_PROCESS_STATE_UPDATE");
    putExtra("message", message);
  }
}
