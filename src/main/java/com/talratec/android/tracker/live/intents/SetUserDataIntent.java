/*
 * Builds the intent that passes user data to LiveService, copying each entry of the supplied
 * bundle directly into the intent's extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class SetUserDataIntent extends Intent {
	public SetUserDataIntent(Context packageContext, Bundle extras) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.SET_USERDATA");
		this.putExtras(extras);
		
	}
	

}
