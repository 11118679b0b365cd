/*
 * Reads device identifiers from the telephony system service obtained through the given context.
 */
package com.talratec.android.tracker.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class DeviceIdProvider {
	
	public static final String getDeviceId2(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}	
	
	/**
	 * TargetApi only quiets lint; getImei exists from Android O, so callers must check the SDK
	 * level first.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static final String getImei2(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
	}	
}
