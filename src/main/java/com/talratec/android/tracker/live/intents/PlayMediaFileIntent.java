/*
 * Builds an explicit intent addressed to MessagesService, not LiveService, asking it to play a
 * media file.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

public class PlayMediaFileIntent extends Intent{
	
	public PlayMediaFileIntent(Context context, String sender, String msgText, String devID, String filePath, int iconId){
		super(context, MessagesService.class);	
		setAction("com.talratec.android.ACTION_LIVE_PLAY_MEDIA_FILE");
		putExtra("deviceid", devID);
		// The icon id is stored as "notifId" and the sender as "title", so receivers read them
		// under those keys.
		putExtra("notifId", iconId);
		putExtra("filepath", filePath);
		putExtra("title", sender);
		putExtra("msg", msgText);
	}
	
}
