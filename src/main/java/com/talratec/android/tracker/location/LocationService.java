/*
 * Obtains device positions either from the platform GPS provider or from the Play Services fused
 * provider, filters them, and hands each accepted fix to other services as a track-point intent.
 * Start-up runs through start(), and through applyGpsMode() when the mode preference flips; these
 * either request platform updates directly or build a GoogleApiClient whose onConnected callback
 * finishes the job. Every live fix from both sources reaches processLocation, which first corrects
 * skewed timestamps and then branches on connectionState. A one-off request buffers fixes and then
 * disconnects; a one-off on a live connection stores one fix and restores the interval; continuous
 * tracking applies age, accuracy, distance and Kalman checks before storeLocation. Preferences,
 * messages to processMessage and the provider-change broadcast all steer the same shared flags
 * (gpsConnected, connectionState, gpsInterval, started), so connect and disconnect calls must keep
 * those in step.
 */
package com.talratec.android.tracker.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationServices;
import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.StartupActivity;
import com.talratec.android.tracker.target.TargetTrackingHandler;
import com.talratec.android.tracker.target.intents.AddMyTrackPointIntent;
import com.talratec.android.tracker.target.intents.GpsStatusIntent;
import com.talratec.android.tracker.target.intents.LastKnownLocationIntent;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.target.utils.PhoneSignalMonitor;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.utils.NotificationHelper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Play Services connection callbacks itself so that createGoogleApi can register
 * this instance. onConnected continues start-up in fused mode, while suspension and failure are
 * ignored.
 */
public class LocationService extends BaseService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Named logger; every use is guarded by TrackerConstants.loggingEnabled.
     */
    final Logger log;
    private LocationManager locationManager;
    private LocationListener locationListener;
    // Updates are asked of the GPS provider only, so the network provider's turning off reaches
    // the listener as a change of the providers.
    private boolean networkOn;
    /**
     * Listens for the system providers-changed broadcast; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an on-to-off change of the network provider is forwarded, so repeated
            // broadcasts while it stays off call onProviderDisabled once. Turning it back on only
            // updates networkOn.
            boolean on = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (networkOn && !on) {
                locationListener.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
            }
            networkOn = on;
        }
    };
    /**
     * Holds "GeneralPreferences". It is read in onCreate before any listener runs and is written
     * by saveTimeCorrection.
     */
    private SharedPreferences prefs;
    private TelephonyManager telephonyManager;

    /**
     * Returned by onBind, so clients in the same process reach the service through
     * LocalBinder.getService().
     */
    private final IBinder binder = new LocalBinder();
    private NotificationHelper notificationHelper;
    /**
     * Tracking interval in milliseconds, parsed from the string preference "gpsIntervalPref" with
     * 5000 as fallback. Values above 10000 move processLocation to its long-interval filter.
     */
    int gpsInterval = 5000;
    private final int startupInterval = 1;
    private int defaultInterval = 5;
    /**
     * False selects the platform LocationManager GPS provider. True selects the fused provider
     * when Play Services reports success, with the platform provider as fallback.
     */
    private boolean gpsMode = false;
    /**
     * When set, processLocation overwrites each fix's time with the device clock before the
     * timestamp checks.
     */
    boolean ignoreGpsTimestamp = false;
    /**
     * Created in createGoogleApi and null in platform mode; disconnectNewGps checks for null
     * before removing updates.
     */
    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient;
    private GoogleApiClient apiClient;
    /**
     * True while the service runs in the foreground. Repeated track points for rejected fixes are
     * only sent while this is false.
     */
    boolean foreground = false;
    /**
     * Speed in metres per second of the last accepted fix. The Kalman filter uses it as its
     * reference, taking 3 when it is zero.
     */
    float currentSpeed = 0;
    private int pendingState = 0;
    /**
     * Reused buffer passed back to LocationManager.getGpsStatus on each status event.
     */
    private GpsStatus gpsStatus = null;
    PhoneSignalMonitor phoneStateListener;
    private GpsStatusListener gpsStatusListener;
    /**
     * Number of satellites used in the current fix, -1 until a status event arrives. storeLocation
     * copies it into each point's device info as the carrier code.
     */
    int satellitesInFix = -1;
    com.google.android.gms.location.LocationCallback locationCallback;
    /**
     * Time in milliseconds of the last stored or last-known fix. requestLocationUpdate compares it
     * with now to skip a request when the provider is off and that fix is under 60 seconds old.
     */
    private long lastLocationTime = 0;
    /**
     * Mirror of the "gpsPref" preference; when it is false no connect path runs and onConnected
     * does nothing.
     */
    private boolean gpsEnabled = true;
    /**
     * Set by the connect methods and cleared by disconnects; the provider callbacks also set and
     * clear it. The connect methods use it to tell a first request from a re-request.
     */
    private boolean gpsConnected = false;
    /**
     * Values of connectionState: off means continuous tracking or idle; on means a one-off update
     * started from a disconnected state; fix means a one-off update on an already connected
     * provider.
     */
    private final int stateOff = 0;
    private final int stateOn = 1;
    private final int stateFix = 2;
    private final int stateDefault = stateOn;
    /**
     * connectNewGps, connectOldGps and processLocation read it to choose a branch, so callers must
     * set it before connecting. Both disconnect methods reset it to off.
     */
    int connectionState = stateOff;
    /**
     * Bound to the looper of the thread that builds the service. showToast posts to it so toasts
     * can be raised from any callback thread.
     */
    private Handler toastHandler = null;
    /**
     * Guards start() and applyGpsMode() so listeners and providers are set up once per mode. The
     * preference listener only reconnects while it is true.
     */
    private boolean started = false;
    /**
     * Cleared when a continuous-mode request starts at its fixed 1 second rate. The first
     * continuous fix then sets it and calls changeInterval, moving updates to gpsInterval.
     */
    boolean intervalSet = false;
    /**
     * Set for one product model. Its platform requests pass TrackerConstants.intervalToCode of the
     * interval as the minimum distance, instead of 0 or 1.
     */
    private boolean legacyGpsDevice = false;
    private boolean b15qDevice = false;
    private boolean oukitelDevice = false;
    private boolean cyrusDevice = false;
    /**
     * Last accepted fix in continuous mode. The short-interval filter skips fixes within 10 m of
     * it that move slower than 0.2 m/s.
     */
    Location lastLocation = null;
    /**
     * Set by storeLocation. When a later fix is rejected, this point is resent with a fresh
     * timestamp and zero distance.
     */
    TrackPoint lastTrackPoint = null;

    /**
     * Smooths positions in the short-interval branch; it is replaced with a new filter after more
     * than three outliers in a row.
     */
    LocationFilter kalmanFilter;
    /**
     * Subtracted from each fix's millisecond time before that time goes to the Kalman filter.
     */
    long timeReference;

    /**
     * Non-null only during a one-off update that requestLocationUpdate started while the provider
     * was enabled. It holds the imprecise fixes collected so far.
     */
    ArrayList<Location> locationBuffer = null;
    /**
     * Reacts to changes of four preference keys. Each branch rereads its value from the service's
     * own prefs rather than from the instance passed in.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("gpsIntervalPref".equals(key)) {
                // The stored string must be a decimal integer of milliseconds, otherwise parseInt
                // throws here.
                gpsInterval = Integer.parseInt(LocationService.this.prefs.getString("gpsIntervalPref", "5000"));
                changeInterval(gpsInterval);
            } else if ("gpsPref".equals(key) || "gpsUpdateOnlyWhenScreenIsActived".equals(key)) {
                gpsEnabled = LocationService.this.prefs.getBoolean("gpsPref", true);
                boolean ignoreIfForegroundPaused = LocationService.this.prefs.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false);
                if (gpsEnabled && started) {
                    if (!gpsConnected) {
                        gpsInterval = Integer.parseInt(LocationService.this.prefs.getString("gpsIntervalPref", "5000"));
                        // A second connectGps while the GPS provider is off takes the
                        // already-connected branch, which re-requests updates only during a
                        // one-off update.
                        connectGps();
                        if (!LocationService.this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            connectGps();
                        }
                    } else if (ignoreIfForegroundPaused) {
                        disconnectGps();
                    }
                } else if (gpsConnected) {
                    disconnectGps();
                }
            } else if ("ignoregpstimestamp".equals(key)) {

                ignoreGpsTimestamp = LocationService.this.prefs.getBoolean("ignoregpstimestamp", false);

            }
        }
    };

    /**
     * The name goes to BaseService; the real setup happens in onCreate.
     */
    public LocationService() {
        super("LocationService");

        // Made even while logging is off: the service may be made before the start switches
        // logging on (the system restarts it, being sticky), and each use checks loggingEnabled.
        log = LoggerFactory.getLogger("LocationService");
        toastHandler = new Handler();
    }

    /**
     * Called once every bound client has unbound, so stopping here ties the service's lifetime to
     * its clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (TrackerConstants.loggingEnabled)
            log.warn("onUnbind() " + getClass().toString());
        stopSelf();
        return super.onUnbind(intent);
    }

    public final IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters here. Prefs and gpsEnabled are read first, and the network state is sampled
     * before the receiver registers so its first broadcast compares against the real state. The
     * fused callback is created last, so processLocation's non-null check passes for any later
     * fix.
     */
    @Override
    public void onCreate() {
        if (TrackerConstants.loggingEnabled)
            log.warn("onCreate() >>");


        super.onCreate();

        prefs = getSharedPreferences("GeneralPreferences", MODE_PRIVATE);
        gpsEnabled = prefs.getBoolean("gpsPref", true);

        phoneStateListener = new PhoneSignalMonitor(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Signal strength events feed PhoneSignalMonitor, whose battery and signal values go into
        // every track point.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        notificationHelper = new NotificationHelper(getBaseContext());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsLocationListener();
        gpsStatusListener = new GpsStatusListener();
        networkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        gpsMode = prefs.getBoolean("gpsMode", false);

        gpsInterval = Integer.parseInt(prefs.getString("gpsIntervalPref", "5000"));

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Exact, case-sensitive string matches set the device flags; a null manufacturer or
        // product leaves its flags false.
        String manufacturer = Build.MANUFACTURER;
        ignoreGpsTimestamp = prefs.getBoolean("ignoregpstimestamp", false);
        if (manufacturer != null && manufacturer.equals("OUKITEL")) {
            oukitelDevice = true;
        }
        if (manufacturer != null && manufacturer.equals("Cyrus")) {
            cyrusDevice = true;
        }

        String product = Build.PRODUCT;

        if (product != null && product.equals("GT-S5690")) {
            legacyGpsDevice = true;
        } else if (product != null && product.equals("B15Q")) {
            b15qDevice = true;
        }

        kalmanFilter = new LocationFilter();

        // Fused updates arrive as a result per delivery, and only the newest location of each
        // result is processed.
        locationCallback = new com.google.android.gms.location.LocationCallback() {
            @Override
            public final void onLocationResult(LocationResult result) {
                processLocation(result.getLastLocation());
            }
        };
        if (TrackerConstants.loggingEnabled)
            log.warn("onCreate() <<");
    }

    /**
     * Tears down in reverse of setup: the status listener, both location sources, the Play
     * Services client, then the preference listener, the receiver and the phone listener.
     */
    @Override
    public void onDestroy() {
        if (TrackerConstants.loggingEnabled) {
            log.warn("onDestroy() >>");
        }
        removeStatusListener();

        disconnectGps();

        if (apiClient!=null) {
            apiClient.disconnect();
        }


        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        unregisterReceiver(providersReceiver);
        phoneStateListener.unregister(this);
        super.onDestroy();

        if (TrackerConstants.loggingEnabled)
            log.warn("onDestroy() <<");
    }

    /**
     * Does nothing after the first call until applyGpsMode resets started. In fused mode a
     * successful Play Services check only builds the client; locations are requested later in
     * onConnected. If the Play Services library is missing at runtime, the NoClassDefFoundError is
     * caught and the platform provider takes over.
     */
    public final void start() {
        if (!started) {
            started = true;
            addStatusListener();
            if (!gpsMode) {
                startGps();
            } else {
                boolean googleApi = false;

                try {
                    if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                        createGoogleApi();
                        googleApi = true;
                    }
                } catch (NoClassDefFoundError | Exception nde) {

                }
                if (!googleApi) {
                    startGps();
                }
            }
        }
    }

    /**
     * Acts only when the "gpsMode" preference differs from the cached value. It then tears down
     * the running source and starts again with the same steps as start().
     */
    public final void applyGpsMode() {
        boolean changed = false;

        if (gpsMode != prefs.getBoolean("gpsMode", false)) {
            gpsMode = prefs.getBoolean("gpsMode", false);
            changed = true;
        }

        if (changed) {
            if (started) {
                disconnectGps();
                removeStatusListener();

                if (apiClient!=null) {
                    apiClient.disconnect();
                }
                started = false;
            }

            // started is false here in every case, so the restart always runs.
            if (!started) {

                started = true;
                addStatusListener();
                if (!gpsMode) {
                    startGps();
                } else {
                    boolean googleApi = false;

                    try {
                        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                            createGoogleApi();
                            googleApi = true;
                        }
                    } catch (NoClassDefFoundError | Exception nde) {

                    }
                    if (!googleApi) {
                        startGps();
                    }
                }
            }
        }
    }

    /**
     * Starts a one-off update when screen-only mode is set, otherwise continuous updates. It then
     * publishes the platform GPS provider's last known fix, so a position appears before the first
     * new fix.
     */
    private void startGps() {
        if (gpsEnabled) {
            if (prefs.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false)) {
                requestLocationUpdate();
                showToast(getString(R.string.general_info_location_updated_when_screen_activated));
            } else {
                connectGps();
            }
            Location lastKnownLocation;
            try {
                // getLastKnownLocation throws IllegalArgumentException for an unknown provider;
                // that case is treated as no fix.
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (IllegalArgumentException ex) {
                if (TrackerConstants.loggingEnabled) {
                    log.debug("getLastKnownLocation : IllegalArgumentException" + ex);
                }
                lastKnownLocation = null;
            }
            if (lastKnownLocation != null) {
                // Worked case: with now at 1,000,000 s the next-day mark is 1,086,400 s, so a fix
                // at 1,086,430 s lies inside its 60 s window and moves back one day to 1,000,030
                // s. A fix at 996,410 s lies near the hour-ago mark of 996,400 s and moves forward
                // one hour to 1,000,010 s.
                int locTime_s = (int) (lastKnownLocation.getTime() / 1000);
                int timeNextDay_s = (int) ((System.currentTimeMillis() / 1000) + 60 * 60 * 24);
                int timeLastHour_s = (int) ((System.currentTimeMillis() / 1000) - (60 * 60));
                if (locTime_s > timeNextDay_s - 60 && locTime_s < timeNextDay_s + 60) {
                    // Timestamp about one day ahead
                    lastKnownLocation.setTime(lastKnownLocation.getTime() - 24 * 60 * 60 * 1000);
                } else if (locTime_s > timeLastHour_s - 60 && locTime_s < timeLastHour_s + 60) {
                    // Timestamp about one hour behind
                    lastKnownLocation.setTime(lastKnownLocation.getTime() + 60 * 60 * 1000);
                }
                long timeNexDay = System.currentTimeMillis() + 24 * 1000 * 3600;
                // A fix still a day or more ahead after correction is only logged.
                if (lastKnownLocation.getTime() < timeNexDay) {
                    DeviceInfo info = new DeviceInfo();
                    // The device info gets battery level, -1 and signal strength. The satellite
                    // count comes from the fix's "satellites" extra when there are extras.
                    info.setSubId(phoneStateListener.getBatteryLevel());
                    info.setMainId(-1);
                    info.setNetworkType(phoneStateListener.getSignalStrength());
                    Bundle extras = lastKnownLocation.getExtras();
                    if (extras != null) {
                        info.setCarrierCode(extras.getInt("satellites"));
                    }
                    lastLocationTime = lastKnownLocation.getTime();
                    GeoPointGPS gps = new GeoPointGPS((int) (lastKnownLocation.getTime() / 1000),
                            lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                            lastKnownLocation.getAltitude(), lastKnownLocation.getAccuracy(),
                            lastKnownLocation.getSpeed() * 3.6, lastKnownLocation.getBearing());
                    // Speed is converted from metres per second to km/h for GeoPointGPS, and the
                    // time is passed in whole seconds.
                    TrackPoint point = new TrackPoint(64, info, gps);
                    startService(new LastKnownLocationIntent(this, point));
                } else if (TrackerConstants.loggingEnabled) {
                    log.warn("onCreate() GPS time somewhere in the future timeNow=" + System.currentTimeMillis()
                            + " locTime=" + lastKnownLocation.getTime());
                }
            }
        }
    }

    /**
     * Public entry that reconnects only when GPS is enabled. When the GPS provider is off a second
     * connectGps follows, which re-requests updates only if connectionState is on or fix.
     */
    public final void reconnectGps() {
        if (gpsEnabled) {
            connectGps();
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                connectGps();
            }
        }
    }

    /**
     * Fused updates are used only when the client exists, is connected and fused mode is on. Every
     * other case goes to the platform provider, including a Play Services client that is still
     * connecting.
     */
    private void connectGps() {
        if (apiClient != null && apiClient.isConnected() && gpsMode) {
            connectNewGps();
            return;
        }
        connectOldGps();
    }

    /**
     * Both first-request branches ask for 1 second, high-accuracy fused updates with no minimum
     * displacement. A first request in continuous mode checks the location settings first. A later
     * call while connected re-requests only for a one-off update and otherwise leaves the running
     * request alone.
     */
    private void connectNewGps() {
        if (TrackerConstants.loggingEnabled) {
            log.warn("connectNewGPS() >>");
        }
        if (!gpsConnected) {
            gpsConnected = true;
            switch (connectionState) {
                case stateOn:
                case stateFix:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectNewGPS() 0 0");
                    }
                    try {
                        LocationRequest request = new LocationRequest();
                        request.setInterval(1000L);
                        request.setFastestInterval(1000L);
                        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        request.setSmallestDisplacement(0);
                        fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
                    } catch (IllegalArgumentException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("connectNewGPS() IllegalArgumentException" + ex);
                        }
                    }
                    break;
                default:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectNewGPS() " + gpsInterval / 1000 + "s ");
                    }
                    // Cleared so that processLocation's first continuous fix moves updates from 1
                    // second to gpsInterval.
                    intervalSet = false;
                    try {
                        final LocationRequest request = new LocationRequest();
                        request.setInterval(1000L);
                        request.setFastestInterval(1000L);
                        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        request.setSmallestDisplacement(0);
                        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(request);
                        settingsBuilder.setAlwaysShow(true);
                        // Check the location settings before requesting updates
                        LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsBuilder.build()).setResultCallback(new ResultCallback() {
                            @Override
                            public final void onResult(Result settingsResult) {
                                Status status = ((LocationSettingsResult) settingsResult).getStatus();
                                int statusCode = status.getStatusCode();
                                if (statusCode == 0) {
                                    fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
                                } else if (statusCode == 6) {
                                    fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
                                    Intent intent = new Intent("com.talratec.android.location.ASK_GPS");
                                    intent.putExtra("result", status);
                                    localBroadcastManager.sendBroadcast(intent);
                                } else if (statusCode == 8502) {
                                    fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
                                }
                            }
                        });
                    } catch (IllegalArgumentException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("connectNewGPS() IllegalArgumentException" + ex);
                        }
                    }
                    break;
            }
        } else {
            switch (connectionState) {
                case stateOn:
                case stateFix:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectNewGPS() 2 0 0");
                    }
                    try {
                        LocationRequest request = new LocationRequest();
                        request.setInterval(1000L);
                        request.setFastestInterval(1000L);
                        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        request.setSmallestDisplacement(0);
                        fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
                    } catch (IllegalArgumentException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("connectNewGPS() IllegalArgumentException" + ex);
                        }
                    }
                    break;
                default:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectNewGPS()  2 " + gpsInterval / 1000 + "s ");
                    }
                    break;
            }
        }
        if (TrackerConstants.loggingEnabled) {
            log.warn("connectNewGPS() <<");
        }
    }

    /**
     * Follows the same decision tree as connectNewGps, against the platform GPS provider. A first
     * request asks for updates with no time or distance limit; on the legacy device the continuous
     * case uses 1000 ms and a coded distance instead.
     */
    private void connectOldGps() {
        if (TrackerConstants.loggingEnabled) {
            log.warn("connectOldGPS() >>");
        }
        if (!gpsConnected) {
            gpsConnected = true;
            switch (connectionState) {
                case stateOn:
                case stateFix:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectGPS() 0 0");
                    }
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
                    } catch (IllegalArgumentException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("connectOldGPS() IllegalArgumentException" + ex);
                        }
                    }
                    break;
                default:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectOldGPS() " + gpsInterval / 1000 + "s ");
                    }
                    intervalSet = false;
                    try {
                        if (!legacyGpsDevice) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
                        } else {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L,
                                    TrackerConstants.intervalToCode(1000L), locationListener);
                        }
                    } catch (IllegalArgumentException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("connectOldGPS() IllegalArgumentException" + ex);
                        }
                    }
                    break;
            }
        } else {
            switch (connectionState) {
                case stateOn:
                case stateFix:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectOldGPS() 2 0 0");
                    }
                    try {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
                    } catch (IllegalArgumentException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.debug("connectOldGPS() IllegalArgumentException" + ex);
                        }
                    }
                    break;
                default:
                    if (TrackerConstants.loggingEnabled) {
                        log.warn("connectOldGPS()  2 " + gpsInterval / 1000 + "s ");
                    }
                    break;
            }
        }
        if (TrackerConstants.loggingEnabled) {
            log.warn("connectOldGPS() <<");
        }
    }

    /**
     * Runs both removals so whichever source is active stops. In fused mode the fused removal
     * clears gpsConnected, so the platform step only removes its listener. With no fused client,
     * both steps see gpsConnected set and each may send the status-0 intent.
     */
    final void disconnectGps() {
        disconnectNewGps();
        disconnectOldGps();
    }

    /**
     * Clears gpsConnected only when a fused callback and a client both exist; in platform mode the
     * flag stays set for disconnectOldGps.
     */
    private void disconnectNewGps() {
        if (TrackerConstants.loggingEnabled) {
            log.warn("disconnectNewGPS() >>");
        }
        connectionState = stateOff;
        if (gpsConnected) {
            if (TRSWApplication.isReceiverRegistered()) {
                // Reports status 0 to the tracking service only while the app's receiver is
                // registered.
                startService(new GpsStatusIntent(this, 0));
            }
            if (locationCallback != null && fusedLocationClient != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
                gpsConnected = false;
            }
        }
        if (TrackerConstants.loggingEnabled) {
            log.warn("disconnectNewGPS() <<");
        }
    }

    /**
     * Platform updates are removed whether or not gpsConnected is set, so they stop even after
     * onProviderDisabled has cleared the flag.
     */
    private void disconnectOldGps() {
        if (TrackerConstants.loggingEnabled) {
            log.warn("disconnectOldGPS() >>");
        }
        connectionState = stateOff;
        if (gpsConnected) {
            if (TRSWApplication.isReceiverRegistered()) {
                startService(new GpsStatusIntent(this, 0));
            }
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            gpsConnected = false;
        } else if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        if (TrackerConstants.loggingEnabled) {
            log.warn("disconnectOldGPS() <<");
        }
    }

    /**
     * The fused path runs only with a connected client and fused mode on; every other case uses
     * changeOldInterval. Updates are re-requested only while connected, and an interval of 0
     * becomes 1000 ms.
     */
    private void changeInterval(long interval) {
        if (apiClient != null && apiClient.isConnected()) {
            if (!gpsMode) {
                changeOldInterval(interval);
                return;
            }
            if (TrackerConstants.loggingEnabled) {
                log.warn("changeNewInterval() " + gpsInterval / 1000 + "s");
            }
            if (gpsConnected) {
                if (locationCallback != null) {
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                } else {
                    locationCallback = new LocationServiceResultCallback(this);
                }
                if (interval == 0) {
                    interval = 1000;
                }
                try {
                    LocationRequest request = new LocationRequest();
                    request.setInterval(interval);
                    request.setFastestInterval(interval);
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.setSmallestDisplacement(0);
                    // A check result of 0 means granted, so the request goes ahead when either
                    // fine or coarse location is granted. With neither, the method returns after
                    // the old request has been removed.
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                            && android.support.v4.app.ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                        return;
                    }
                    fusedLocationClient.requestLocationUpdates(request, locationCallback, null);
                } catch (IllegalArgumentException ex) {
                    if (TrackerConstants.loggingEnabled) {
                        log.debug("changeNewInterval(long aMinTimeMillis) IllegalArgumentException" + ex);
                    }
                }
            }
            return;
        }
        changeOldInterval(interval);
    }

    /**
     * Replaces the platform request with one at the new interval, but only while connected. Worked
     * case: 1000 or 0 ms gives a 0 m minimum distance, while 5000 ms gives 1 m, so slower
     * intervals also need movement.
     */
    private void changeOldInterval(long interval) {
        if (TrackerConstants.loggingEnabled) {
            log.warn("changeOldInterval() " + gpsInterval / 1000 + "s");
        }
        if (gpsConnected) {
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            } else {
                locationListener = new GpsLocationListener();
            }
            try {
                if (!legacyGpsDevice) {
                    int minDistance = interval == 1000 || interval == 0 ? 0 : 1;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, minDistance, locationListener);
                    return;
                }
                // The legacy device keeps gpsInterval as the time and passes a coded value of the
                // interval as the distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsInterval,
                        TrackerConstants.intervalToCode(interval), locationListener);
            } catch (IllegalArgumentException ex) {
                if (TrackerConstants.loggingEnabled) {
                    log.debug("changeOldInterval(long aMinTimeMillis) IllegalArgumentException" + ex);
                }
            }
        }
    }

    /**
     * Starts a one-off update. With the GPS provider on, a live connection switches to fix mode
     * unless an on-mode one-off is already running, and a dead connection starts a fresh buffer in
     * on mode and connects. With the provider off, nothing happens unless the last fix is over 60
     * seconds old; on mode then starts without a buffer.
     */
    private void requestLocationUpdate() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (gpsConnected) {
                if (connectionState != stateOn) {
                    connectionState = stateFix;
                }
            } else {
                locationBuffer = new ArrayList<>();
                // Must be set before connectGps, which reads connectionState to pick its request.
                connectionState = stateOn;
                connectGps();
            }
            showToast(getString(R.string.note_updating, getString(R.string.general_my_location)));
            return;
        }
        if (System.currentTimeMillis() - lastLocationTime > 60000) {
            connectionState = stateOn;
            if (!gpsConnected) {
                connectGps();
            }
            connectGps();
        }
    }

    /**
     * Keeps the offset both in the application object and in preferences under
     * "gpsTimeCorrectionPref2"; apply() writes to disk asynchronously.
     */
    final void saveTimeCorrection(long correction) {
        TRSWApplication.setTimeCorrection(correction);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("gpsTimeCorrectionPref2", correction);
        editor.apply();
    }

    /**
     * Command numbers arrive in arg2 with their extras in the data bundle. 600 asks for a one-off
     * update, and 603 reports a move between foreground and background; other commands are
     * ignored.
     */
    @Override
    protected final void processMessage(Message message) {
        Bundle data = message.getData();
        int command = message.arg2;
        if (command == 600) {
            requestLocationUpdate();
            return;
        }
        if (command == 603) {
            boolean wasBackground = data.getBoolean("wasBackground");
            // Foreground switching happens only from API 26 on, and stopForeground(false) keeps
            // the notification shown.
            if (Build.VERSION.SDK_INT > 25) {
                if (!wasBackground) {
                    foreground = true;
                    if (getNotification() != null) {
                        startForeground(2, getNotification());
                    }
                } else {
                    stopForeground(false);
                    foreground = false;
                }
            }
            boolean onlyWhenScreenActive = prefs.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false);
            // Going to the background in screen-only mode triggers one last update while the
            // service is started. Otherwise a changed "interval" extra resets the tracking
            // interval, and an equal value is skipped.
            if (wasBackground && onlyWhenScreenActive) {
                if (started) {
                    requestLocationUpdate();
                }
            } else if (data.containsKey("interval")) {
                int interval = data.getInt("interval");
                if (interval != gpsInterval) {
                    gpsInterval = interval;
                    changeInterval(gpsInterval);
                }
            }
        }
    }

    /**
     * Exceptions from showing the toast are swallowed, so a failed toast never breaks location
     * handling.
     */
    private void showToast(final String text) {
        toastHandler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * From API 17 on the age uses elapsed-realtime clocks, which wall-clock changes do not move;
     * before that it subtracts the fix's wall time from now. Example: realtime at 500,000 ms and a
     * fix stamped at 480,000 ms give an age of 20,000 ms.
     */
    private static long getLocationAgeMillis(Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? SystemClock.elapsedRealtimeNanos() / 1000000 - location.getElapsedRealtimeNanos() / 1000000
                : System.currentTimeMillis() - location.getTime();
    }

    /**
     * connect() returns at once and onConnected arrives later. The fused client therefore exists
     * early, but connectGps still routes to the platform provider until the client reports
     * connected.
     */
    private synchronized void createGoogleApi() {
        apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this).addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).build();
        apiClient.connect();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Finishes fused-mode start-up once Play Services connects. It runs a one-off update in
     * screen-only mode, or continuous updates if none are running. It then publishes the fused
     * last location through the same timestamp checks as startGps.
     */
    @Override
    public final void onConnected(Bundle bundle) {
        if (gpsEnabled) {
            if (prefs.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false)) {
                requestLocationUpdate();
                showToast(getString(R.string.general_info_location_updated_when_screen_activated));
            } else if (!gpsConnected) {
                connectGps();
            }
            // The last location comes back asynchronously and may be null, in which case nothing
            // is sent.
            fusedLocationClient.getLastLocation().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener() {
                @Override
                public final void onSuccess(Object result) {
                    Location location = (Location) result;
                    if (location != null) {
                        int locTime_s = (int) (location.getTime() / 1000);
                        int timeNextDay_s = (int) ((System.currentTimeMillis() / 1000) + 60 * 60 * 24);
                        int timeLastHour_s = (int) ((System.currentTimeMillis() / 1000) - (60 * 60));
                        if (locTime_s > timeNextDay_s - 60 && locTime_s < timeNextDay_s + 60) {
                            // Timestamp about one day ahead
                            location.setTime(location.getTime() - 24 * 60 * 60 * 1000);
                        } else if (locTime_s > timeLastHour_s - 60 && locTime_s < timeLastHour_s + 60) {
                            // Timestamp about one hour behind
                            location.setTime(location.getTime() + 60 * 60 * 1000);
                        }
                        long timeNexDay = System.currentTimeMillis() + 24 * 1000 * 3600;
                        if (location.getTime() < timeNexDay) {
                            DeviceInfo info = new DeviceInfo();
                            info.setSubId(phoneStateListener.getBatteryLevel());
                            info.setMainId(-1);
                            info.setNetworkType(phoneStateListener.getSignalStrength());
                            Bundle extras = location.getExtras();
                            if (extras != null) {
                                info.setCarrierCode(extras.getInt("satellites"));
                            }
                            lastLocationTime = location.getTime();
                            GeoPointGPS gps = new GeoPointGPS((int) (location.getTime() / 1000),
                                    location.getLatitude(), location.getLongitude(), location.getAltitude(),
                                    location.getAccuracy(), location.getSpeed() * 3.6, location.getBearing());
                            TrackPoint point = new TrackPoint(64, info, gps);
                            startService(new LastKnownLocationIntent(LocationService.this, point));
                        } else if (TrackerConstants.loggingEnabled) {
                            log.warn("onCreate() GPS time somewhere in the future timeNow="
                                    + System.currentTimeMillis() + " locTime=" + location.getTime());
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs for every live fix from both sources and drops null fixes. After the timestamp fixes, a
     * fix still a day ahead is only logged; the rest take the branch chosen by connectionState.
     */
    void processLocation(Location location) {
        Location bestLocation = location;
        if (location != null && locationCallback!=null) {
            int locTime_s = (int) (location.getTime() / 1000);
            int timeNextDay_s = (int) ((System.currentTimeMillis() / 1000) + 60 * 60 * 24);
            int timeLastHour_s = (int) ((System.currentTimeMillis() / 1000) - (60 * 60));
            // The device clock replaces the fix time before the window checks, so those checks
            // then never match.
            if (ignoreGpsTimestamp) {
                location.setTime(System.currentTimeMillis());
                locTime_s = (int) (location.getTime() / 1000);
            }
            if (locTime_s > timeNextDay_s - 60 && locTime_s < timeNextDay_s + 60) {
                // Timestamp about one day ahead
                location.setTime(location.getTime() - 24 * 60 * 60 * 1000);
            } else if (locTime_s > timeLastHour_s - 60 && locTime_s < timeLastHour_s + 60) {
                // Timestamp about one hour behind
                location.setTime(location.getTime() + 60 * 60 * 1000);
            }
            long timeNexDay = System.currentTimeMillis() + 24 * 1000 * 3600;
            if (location.getTime() < timeNexDay) {
                // Offset in milliseconds of the fix time from the device clock, negative when the
                // fix is behind, cast to int.
                int gpsTimeCorrection = (int) (location.getTime() - System.currentTimeMillis());
                switch (connectionState) {
                    case stateOn: {
                        // Single update: collect up to five fixes and keep the most accurate one
                        if (locationBuffer != null && locationBuffer.size() == 4) {
                            locationBuffer.add(location);
                            if (locationBuffer != null && locationBuffer.size() > 1) {
                                bestLocation = null;
                                for (int index = 0; index < locationBuffer.size(); index++) {
                                    if (index == 0) {
                                        bestLocation = locationBuffer.get(index);
                                    } else if (locationBuffer.get(index).getAccuracy() < bestLocation.getAccuracy()) {
                                        bestLocation = locationBuffer.get(index);
                                    }
                                }
                                bestLocation.setTime(location.getTime());
                            }
                            locationBuffer = null;
                            storeLocation(bestLocation);
                            saveTimeCorrection(gpsTimeCorrection);
                            connectionState = stateOff;
                            disconnectGps();
                            return;
                        }
                        // A fix within 15 m ends the one-off at once without looking at the
                        // buffer. Without a buffer, this is the only way the one-off ends.
                        if (location.getAccuracy() <= 15) {
                            locationBuffer = null;
                            storeLocation(location);
                            saveTimeCorrection(gpsTimeCorrection);
                            connectionState = stateOff;
                            disconnectGps();
                            return;
                        }
                        if (locationBuffer != null) {
                            locationBuffer.add(location);
                        }
                        break;
                    }
                    // The connection stays up: the fix is stored and the state returns to
                    // continuous before changeInterval re-requests at gpsInterval.
                    case stateFix: {
                        storeLocation(location);
                        saveTimeCorrection(gpsTimeCorrection);
                        connectionState = stateOff;
                        changeInterval(gpsInterval);
                        break;
                    }
                    default: {
                        boolean updateTrack = false;

                        saveTimeCorrection(gpsTimeCorrection);
                        // The first continuous fix after a connect moves the 1 second request to
                        // gpsInterval; later fixes skip this step.
                        if (!intervalSet) {
                            intervalSet = true;
                            changeInterval(gpsInterval);
                        }
                        // Intervals over 10 s use only the age check, the zero-accuracy check and
                        // a 300 m accuracy limit. Shorter intervals use a 600,000 ms age limit, a
                        // 200 m limit, a stationary check and the Kalman filter.
                        if (gpsInterval > 10000) {
                            long ageMillis = getLocationAgeMillis(location);
                            if (ageMillis > 700000) {
                                if (TrackerConstants.loggingEnabled) {
                                    log.debug("Location is old: " + ageMillis);
                                }
                            } else if (location.getAccuracy() <= 0) {
                                if (TrackerConstants.loggingEnabled) {
                                    log.debug("Latitidue and longitude values are invalid.");
                                }
                            } else {
                                float accuracy = location.getAccuracy();
                                if (accuracy > 300) {
                                    if (TrackerConstants.loggingEnabled) {
                                        log.debug("Accuracy is too low. " + accuracy);
                                    }
                                } else {
                                    updateTrack = true;
                                    currentSpeed = location.getSpeed();
                                }
                            }

                            if (updateTrack) {
                                storeLocation(location);
                                lastLocation = location;
                            } else if (lastTrackPoint != null) {
                                lastTrackPoint.setDistance(0);
                                lastTrackPoint.timestamp = (int) (location.getTime() / 1000);
                                lastTrackPoint.getDeviceInfo().setSubId(phoneStateListener.getBatteryLevel());
                                lastTrackPoint.getDeviceInfo().setMainId(-1);
                                lastTrackPoint.getDeviceInfo().setNetworkType(phoneStateListener.getSignalStrength());
                                lastTrackPoint.getDeviceInfo().setCarrierCode(satellitesInFix);
                                if (!foreground) {
                                    startService(new AddMyTrackPointIntent(this, lastTrackPoint));
                                }
                            }
                        } else {
                            long ageMillis = getLocationAgeMillis(location);
                            if (ageMillis > 3 * 200000) {  // 10 minutes
                                if (TrackerConstants.loggingEnabled) {
                                    log.debug("Location is old: " + ageMillis);
                                }
                            } else if (location.getAccuracy() <= 0) {
                                if (TrackerConstants.loggingEnabled) {
                                    log.debug("Latitidue and longitude values are invalid.");
                                }
                            } else {
                                float accuracy = location.getAccuracy();
                                if (accuracy > 200) {
                                    if (TrackerConstants.loggingEnabled) {
                                        log.debug("Accuracy is too low. " + accuracy);
                                    }
                                } else {
                                    boolean skipPoint = false;

                                    if (lastLocation != null) {
                                        if (lastLocation.distanceTo(location) < 10 && location.getSpeed() < 0.2) {
                                            skipPoint = true;
                                        }

                                    }
                                    if (!skipPoint) {
                                        if (gpsInterval < 20000) {
                                            long kalman_timeStamp = 0;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                                kalman_timeStamp = location.getElapsedRealtimeNanos() / 1000000;
                                            } else {
                                                kalman_timeStamp = location.getTime();
                                            }
                                            // The time base is in milliseconds: elapsed realtime
                                            // from API 17 on and wall time before, both offset by
                                            // timeReference.
                                            kalman_timeStamp = kalman_timeStamp - timeReference;

                                            float kmRef = currentSpeed == 0 ? 3 : currentSpeed;
                                            if (kalmanFilter == null)
                                                kalmanFilter = new LocationFilter();

                                            kalmanFilter.update(location.getLatitude(), location.getLongitude(), location.getAccuracy(), kalman_timeStamp, kmRef);

                                            double latK = kalmanFilter.getLatitude();
                                            double lonK = kalmanFilter.getLongitude();

                                            Location kalmanLocation = new Location("");
                                            kalmanLocation.setLatitude(latK);
                                            kalmanLocation.setLongitude(lonK);

                                            float distanceInMetersFromKalmanAver = 0.0f;
                                            distanceInMetersFromKalmanAver = kalmanLocation.distanceTo(location);

                                            // Worked case: a filtered estimate 250 m from the fix
                                            // counts as an outlier, and the counter goes 1, 2, 3,
                                            // 4; at the fourth outlier in a row the filter is
                                            // replaced. Any fix within 200 m resets the counter to
                                            // 0 and is accepted.
                                            if (distanceInMetersFromKalmanAver > 200) {
                                                if (TrackerConstants.loggingEnabled) {
                                                    log.debug("Kalman Filter detects mal GPS, we should probably remove this from track: Delta in meters: " + distanceInMetersFromKalmanAver);
                                                }
                                                kalmanFilter.state++;
                                                if (kalmanFilter.state > 3) {
                                                    kalmanFilter = new LocationFilter();
                                                    if (TrackerConstants.loggingEnabled) {
                                                        log.debug("Kalman Filter reseted");
                                                    }
                                                }
                                            } else {
                                                kalmanFilter.state = 0;
                                                currentSpeed = location.getSpeed();
                                                updateTrack = true;
                                            }
                                        } else {
                                            updateTrack = true;
                                            currentSpeed = location.getSpeed();
                                        }
                                    }
                                }
                            }
                            if (updateTrack) {
                                storeLocation(location);
                                lastLocation = location;
                            } else if (lastTrackPoint != null) {
                                lastTrackPoint.setDistance(0);
                                lastTrackPoint.timestamp = (int) (location.getTime() / 1000);
                                lastTrackPoint.getDeviceInfo().setSubId(phoneStateListener.getBatteryLevel());
                                lastTrackPoint.getDeviceInfo().setMainId(-1);
                                lastTrackPoint.getDeviceInfo().setNetworkType(phoneStateListener.getSignalStrength());
                                lastTrackPoint.getDeviceInfo().setCarrierCode(satellitesInFix);
                                if (!foreground) {
                                    startService(new AddMyTrackPointIntent(this, lastTrackPoint));
                                }
                            }
                        }
                    }
                    break;
                }

            } else if (TrackerConstants.loggingEnabled)
                log.warn("MyLocationListenerNew onLocationChanged() GPS time somewhere in the future timeNow=" + System.currentTimeMillis() + " locTime=" + location.getTime());

        }
    }

    /**
     * Builds a track point from the fix with battery level, signal strength and satellite count.
     * It records the fix time and keeps the point as lastTrackPoint before sending it with
     * AddMyTrackPointIntent. Exceptions are logged and swallowed, and the result is true either
     * way.
     */
    private boolean storeLocation(Location location) {
        try {
            DeviceInfo info = new DeviceInfo();
            info.setSubId(phoneStateListener.getBatteryLevel());
            info.setMainId(-1);
            info.setNetworkType(phoneStateListener.getSignalStrength());
            info.setCarrierCode(satellitesInFix);
            lastLocationTime = location.getTime();
            GeoPointGPS gps = new GeoPointGPS((int) (location.getTime() / 1000), location.getLatitude(),
                    location.getLongitude(), location.getAltitude(), location.getAccuracy(),
                    3.6 * location.getSpeed(), location.getBearing());
            TrackPoint point = lastTrackPoint = new TrackPoint(64, info, gps);
            startService(new AddMyTrackPointIntent(this, point));
        } catch (Exception ex) {
            if (TrackerConstants.loggingEnabled) {
                log.error("gpsUpdate() Exception:" + ex);
            }
        }
        return true;
    }

    /**
     * Uses the builder from TargetTrackingHandler when there is one; otherwise it builds a
     * notification that reopens StartupActivity. It returns null when the app context is not set,
     * in which case processMessage skips startForeground.
     */
    private Notification getNotification() {
        NotificationCompat.Builder builder = TargetTrackingHandler.getNotificationBuilder();
        if (builder != null) {
            return builder.build();
        }
        if (TRSWApplication.getAppContext() != null) {
            Intent intent = new Intent(TRSWApplication.getAppContext(), StartupActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String text = getString(R.string.general_running_in_background);
            // Android 12 and later require a mutability flag on every PendingIntent, so
            // FLAG_IMMUTABLE is set.
            PendingIntent pendingIntent = PendingIntent.getActivity(TRSWApplication.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            return notificationHelper.createAlertNotificationBuilder(getString(R.string.general_application_name), text,
                    R.drawable.status_online_transp, pendingIntent).setColor(-16711936).build();
        }
        return null;
    }

    @Override
    public final void onConnectionSuspended(int cause) {}

    @Override
    public final void onConnectionFailed(ConnectionResult result) {}

    /**
     * Receives platform location callbacks, plus the network-provider loss that providersReceiver
     * forwards. Each callback first stops the service when the app's receiver is not registered.
     */
    final class GpsLocationListener extends PhoneStateListener implements LocationListener {
        @Override
        public final void onLocationChanged(Location location) {
            if (!TRSWApplication.isReceiverRegistered()) {
                stopSelf();
                return;
            }
            processLocation(location);
        }

        @Override
        public final void onProviderDisabled(String provider) {
            if (!TRSWApplication.isReceiverRegistered()) {
                stopSelf();
                return;
            }
            // Loss of the GPS provider clears gpsConnected, so the next connect call takes the
            // first-request path.
            if (provider != null && provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsConnected = false;
            }
            // A provider turned off while the own position is on: the app's receiver shows alert 2
            // (GPS) or 3 (network), which opens the location settings.
            if (gpsEnabled && (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider))) {
                // Only a GPS or network provider loss while GPS is enabled is broadcast; any other
                // provider name is ignored.
                localBroadcastManager.sendBroadcast(new Intent(LocationManager.GPS_PROVIDER.equals(provider)
                        ? "com.talratec.android.location.LOCATION_SOURCE_SETTINGS_GPS" : "com.talratec.android.location.LOCATION_SOURCE_SETTINGS_NETWORK"));
            }
        }

        @Override
        public final void onProviderEnabled(String provider) {
            if (!TRSWApplication.isReceiverRegistered()) {
                stopSelf();
                return;
            }
            // Only sets the flag, so a later connect call takes the already-connected path.
            if (provider != null && provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsConnected = true;
            }
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            if (!TRSWApplication.isReceiverRegistered()) {
                stopSelf();
                return;
            }
            // Status 2 is not logged; 0, 1 and any unknown value are logged as errors.
            switch (status) {
                case 0:
                    if (TrackerConstants.loggingEnabled) {
                        log.error("onStatusChanged() provider=" + provider + " OUT_OF_SERVICE");
                    }
                    break;
                case 1:
                    if (TrackerConstants.loggingEnabled) {
                        log.error("onStatusChanged() provider=" + provider + " TEMPORARILY_UNAVAILABLE");
                    }
                    break;
                case 2:
                    break;
                default:
                    if (TrackerConstants.loggingEnabled) {
                        log.error("onStatusChanged() provider=" + provider + " status = " + status);
                    }
                    break;
            }
        }
    }

    /**
     * GpsStatus listeners are refused from API 31 on (targetSdk 34): there the same events come
     * through a GnssStatus callback.
     */
    private GnssStatus.Callback gnssStatusCallback;

    /**
     * Before API 24 the platform GpsStatus listener is used. From API 24 on, a GnssStatus callback
     * forwards started, stopped and first-fix as events 1, 2 and 3 to the same GpsStatusListener,
     * so both paths send the same status intents.
     */
    private void addStatusListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locationManager.addGpsStatusListener(gpsStatusListener);
            return;
        }
        gnssStatusCallback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                gpsStatusListener.onGpsStatusChanged(1);
            }

            @Override
            public void onStopped() {
                gpsStatusListener.onGpsStatusChanged(2);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                gpsStatusListener.onGpsStatusChanged(3);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                // Counts satellites marked as used in the fix directly from the GNSS status,
                // without calling getGpsStatus.
                int usedCount = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    if (status.usedInFix(i)) {
                        usedCount++;
                    }
                }
                satellitesInFix = usedCount;
            }
        };
        locationManager.registerGnssStatusCallback(gnssStatusCallback);
    }

    /**
     * The null check covers a service destroyed before start() ever registered the callback.
     */
    private void removeStatusListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        } else if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        }
    }

    /**
     * On each event it refreshes satellitesInFix from getGpsStatus when that works. It then sends
     * status intent 1 for event 1, 0 for event 2 and 2 for event 3. Without fine location
     * permission it returns before doing either.
     */
    private final class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public final void onGpsStatusChanged(int event) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(LocationService.this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                return;
            }
            try {
                // Failures are swallowed and the previous gpsStatus is kept; while it stays null,
                // satellitesInFix keeps the value set by the GNSS callback.
                gpsStatus = locationManager.getGpsStatus(gpsStatus);
            } catch (Exception ex) {
            }
            if (gpsStatus != null) {
                Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                if (satellites != null) {
                    int usedCount = 0;
                    for (GpsSatellite satellite : satellites) {
                        if (satellite.usedInFix()) {
                            usedCount++;
                        }
                    }
                    satellitesInFix = usedCount;
                }
            }
            switch (event) {
                case 1:
                    // startService throws IllegalStateException when the app may not start
                    // services, for example from the background on API 26 and later; the event is
                    // then only logged.
                    try {
                        startService(new GpsStatusIntent(LocationService.this, 1));
                        if (TrackerConstants.loggingEnabled) {
                            log.warn("onGpsStatusChanged() GPS_EVENT_STARTED " + satellitesInFix);
                        }
                    } catch (IllegalStateException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.error("onGpsStatusChanged() GPS_EVENT_STARTED " + ex);
                        }
                    }
                    break;
                case 2:
                    try {
                        startService(new GpsStatusIntent(LocationService.this, 0));
                        if (TrackerConstants.loggingEnabled) {
                            log.warn("onGpsStatusChanged() GPS_EVENT_STOPPED " + satellitesInFix);
                        }
                    } catch (IllegalStateException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.error("onGpsStatusChanged() GPS_EVENT_STOPPED " + ex);
                        }
                    }
                    break;
                case 3:
                    try {
                        startService(new GpsStatusIntent(LocationService.this, 2));
                        if (TrackerConstants.loggingEnabled) {
                            log.warn("onGpsStatusChanged() GPS_EVENT_FIRST_FIX " + satellitesInFix);
                        }
                    } catch (IllegalStateException ex) {
                        if (TrackerConstants.loggingEnabled) {
                            log.error("onGpsStatusChanged() GPS_EVENT_FIRST_FIX " + ex);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hands out the service object itself, so only clients in the same process can use this
     * binder.
     */
    public final class LocalBinder extends Binder {
        public final LocationService getService() {
            return LocationService.this;
        }
    }
}
