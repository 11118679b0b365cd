package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Asks MessagesService to delete a conversation: a direct chat by publish name, or a group chat.
 */
public class RemoveChatMessagesIntent extends Intent {

  public RemoveChatMessagesIntent(Context context, String publishName, String groupName) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.msg.REMOVE_MESSAGES");
    putExtra("publishname", publishName);
    putExtra("groupNames", groupName);
  }
}
