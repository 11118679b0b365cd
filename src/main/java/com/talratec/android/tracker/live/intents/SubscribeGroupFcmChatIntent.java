/*
 * Builds the intent asking LiveService to subscribe to group chat, either for a list of groups or
 * for one group id; both constructors share one action, so the receiver tells them apart by which
 * extra is present.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.target.group.Group;

import java.util.ArrayList;

public class SubscribeGroupFcmChatIntent extends Intent {

	public SubscribeGroupFcmChatIntent(Context packageContext, ArrayList<Group> arrayList) {
		super(packageContext, LiveService.class);
		this.setAction("com.talratec.android.live.SUBCSCRIBE_GROUP_CHAT");
		// This overload compiles only because Group implements Parcelable; the list is read back
		// with getParcelableArrayListExtra.
		this.putParcelableArrayListExtra("groups", arrayList);
	}

	public SubscribeGroupFcmChatIntent(Context packageContext, String sGroupId) {
		super(packageContext, LiveService.class);
		this.setAction("com.talratec.android.live.SUBCSCRIBE_GROUP_CHAT");
		this.putExtra("groupId", sGroupId);
	}
	
	
}
