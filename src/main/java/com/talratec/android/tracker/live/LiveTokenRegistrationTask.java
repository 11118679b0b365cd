/*
 * Builds a signed token from the stored live token and asks LiveService to register it by starting
 * the service with ACTION_LIVE_REG_FCM_TOKEN. doInBackground reads a Context from params[0], an
 * Integer device id from params[1] and a Boolean from params[3]; params[2] is not read. The JWT is
 * created only when a TargetService exists and a "livetoken" is stored in GeneralPreferences.
 * Otherwise the service still starts, with a null token extra. Without a TargetService the targets
 * extra is also "[]".
 */
package com.talratec.android.tracker.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.protocols.ProtocolUtils;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.JwtTokenUtils;
import com.talratec.android.tracker.utils.NetworkConnectivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LiveTokenRegistrationTask extends AsyncTask<Object, Void, Void> {
    private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger( "UpdateLocationFromAzure" ) : null;
    
    private Context context = null;
    private ConnectionChecker connectivity;

	@Override
	protected Void doInBackground(Object... params) {
		context = (Context)params[0];
		connectivity = new NetworkConnectivity(context);
		int deviceId = (Integer)params[1];
		Boolean needFullBatch = (Boolean)params[3];
		
		String downloadJwt = null;
		TargetService targetService = TRSWApplication.getTargetService();
		List<String> targets = new ArrayList<>();
		if( targetService != null )
		{
			targetService.getRecentTargets();
			// targets holds exactly one entry, the formatted id of the device passed in params[1].
			targets.add(ProtocolUtils.formatDeviceId(deviceId));
			// Preferences are read through the given context, so liveService need not be started yet.
			SharedPreferences preferenceSettings = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
			String downloadToken = preferenceSettings.getString("livetoken", null);
			// The JWT uses the device id stored with the token (0 when none is stored), not the id
			// passed in params[1].
			int _deviceId = preferenceSettings.getInt("livetokendeviceid", 0);
			downloadJwt = null;
			if( downloadToken != null )
				downloadJwt = JwtTokenUtils.createJwt(_deviceId, downloadToken, targets, needFullBatch);
		}else {
			downloadJwt = null;
		}
		
        Intent intent = new Intent(context, LiveService.class);
        intent.setAction("com.talratec.android.live.ACTION_LIVE_REG_FCM_TOKEN");
        // The same Boolean is passed on as "GetLocation" and used as the JWT's needFullBatch
        // argument.
        intent.putExtra("GetLocation", needFullBatch);
        // Sent as the list's toString form, for example "[" + formatted id + "]".
        intent.putExtra("targets", targets.toString());
        intent.putExtra("token", downloadJwt);
        context.startService(intent);
		
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

}
