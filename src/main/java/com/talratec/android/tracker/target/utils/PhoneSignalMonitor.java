/*
 * Tracks the battery percentage and the GSM signal strength for the location service. The battery
 * level is first read from the sticky intent returned at registration and then updated by the
 * receiver. The signal value is updated through the PhoneStateListener callback. Both read -1
 * until a value arrives, and unregister releases the receiver from the same service.
 */
package com.talratec.android.tracker.target.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.location.LocationService;

public final class PhoneSignalMonitor extends PhoneStateListener {
	
	private int batteryLevel = -1;
	private int signalStrength = -1;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Reacts only to actions that TrackerConstants maps to the code 1000.
			final Integer codeValue = TrackerConstants.actionCodes.get(intent.getAction());
			if (codeValue != null && codeValue.intValue() == 1000) {
		    	int level = intent.getIntExtra("level", -1);
		        final double scale = intent.getIntExtra("scale", -1);
		        if (level >= 0 && scale > 0) {
		        	// Converts the reading to a percentage: level 45 with scale 50 gives 0.9 and
		        	// so 90. A missing or zero scale leaves the previous value.
		        	final double val = (double)level / (double)scale;
		            batteryLevel = (int)(val * 100);
		        }
			}
		}
	};
	
	public PhoneSignalMonitor(final LocationService backendService) {
		super();
		final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	// registerReceiver returns the current sticky battery intent, so the level is known before
    	// the first broadcast arrives.
    	final Intent batteryStatus = backendService.registerReceiver(batteryReceiver, batteryFilter);
        if (batteryStatus != null) {
            final int level = batteryStatus.getIntExtra("level", -1);
            final double scale = batteryStatus.getIntExtra("scale", -1);
            if (level >= 0 && scale > 0) {
            	final double val = (double)level / (double)scale;
                batteryLevel = (int)(val * 100);
            }
        }
	}
	
	public final int getBatteryLevel() {
		return batteryLevel;
	}
	
	public final int getSignalStrength() {
		return signalStrength;
	}

	@Override
	public final void onSignalStrengthsChanged (final SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		// Only the GSM reading from the new SignalStrength is kept.
		this.signalStrength = signalStrength.getGsmSignalStrength(); 
	}
	
	public final void unregister(final LocationService backendService) {
		backendService.unregisterReceiver(batteryReceiver);		
	}
}
