/*
 * Builds explicit LiveService intents that request user data through three constructors, each with
 * its own action: a full request with both passwords and an update flag, a request for a sent
 * device, and one for a device from an imported list.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class AskUserDataIntent extends Intent{
	
	public AskUserDataIntent(Context c, String name,String pass, String pass2, boolean updateTd){
		super(c,LiveService.class);
		setAction("com.talratec.android.live.ASK_USERDATA");
		putExtra("publishname", name);
		putExtra("ownpasswd",pass);
		putExtra("obspasswd",pass2);
		putExtra("updateTd", updateTd);	
	}
	
	public AskUserDataIntent(Context c, String name, String pass){
		super(c,LiveService.class);
		setAction("com.talratec.android.live.ASK_USER_DATA_SENT_DEVICE");
		putExtra("publishname", name);
		putExtra("ownpasswd",pass);
	}
	
	/**
	 * Copies only publishname and ownpasswd from the bundle; a missing entry becomes a null extra.
	 */
	public AskUserDataIntent(Context c, Bundle d){
		super(c,LiveService.class);
		setAction("com.talratec.android.live.ASK_USER_DATA_IMPORT_LIST_DEVICE");
		putExtra("publishname", d.getString("publishname",(String)null));
		putExtra("ownpasswd",d.getString("ownpasswd",(String)null));		
	}

}
