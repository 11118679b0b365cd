/*
 * Builds the explicit intent that asks LiveService to register; the caller's bundle is nested
 * whole under the single userData extra, not merged into the extras.
 */
package com.talratec.android.tracker.live.intents;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talratec.android.tracker.live.LiveService;

public class RegisterIntent extends Intent {
	
	public RegisterIntent(Context packageContext, Bundle extras) {
		super(packageContext, LiveService.class);
		setAction("com.talratec.android.live.REGISTER");
		putExtra("userData", extras);
		
		
	}

}
