/*
 * Builds an explicit Intent aimed at MessagesService that carries the voice-record process-state
 * action, with the given Parcelable message stored under the extra "message".
 */
package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.talratec.android.tracker.msg.MessagesService;

public class VoiceRecordProcessStateIntent extends Intent {

    public VoiceRecordProcessStateIntent(Context context, Parcelable pMessage) {
        super(context, MessagesService.class);

        this.setAction("com.talratec.android.ACTION_MSG_VOICEREC_PROCESS_STATE_UPDATE");
        this.putExtra("message", pMessage);
    }
}
