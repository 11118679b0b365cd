package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Asks MessagesService for the records of a conversation: a direct chat by publish name, or a group chat.
 */
public class LoadChatMessagesIntent extends Intent {

  public LoadChatMessagesIntent(Context context, String publishName, String groupName) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.msg.ACTION_MSG_LOAD_CHAT_MESSAGES");
    putExtra("publishname", publishName);
    putExtra("groupNames", groupName);
  }
}
