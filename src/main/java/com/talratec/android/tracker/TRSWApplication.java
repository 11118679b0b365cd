/*
 * Sets up the tracker's process-wide state at start-up and hands it out through static getters:
 * preferences, license state, device id, helpers, version info and the four bound services.
 * onCreate runs storage migrations and then the one-time initialize. connectServices later
 * registers a local broadcast receiver and binds the target, live, messages and location services.
 * Each service connection publishes its service in a static field, and most announce it with a
 * local broadcast. The inner receiver turns each action into an int code and drives registration
 * checks, logins, license replies and device software notices; its alerts are queued while the
 * splash is showing. disconnectServices unbinds and resets the flags, so a later connectServices
 * initializes again.
 */
package com.talratec.android.tracker;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.android.vending.billing.IabHelper;
import com.google.firebase.FirebaseApp;
import com.talratec.android.tracker.activities.FirstLoginActivity;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.dialogs.SplashManager;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.licenses.intents.QueryAppVersionIntent;
import com.talratec.android.tracker.licenses.intents.RegCheckIntent;
import com.talratec.android.tracker.licenses.intents.checkGDPRIntent;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.GetDeviceUserNameIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.location.LocationService;
import com.talratec.android.tracker.location.intents.ChanceIntervalIntent;
import com.talratec.android.tracker.msg.MessagesService;
import com.talratec.android.tracker.protocols.ProtocolUtils;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.LoadTrackIntent;
import com.talratec.android.tracker.target.intents.SearchfromReviiriIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.utils.CodecUtil;
import com.talratec.android.tracker.utils.CrashHandler;
import com.talratec.android.tracker.utils.ConnectionChecker;
import com.talratec.android.tracker.utils.DeviceIdProvider;
import com.talratec.android.tracker.utils.Localization;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.utils.NetworkConnectivity;
import com.talratec.android.tracker.utils.NotificationHelper;
import com.talratec.android.tracker.utils.ReplyInfo;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TRSWApplication extends MultiDexApplication {

    /**
     * Long.MIN_VALUE means no correction is known. getCorrectedTime and getServerTime add a
     * correction only when it differs from this value. The GPS correction is loaded from
     * gpsTimeCorrectionPref2 in onCreate and again in initialize.
     */
    private static long gpsTimeCorrection=Long.MIN_VALUE;
    private static long serverTimeCorrection=Long.MIN_VALUE;

    private NotificationHelper startupHelper;

    /**
     * Returned when no version code was ever stored, for example on a fresh install or after data
     * was cleared. The migrations in onCreate treat this value specially.
     */
    private static final int VERSION_CODE_FALLBACK = -1;
    /**
     * Set in onCreate when the stored version is below 393, and stays set until
     * clearUpgradePending is called.
     */
    private static boolean upgradePending = false;

    /**
     * Reads the version code that saveAppVersion stored on the previous run. If prefs is not yet
     * assigned, it returns -1.
     */
    private static int getStoredVersionCode() {
        if (prefs != null) {
            return prefs.getInt("versionCode", VERSION_CODE_FALLBACK);
        }
        return VERSION_CODE_FALLBACK;
    }

    /**
     * Called from initialize, after the migrations in onCreate have read the old code, so the
     * migrations see the previous run's version rather than this one. It uses prefs without a null
     * check.
     */
    private static void saveAppVersion(int code, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("versionCode", code);
        editor.putString("versionName", name);
        editor.apply();
    }

    public static boolean isUpgradePending() {
        return upgradePending;
    }

    public static void clearUpgradePending() {
        upgradePending = false;
    }

    /**
     * Obtained in initialize. The service connections and setMapPresets send through it, so
     * initialize must run before any service binds; connectServices calls initialize before
     * binding.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;


    // Set once the one-time initialization has run
    private static boolean initialized = false;

    /**
     * Each bound flag is set in its connection callback. It is cleared there on disconnection or
     * in disconnectServices. connectServices binds only the services whose flag is false.
     */
    private boolean targetBound=false;
    private boolean liveBound=false;
    private boolean messagesBound=false;
    private boolean locationBound=false;


    private IntentFilter broadcastFilter = null;
    private BaseBroadcastReceiver broadcastReceiver = null;

    private String mapPresets = null;


    /**
     * Delay in milliseconds before the task scheduled by startLocationTimer runs.
     */
    private final long connectDelayMs = 2000;


    /**
     * Filled in initialize from the first source that yields a non-null id. deviceIdFound gates
     * connectServices.
     */
    public static String deviceId;
    public static boolean deviceIdFound;


    // Timer for the delayed background location interval change
    private Timer timer;

    private TimerTask timerTask;

    public boolean locationTimerActive = false;

    private boolean timerStopped = false;

    private static ScreenMetrics uiHelper = null;

    private static MeasureUtils unitSettings = null;

    private static Localization settingsHelper = null;

    private static String versionName = null;

    private static String appVersionLabel = null;

    private static String deviceInfo = null;

    /**
     * Static, so it spans the whole process. It is true between a completed connectServices and
     * disconnectServices, and it guards both receiver registration and service binding.
     */
    private static boolean receiverRegistered = false;


    private static LicenseManager licenseManager = null;

    /**
     * Set through markRegistrationInvalid and cleared in disconnectServices.
     */
    private static boolean registrationInvalid = false;

    /**
     * Makes checkCountryCode run once per connect cycle; disconnectServices resets it.
     */
    private static boolean countryCheckDone = false;

    private static ConnectionChecker connectivityHelper = null;

    /**
     * pendingLoginAlert is raised whenever the receiver shows a login or connectivity alert, and
     * callers read or clear it through isAlertPending and setAlertPending. alertShown limits the
     * -8 login-failure alert to one until clearMaintenanceAlert is called.
     */
    private static boolean pendingLoginAlert = false;
    private static boolean alertShown = false;
    private static boolean mapModeEnabled = false;

    private static IabHelper billingService = null;
    /**
     * Alert intents deferred while the splash is visible. The list is created lazily by
     * queueActivity and dropped after startPendingActivities runs it.
     */
    private static ArrayList<Intent> pendingIntents = null;

    /**
     * primaryFlag backs setTrackSyncPending and isTrackSyncPending, secondaryFlag backs the
     * sync-warning pair, and primaryValue backs the last track sync time. initialize resets all
     * five fields to false or -1.
     */
    private static boolean primaryFlag;

    private static boolean secondaryFlag;

    private static int primaryValue = -1;

    private static int secondaryValue = -1;

    private static boolean extraFlag;


    /**
     * Parsed by loadTestConfig. It is null when the file is missing or unreadable, and
     * toReportServer then leaves URLs unchanged.
     */
    private static KeyValueStore testConfig;
    private static ArrayList<String> activeKeys;

    /**
     * Set together by setUpdateInfo and cleared together by clearUpdateInfo. getLatestVersion
     * returns pendingKey and getDownloadUrl returns pendingValue.
     */
    private static boolean pending;
    private static String pendingKey;
    private static String pendingValue;


    /**
     * Text with a unit suffix, such as "12nmi", which getLimitValue parses into a number.
     */
    private static String rawLimitValue;

    /**
     * The GeneralPreferences file opened in onCreate. Most static methods use it without a null
     * check, so they assume onCreate has already run.
     */
    private static SharedPreferences prefs = null;

    /**
     * Published by the connection callbacks and reset to null in disconnectServices. The getters
     * return null until binding completes.
     */
    private static LiveService liveService = null;
    private static TargetService targetService = null;
    private static MessagesService messagesService = null;
    private static LocationService locationService = null;

    private static Context appContext = null;

    /**
     * Handles connections to services
     */

    private final ServiceConnection liveConnection = new ServiceConnection() {

        // Runs on the main thread once binding completes. It takes the service from the local
        // binder and announces it with a local broadcast. That action is also in broadcastFilter,
        // so the application's own receiver hears it too.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            liveService = ((LiveService.LocalBinder) service).getService();
            liveBound=true;
            Intent intent=new Intent("com.talratec.android.live.connected");
            localBroadcastManager.sendBroadcast(intent);
        }

        // Android calls this only when the service's process dies, not on unbindService. That is
        // why disconnectServices clears the flags itself. The service reference is left in place
        // here.
        public final void onServiceDisconnected(ComponentName name) {
            liveBound = false;
        }
    };

    private final ServiceConnection targetConnection = new ServiceConnection() {

        // Follows the same pattern as the live connection. target.connected is in broadcastFilter,
        // so the broadcast also reaches BaseBroadcastReceiver.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            targetService = ((TargetService.LocalBinder) service).getService();
            targetBound=true;
            Intent intent=new Intent("com.talratec.android.target.connected");
            localBroadcastManager.sendBroadcast(intent);

        }

        // Unlike the other connections, this one also announces disconnection, on an action that
        // is not in broadcastFilter.
        public final void onServiceDisconnected(ComponentName name) {
            targetBound = false;
            Intent intent=new Intent("com.talratec.android.target.disconnected");
            localBroadcastManager.sendBroadcast(intent);

        }
    };

    private final ServiceConnection messagesConnection = new ServiceConnection() {

        // No broadcast is sent here. Callers must check getMessagesService, which stays null until
        // this callback runs.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            messagesService = ((MessagesService.LocalBinder) service).getService();
            messagesBound=true;
        }

        public final void onServiceDisconnected(ComponentName name) {
            messagesBound = false;
        }
    };



    private final ServiceConnection locationConnection = new ServiceConnection() {

        // location.connected is not in broadcastFilter, so only other local receivers see this
        // broadcast, not the application's own receiver.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((LocationService.LocalBinder) service).getService();
            locationBound=true;

            Intent intent=new Intent("com.talratec.android.location.connected");
            localBroadcastManager.sendBroadcast(intent);

        }

        public final void onServiceDisconnected(ComponentName name) {
            locationBound = false;
        }
    };


    // Create a broadcast receiver here in the application
    public class BaseBroadcastReceiver extends BroadcastReceiver {

        /**
         * Registered only with the LocalBroadcastManager in connectServices, so it hears
         * in-process broadcasts for broadcastFilter's actions. Each action is mapped to a code
         * through TrackerConstants.actionCodes, and actions missing from that map are ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Integer actionCode = TrackerConstants.actionCodes.get(action);

            if (actionCode == null) {
                return;
            }

            switch (actionCode.intValue()) {

                // registration check
                case 1: {

                    // Nothing in this case happens until the target service is bound, and that
                    // includes the country check at the end.
                    if (targetService != null) {

                        // An invalid registration wipes the stored license before the check
                        // starts; an expired one keeps it. Both start the registration check
                        // service in the same way.
                        if (!licenseManager.isRegistrationValid()) {

                            LicenseManager.clearPreferences(prefs);

                            Intent regCheckIntent = new RegCheckIntent(TRSWApplication.this, true,true);

                            context.startService(regCheckIntent);
                        } else if (!(licenseManager.isNotExpired())) {

                            Intent regCheckIntent = new RegCheckIntent(TRSWApplication.this, true,true);

                            context.startService(regCheckIntent);
                        } else {

                            // the stored timestamp is read, but the due check is made with -1
                            prefs.getLong("lastRegCheck", -1L);

                            boolean needsCheck = LicenseManager.isCheckDue(-1L);

                            // When no check is due, only the expiry warning can appear. When a
                            // check is due, it runs if the device is online; offline, alert 18 is
                            // raised instead.
                            if (!needsCheck) {
                                //check License Expiration if approaching show alert
                                if (LicenseManager.isExpiringSoon()) {
                                    // The warning shows at most once per calendar day. The last
                                    // day shown is kept as yyyyMMdd text. The alert starts only
                                    // when today's text differs, and the new day is stored before
                                    // the alert starts.
                                    String prefsDate =  prefs.getString("appExpirityAlertShownDate", null);
                                    String DATE_FORMAT = "yyyyMMdd";
                                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                                    String currentDate = sdf.format(new Date());


                                    if(prefsDate == null ||(prefsDate != null && !prefsDate.equals(currentDate))) {

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("appExpirityAlertShownDate", currentDate);
                                        editor.apply();

                                        context.startActivity(new AlertIntent(context, 16));
                                    }
                                }
                            } else if (connectivityHelper != null && connectivityHelper.isConnected()) {

                                Intent regCheckIntent = new RegCheckIntent(TRSWApplication.this, true,true);

                                context.startService(regCheckIntent);

                            } else {
                                // Offline path: it flags the pending login alert and shows alert
                                // 18. While the splash is visible, the alert goes through
                                // queueActivity so the splash does not hide it.
                                pendingLoginAlert = true;


                                Intent pendingintent = new AlertIntent(context, 18);
                                pendingintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                if(SplashManager.getInstance().isShowing()) {
                                    queueActivity(pendingintent);
                                } else {
                                    context.startActivity(pendingintent);
                                }
                            }
                        }

                        // Runs whenever the target service is bound, whichever branch ran above.
                        // checkCountryCode itself acts only once per connect cycle.
                        checkCountryCode(context);
                    }
                    break;
                }

                // periodic login when the registration is valid and no check is due
                case 5: {

                    // Uses the stored lastRegCheck, which is -1 when no check was ever recorded.
                    // Login runs only when no check is due and the license is both valid and
                    // unexpired.
                    if (!LicenseManager.isCheckDue(prefs.getLong("lastRegCheck", -1L))
                            && licenseManager.isRegistrationValid() && licenseManager.isNotExpired()) {

                        TargetService targetService6 = targetService;
                        if (targetService6 != null) {
                            // Cases 5, 300 and the 302 replies share one login rule. Non-empty
                            // target extras start a LoginIntent with those extras; otherwise the
                            // device user name is requested with the reg code and "MC". Both paths
                            // require livePref, which defaults to true.
                            Bundle extras = targetService6.getTargetExtras();
                            if (extras != null && extras.size() > 0) {

                                if (prefs.getBoolean("livePref", true)) {
                                    // A logger is created only when
                                    // TrackerConstants.loggingEnabled is set; otherwise the debug
                                    // line is skipped.
                                    Logger logger = null;
                                    if (TrackerConstants.loggingEnabled) {
                                        logger = LoggerFactory.getLogger("TRSWApplication");
                                    }
                                    if (logger != null) {
                                        logger.debug("onReceive() new LoginIntent 4");
                                    }
                                    context.startService(new LoginIntent(TRSWApplication.this, extras));
                                }
                            } else {
                                if (prefs.getBoolean("livePref", true)) {

                                    context.startService(new GetDeviceUserNameIntent(TRSWApplication.this, null, licenseManager.getRegCode(), "MC"));
                                }
                            }
                        }
                    }
                    break;
                }

                // login result
                case 200: {

                    // success defaults to false, so a broadcast without this extra is handled as a
                    // failed login.
                    boolean success = intent.getBooleanExtra("success", false);

                    if (success) {

                        TargetService targetService2 = targetService;

                        if(targetService2 != null) {
                            // After a successful login, the selected target's track is reloaded.
                            // With no selected target, nothing is loaded.
                            BaseTarget selectedTarget = targetService2.getTargetManager().getSelectedTarget();
                            Intent loadTrackIntent = null;
                            if (selectedTarget != null) {
                                loadTrackIntent = new LoadTrackIntent(context, selectedTarget);
                                context.startService(loadTrackIntent);
                            }
                        }

                        // check for mismatching IMSIs
                        boolean  phoneNumberVerificationIsEnabled =  intent.getBooleanExtra("phoneNumberVerified", true);
                        // A verification message is built in two cases: the server reports the
                        // number unverified (the extra is false; it defaults to true), or a stored
                        // IMSI differs from the current one. In either case the result is null if
                        // buildMsisdnVerification finds no device id.
                        String oldIMSI2 = prefs.getString("simImsi", null);

                        TelephonyManager tMgr2 = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Can be null, for example when there is no SIM. A null IMSI suppresses
                        // the verification alert below and leaves simImsi unchanged.
                        String IMSI2 = tMgr2.getSubscriberId();

                        String verificationMessage2 = null;

                        if(!phoneNumberVerificationIsEnabled) {
                            verificationMessage2 = buildMsisdnVerification();
                        } else if(oldIMSI2 != null && IMSI2 != null && !oldIMSI2.equals(IMSI2)) {
                            verificationMessage2 = buildMsisdnVerification();
                        }

                        // check gdpr
                        boolean gdpraccepted = prefs.getBoolean("gdprPref", false);
                        // With secure mode off and askSafety true, a GDPR check is forced even
                        // when gdprPref is true. With secure mode on, gdprPref true and askSafety
                        // true, askSafety is cleared and the check is skipped. On later logins in
                        // secure mode, gdprPref alone decides.
                        Boolean securemode =  prefs.getBoolean("trackerSecureMode", false);
                        Boolean askfirstsafety =  prefs.getBoolean("askSafety", true);

                        if(!securemode && askfirstsafety){
                            gdpraccepted = false;
                        }

                        if(securemode && gdpraccepted && askfirstsafety){
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("askSafety", false);
                            editor.apply();
                        }


                        if (!gdpraccepted) {
                            // Online, the GDPR check starts with Boolean.FALSE. Offline, it falls
                            // back to the same pending-alert path (alert 18) used by the
                            // registration check.
                            if (connectivityHelper != null && connectivityHelper.isConnected()) {
                                Intent gdprIntent = new checkGDPRIntent(context,licenseManager.getRegCode(),Boolean.FALSE);

                                context.startService(gdprIntent);

                            } else {
                                pendingLoginAlert = true;


                                Intent pendingintent = new AlertIntent(context, 18);
                                pendingintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                if(SplashManager.getInstance().isShowing()) {
                                    queueActivity(pendingintent);
                                } else {
                                    context.startActivity(pendingintent);
                                }

                            }
                        }


                        // The Reviiri search starts only when both stored credentials exist. It
                        // uses appContext, which is set in onCreate.
                        String ruser = prefs.getString("REVIIRI_USERNAME", null);
                        String rpwd = prefs.getString("REVIIRI_PASSWORD", null);

                        // if credential are available, start reviiri search
                        if(rpwd != null && ruser != null){
                            startService(new SearchfromReviiriIntent(appContext,ruser,rpwd));
                        }


                        // simImsi is written only here, together with alert 19. So the stored IMSI
                        // changes only when the user is shown the verification message.
                        if (verificationMessage2 != null && IMSI2 != null) {
                            Intent intentU = new AlertIntent(context, 19, null, verificationMessage2);
                            intentU.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if(SplashManager.getInstance().isShowing()) {
                                queueActivity(intentU);
                            } else {
                                context.startActivity(intentU);
                            }

                            // remember the current IMSI
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("simImsi", IMSI2);
                            editor.apply();

                        }



                    } else {
                        // Defaults to -1 when the extra is absent, which leads to the generic
                        // message branch below.
                        int errorReason = intent.getIntExtra("errorReason", -1);

                        if (!success) {
                            pendingLoginAlert = true;

                            // -102 shows alert 17, -13 shows alert 18, and -8 shows alert 5 once.
                            // Every other code shows a text alert from LiveErrorMessages. Only
                            // that generic branch waits for the splash; the others start
                            // immediately.
                            if (errorReason == -102) {

                                context.startActivity(new AlertIntent(context, 17));

                            } else if (errorReason == -13) {

                                context.startActivity(new AlertIntent(context, 18));

                            } else if (errorReason == -8) {

                                // Show only one "Live failed" alert
                                if (!alertShown) {
                                    alertShown = true;
                                    context.startActivity(new AlertIntent(context, 5));
                                }

                            } else {
                                // -5 also requests the device user name before the generic message
                                // alert is shown.
                                if (errorReason == -5) {
                                    startService(new GetDeviceUserNameIntent(TRSWApplication.this, null, licenseManager.getRegCode(), "MC"));
                                }

                                Intent pendingintent = new AlertIntent(context, LiveErrorMessages.getLiveErrorMessage(context, errorReason), (byte) 0);

                                if(SplashManager.getInstance().isShowing()) {
                                    queueActivity(pendingintent);
                                } else {
                                    context.startActivity(pendingintent);
                                }
                            }
                        }
                    }
                    break;
                }

                // license reply info
                case 302: {

                    // Reply field 0 or 32 resets to first login, 1 verifies and stores a license,
                    // and 8192 resumes login with the stored license. Any other field shows the
                    // LicenseManager error text. A null reply does nothing.
                    ReplyInfo replyinfo = (ReplyInfo) intent.getSerializableExtra("licensereplyinfo");

                    // Fields 0 and 32 both clear the stored license and open FirstLoginActivity in
                    // a new task. Only field 0 adds firstLogin=true.
                    if (replyinfo != null && replyinfo.replyField == 0) {

                        LicenseManager.clearPreferences(prefs);

                        Intent firstLoginIntent = new Intent(getApplicationContext(), FirstLoginActivity.class);


                        firstLoginIntent.putExtra("firstLogin", true);

                        firstLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(firstLoginIntent);

                    } else if (replyinfo != null && replyinfo.replyField == 32) {

                        LicenseManager.clearPreferences(prefs);

                        Intent firstLoginIntent = new Intent(getApplicationContext(), FirstLoginActivity.class);
                        firstLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(firstLoginIntent);

                    } else if (replyinfo != null && replyinfo.replyField == 1) {

                        String code = replyinfo.subject;

                        // The code must be non-null, pass isValidFormat and verify against the
                        // reply's message as key. Otherwise nothing is stored, and the checks
                        // below use the earlier license state.
                        if ((code != null && LicenseManager.isValidFormat(code)) && licenseManager.verifyKey(code, replyinfo.message)) {


                            // The in-memory LicenseManager state and the preferences receive the
                            // same values. loadLicenseState reads these same keys back, so a
                            // restart restores what is set here.
                            SharedPreferences.Editor editor = prefs.edit();

                            licenseManager.setRegCode(code);
                            LicenseManager.setExpiryDate(replyinfo.timestamp);
                            licenseManager.setConfKey(replyinfo.message);

                            LicenseManager.setProgExpiry(replyinfo.ultrapointExpireDate);

                            LicenseManager.setUltraPointExpiry(replyinfo.mapProExpireDate);
                            licenseManager.setStatus(replyinfo.token);

                            editor.putString("regCodePref", code);
                            editor.putLong("progExpDatePref", replyinfo.timestamp);
                            editor.putString("confKeyPref", replyinfo.message);

                            editor.putLong("ultraPointExpDate", replyinfo.ultrapointExpireDate);
                            editor.putLong("mapProExpDate", replyinfo.mapProExpireDate);

                            editor.putString("quinzelicStatus", replyinfo.token);

                            // Verification was successful, update the last check timestamp
                            long timestamp = System.currentTimeMillis();
                            editor.putLong("lastRegCheck", timestamp);
                            editor.apply();

                        }


                        // Only an unexpired license whose reply token is not "EXPIRED" goes on to
                        // the expiry warning and login. Otherwise alert 11 shows only if the
                        // broadcast asked for it and the showAppLicExpAlert preference (default
                        // true) allows it.
                        if (licenseManager.isNotExpired() && !"EXPIRED".equals(replyinfo.token)) {

                            //check License Expiration if approaching show alert
                            if (LicenseManager.isExpiringSoon()) {
                                String prefsDate = prefs.getString("appExpirityAlertShownDate", null);
                                String DATE_FORMAT = "yyyyMMdd";
                                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                                String currentDate = sdf.format(new Date());


                                if(prefsDate == null ||(prefsDate != null && !prefsDate.equals(currentDate))) {

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("appExpirityAlertShownDate", currentDate);
                                    editor.apply();
                                    context.startActivity(new AlertIntent(context, 16));
                                }
                            }


                            TargetService targetService4 = targetService;
                            if (targetService4 != null) {
                                Bundle extras = targetService4.getTargetExtras();
                                if (extras != null && extras.size() > 0) {

                                    if (prefs.getBoolean("livePref", true)) {
                                        Logger logger = null;
                                        if (TrackerConstants.loggingEnabled) {
                                            logger = LoggerFactory.getLogger("TRSWApplication");
                                        }

                                        if (logger != null) {
                                            logger.debug("onReceive() new LoginIntent 3");
                                        }
                                        context.startService(new LoginIntent(TRSWApplication.this, extras));
                                    }
                                } else {
                                    if (prefs.getBoolean("livePref", true)) {

                                        context.startService(new GetDeviceUserNameIntent(TRSWApplication.this, null, licenseManager.getRegCode(), "MC"));
                                    }
                                }
                            }

                        } else if (intent.getBooleanExtra(
                                "showAppLicExpAlert", false) == true) {

                            if(prefs.getBoolean(
                                    "showAppLicExpAlert", true)) {
                                context.startActivity(new AlertIntent(context, 11));
                            }
                        }

                    } else if (replyinfo != null && replyinfo.replyField == 8192) {
                        // Without a stored reg code, field 8192 shows a connection-failed alert.
                        // With an unexpired code, login and the country check proceed. An expired
                        // code does nothing in this branch.
                        if (licenseManager.getRegCode() == null) {
                            Intent i = new AlertIntent(context, 1, getString(R.string.error_connection_failed), null);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } else if (licenseManager.isNotExpired()) {

                            TargetService targetService4 = targetService;
                            if (targetService4 != null) {
                                Bundle extras = targetService4.getTargetExtras();
                                if (extras != null && extras.size() > 0) {

                                    if (prefs.getBoolean("livePref", true)) {
                                        Logger logger = null;
                                        if (TrackerConstants.loggingEnabled) {
                                            logger = LoggerFactory.getLogger("TRSWApplication");
                                        }
                                        if (logger != null) {
                                            logger.debug("onReceive() new LoginIntent 2");
                                        }
                                        context.startService(new LoginIntent(TRSWApplication.this, extras));
                                    }
                                } else {
                                    if (prefs.getBoolean("livePref", true)) {

                                        context.startService(new GetDeviceUserNameIntent(TRSWApplication.this, null, licenseManager.getRegCode(), "MC"));
                                    }
                                }
                            }


                            checkCountryCode(context);
                        }
                    } else if (replyinfo != null) {
                        // LicenseManager supplies the error text for the reply field. A null text
                        // means no alert is shown.
                        String message = LicenseManager.getErrorMessage(replyinfo.replyField, context);

                        if (message != null) {

                            Intent i = new AlertIntent(context, 1, message, null);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(i);
                        }
                    }

                    break;
                }

                // device software update check result
                case 252:
                     {

                        // Both extras are read up front, so the branches after the sound can
                        // choose the message. errorReason defaults to -1.
                        boolean updateSuccess = intent.getBooleanExtra("success", false);

                        int errorReason = intent.getIntExtra("errorReason", -1);

                        // Notify user


                        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // The sound falls back from the notification tone to the alarm tone, then
                        // to the ringtone. If none exists, or no Ringtone can be created, the
                        // alerts below appear silently.
                        if (notificationUri == null) {
                            notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        }
                        if (notificationUri == null) {
                            notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        }

                        Ringtone rt = null;

                        if (notificationUri != null) {
                            rt = RingtoneManager.getRingtone(TRSWApplication.this.getApplicationContext(), notificationUri);
                        }
                        if (rt != null) {
                            rt.play();
                        }

                        // Success with errorReason 0 shows alert 13 with the phone number extra,
                        // and success with -5 shows the information text. Any other code, or no
                        // success, shows the failure text followed by the live error message. Only
                        // the first two explicitly set FLAG_ACTIVITY_NEW_TASK.
                        if (updateSuccess) {

                            if (errorReason == 0) {
                                Intent intentU = new AlertIntent(context, 13, null, intent.getStringExtra("phonenumber"));

                                intentU.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intentU);

                            } else {
                                if (errorReason == -5) {
                                    Intent intentU = new AlertIntent(context, 1, getString(R.string.general_device_sw_update),
                                            getString(R.string.general_device_sw_ok), null);
                                    intentU.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(intentU);

                                } else {
                                    startActivity(new AlertIntent(context, getString(R.string.note_check_device_sw_failed) + " " + LiveErrorMessages.getLiveErrorMessage(context, errorReason), (byte) 0));

                                }
                            }
                        } else {
                            startActivity(new AlertIntent(context, getString(R.string.note_check_device_sw_failed) + " " + LiveErrorMessages.getLiveErrorMessage(context, errorReason), (byte) 0));
                        }
                    }
                    break;

                // device software update needs service
                case 254: {


                    // Notify user
                    Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (notificationUri == null) {
                        notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    }
                    if (notificationUri == null) {
                        notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    }

                    Ringtone rt = null;

                    if (notificationUri != null) {
                        rt = RingtoneManager.getRingtone(TRSWApplication.this.getApplicationContext(), notificationUri);
                    }
                    if (rt != null) {
                        rt.play();
                    }
                    // Uses the same sound fallback as case 252, then shows an alert with the
                    // need-service text.
                    Intent intentU = new AlertIntent(context, 1, getString(R.string.general_device_sw_update),
                            getString(R.string.general_device_sw_update_need_service), null);
                    intentU.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intentU);

                }

                break;

                // log in when the license is still valid
                case 300: {

                    // Only the expiry date is checked here, not registration validity or a due
                    // check. Login then follows the shared rule.
                    if (licenseManager.isNotExpired()) {

                        TargetService targetService5 = targetService;
                        if (targetService5 != null) {
                            Bundle extras = targetService5.getTargetExtras();
                            if (extras != null && extras.size() > 0) {

                                if (prefs.getBoolean("livePref", true)) {
                                    Logger logger = null;
                                    if (TrackerConstants.loggingEnabled) {
                                        logger = LoggerFactory.getLogger("TRSWApplication");
                                    }
                                    if (logger != null) {
                                        logger.debug("onReceive() new LoginIntent 1");
                                    }
                                    context.startService(new LoginIntent(TRSWApplication.this, extras));
                                }
                            } else {
                                if (prefs.getBoolean("livePref", true)) {

                                    context.startService(new GetDeviceUserNameIntent(TRSWApplication.this, null, licenseManager.getRegCode(), "MC"));
                                }
                            }
                        }
                    }

                    break;
                }

                case 601: {

                    // Alert 2 is deferred while the splash is showing. Case 602 starts alert 3
                    // immediately.
                    Intent pendingintent = new AlertIntent(context, 2);

                    if(SplashManager.getInstance().isShowing()) {
                        queueActivity(pendingintent);
                    } else {
                        context.startActivity(pendingintent);
                    }
                    break;
                }

                case 602:

                    context.startActivity(new AlertIntent(context, 3));
                    break;

            }

        }
    }

    @Override
    public void onCreate() {

        // The order of steps matters. prefs must be assigned before getStoredVersionCode and
        // initialize, and the migrations must run before initialize saves the current version
        // code.
        super.onCreate();

        FirebaseApp.initializeApp(getApplicationContext());

        connectivityHelper = new NetworkConnectivity(this);

        prefs = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        // Long.MIN_VALUE when no correction was ever stored. initialize reloads the same key.
        gpsTimeCorrection = prefs.getLong("gpsTimeCorrectionPref2",
                Long.MIN_VALUE);
        startupHelper = new NotificationHelper(this);

        appContext = getApplicationContext();


        // Drop the general database once when requested, and clear the flag
        if (prefs.getBoolean("rebirth", false)) {
            deleteDatabase("GeneralDatabase");
            // commit writes synchronously, so the flag is already gone before start-up continues.
            prefs.edit().remove("rebirth").commit();
        }

        // Version-based migrations
        int oldVersion = getStoredVersionCode();
        // A stored code of 392 runs this block: it resets the sync timestamps, drops lastRegCheck,
        // livetoken and the database, and flags the upgrade. A stored code of 393 or later skips
        // it, as does -1 when nothing is stored.
        if (oldVersion != VERSION_CODE_FALLBACK && oldVersion < 393) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("lastSynchronizationTimestamp", 0);
            ed.putLong("groupssynctimestamp", 0);

            if(getStoredVersionCode() != VERSION_CODE_FALLBACK) {
                upgradePending = true;
            }

            prefs.edit().remove("lastRegCheck").commit();
            prefs.edit().remove("livetoken").commit();

            deleteDatabase("GeneralDatabase");
            // The sync timestamps in ed are committed only here, after the database is deleted.
            // The two removes above use their own editors.
            ed.commit();
        }

        // This check has no -1 guard. A missing stored version also passes, so a fresh install or
        // cleared data drops these four databases and resets the sync timestamps, as does any
        // stored code below 50.
        if (oldVersion < 50) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("lastSynchronizationTimestamp", 0);
            ed.putLong("groupssynctimestamp", 0);
            ed.apply();
            deleteDatabase("countriesDatabase.db");
            deleteDatabase("TrackPlayer.db");
            deleteDatabase("GeneralDatabase");
            deleteDatabase("messagesDataBase");
        }

        // initialize does its work only while initialized is false. disconnectServices clears that
        // flag, which lets connectServices run it again.
        initialize();
        return;
    }

    /**
     * One-time initialization of helpers, device info, device id,
     * the broadcast filter and receiver.
     */
    private void initialize() {
        if(!initialized) {

            // Perform things that must initialize just once

            initialized = true;


            // actionCodes must be filled before the receiver handles any broadcast, or onReceive
            // drops every action.
            TrackerConstants.initActionCodes();

            // Below API 23, logging and the test configuration load here. On API 23 and later,
            // connectServices loads them instead.
            if (android.os.Build.VERSION.SDK_INT < 23) {

                TrackerConstants.initLogging();

            }


            Logger logger = null;
            if (TrackerConstants.loggingEnabled) {

                logger = LoggerFactory.getLogger("TRSWApplication");
            }

            if (logger != null) {
                logger.debug("onCreate()");
            }

            // Get helpers
            uiHelper = new ScreenMetrics(this);

            // Add a handler for possible uncaught exceptions
            CrashHandler crashHandler = new CrashHandler();
            // Replaces the default handler for every thread. The handler receives application and
            // device info further down.
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);




            if (android.os.Build.VERSION.SDK_INT < 23) {

                loadTestConfig();
            }

            // Needs prefs, which onCreate assigns before calling initialize.
            loadLicenseState();


            // Get version and device info
            PackageManager packageManager =
                    getPackageManager();

            PackageInfo packInfo = null;

            // A NameNotFoundException leaves packInfo null. Then deviceInfo and the label stay
            // null, and the version code is not saved.
            try {

                packInfo =
                        packageManager.getPackageInfo(
                                getPackageName(), 0);

            } catch (PackageManager.NameNotFoundException nnfe) {
            }

            if (packInfo != null) {

                StringBuffer infoBuffer = new StringBuffer();
                // deviceInfo reads as "<app name> v<versionName>
                // (<manufacturer>/<product>/<release>) Google Play", and the label as "<app name>
                // for Android v<versionName>".
                infoBuffer.append(getString(R.string.general_application_name))
                        .append(" v").append(packInfo.versionName).append(" (").append(
                        android.os.Build.MANUFACTURER).append("/").append(
                        android.os.Build.PRODUCT).append("/").append(
                        android.os.Build.VERSION.RELEASE).append(")");

                infoBuffer.append(" Google Play");

                deviceInfo = infoBuffer.toString();

                StringBuffer labelBuffer = new StringBuffer();
                labelBuffer.append(getString(R.string.general_application_name))
                        .append(" for Android v").append(packInfo.versionName);
                appVersionLabel = labelBuffer.toString();

                versionName = packInfo.versionName;

                // Save the current version for future upgrade detection
                saveAppVersion(packInfo.versionCode, packInfo.versionName);

            } else {

                deviceInfo = null;
                appVersionLabel = null;
            }





            // Read the device ID that will be used in login queries, and
            // registration check queries
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // On API 23 and later the id comes from getImei2, then getDeviceId2, then
                // ANDROID_ID; below 23, from getDeviceId2 and then ANDROID_ID. A thrown exception
                // counts as null and moves on to the next source. deviceIdFound turns true at the
                // first non-null result.
                try{
                    deviceId = DeviceIdProvider.getImei2(getApplicationContext());
                    if(deviceId !=  null){
                        deviceIdFound = true;
                    }

                } catch(Exception  ignore){
                    deviceId =  null;
                }

                if(deviceId  ==  null){
                    try{
                        deviceId = DeviceIdProvider.getDeviceId2(getApplicationContext());
                        if(deviceId !=  null){
                            deviceIdFound = true;
                        }
                    } catch(Exception  ignore){
                        deviceId =  null;
                    }
                }

                if(deviceId == null){
                    try{
                        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        if(deviceId !=  null){
                            deviceIdFound = true;
                        }
                    } catch(Exception  ignore){
                    }
                }
            } else {
                try{
                    deviceId = DeviceIdProvider.getDeviceId2(getApplicationContext());
                    if(deviceId !=  null){
                        deviceIdFound = true;
                    }
                } catch(Exception  ignore){
                    deviceId =  null;
                }

                if(deviceId == null){
                    try{
                        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        if(deviceId !=  null){
                            deviceIdFound = true;
                        }
                    } catch(Exception  ignore){
                    }
                }
            }

            // deviduid is written once, from the first non-null device id. A later run never
            // overwrites it, even if it finds a different id.
            if (prefs.getString("deviduid", null) == null && deviceId != null) {

                final SharedPreferences.Editor ED = prefs.edit();
                ED.putString("deviduid", CodecUtil.createUid(CodecUtil.NAMESPACE, deviceId).toString());
                ED.apply();
            }



            // Add device-specific info to the crash handler

            StringBuilder sbdev = new StringBuilder();

            // The crash handler gets "deviceInfo;appVersionLabel;versionName", with empty segments
            // for null values; for example ";;" when package info was unavailable. The device id
            // is an empty string when none was found.
            if (deviceInfo != null) {
                sbdev.append(deviceInfo);
            }

            sbdev.append(";");


            if (appVersionLabel != null) {
                sbdev.append(appVersionLabel);
            }

            sbdev.append(";");
            if (versionName != null) {
                sbdev.append(versionName);
            }

            crashHandler.setApplicationInfo(sbdev.toString());

            StringBuilder sbdevId = new StringBuilder();

            if (deviceId != null) {
                sbdevId.append(deviceId);
            }

            crashHandler.setDeviceId(sbdevId.toString());

            localBroadcastManager =
                    android.support.v4.content.LocalBroadcastManager.getInstance(this);

            // Create an intent filter for action broadcasts
            broadcastFilter = new IntentFilter();

            // Actions the receiver listens for. Each one must also appear in
            // TrackerConstants.actionCodes, or onReceive drops it.
            broadcastFilter.addAction("com.talratec.android.live.LOGIN");

            broadcastFilter.addAction("com.talratec.android.location.LOCATION_SOURCE_SETTINGS_GPS");
            broadcastFilter.addAction("com.talratec.android.location.LOCATION_SOURCE_SETTINGS_NETWORK");
            broadcastFilter.addAction("com.talratec.android.target.connected");

            broadcastFilter.addAction("com.talratec.android.license.CHECK_REGISTRATION");


            broadcastFilter.addAction("com.talratec.android.live.ACTION_LIVE_CHECK_DEVICE_SW_UPDATE");

            broadcastFilter.addAction("com.talratec.android.live.ACTION_LIVE_DEVICE_SW_UPDATED");
            broadcastFilter.addAction("com.talratec.android.live.ACTION_LIVE_DEVICE_SW_UPDATE_NEED_SERVICE");
            broadcastFilter.addAction("com.talratec.android.live.connected");
            broadcastFilter.addAction("com.talratec.android.license.ACTIVATE_LICENSE");

            // Create the broadcast receiver for
            // global application-level broadcasts
            broadcastReceiver = new BaseBroadcastReceiver();

            //  Create new Settings Helper
            settingsHelper = new Localization();

            //  Create new Unit Settings instance
            unitSettings = new MeasureUtils();

            // unitSystemPref must hold an integer string. Non-numeric text makes parseInt throw
            // here during start-up.
            String units = prefs.getString("unitSystemPref", "1");
            unitSettings.setUnit(Integer.parseInt(units));

            primaryFlag = false;
            secondaryFlag = false;
            primaryValue = -1;
            secondaryValue = -1;
            extraFlag = false;

            // When initialize reruns after disconnectServices, this replaces any correction set
            // through setTimeCorrection with the stored value.
            gpsTimeCorrection = prefs.getLong("gpsTimeCorrectionPref2",
                    Long.MIN_VALUE);

            return;
        }
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    public static String getAppDeviceId() {
        return deviceId;
    }

    public final static LiveService getLiveService() {
        return liveService;
    }

    public final static LocationService getLocationService() {
        return locationService;
    }

    public final static TargetService getTargetService() {
        return targetService;
    }

    public final static MessagesService getMessagesService() {
        return messagesService;
    }


    /**
     * Synchronized with disconnectServices on the application instance. It does nothing without a
     * device id, or while the receiver is registered, so repeated calls bind each service at most
     * once per cycle.
     */
    public final synchronized void connectServices() {

        // Make sure the device has a device id

        if (!deviceIdFound) {

            return;
        }

        if (!receiverRegistered) {

            // Reruns initialize if disconnectServices reset it, so the broadcast manager, filter
            // and receiver exist before registration and binding.
            initialize();

            localBroadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);
            receiverRegistered = true;

            if (android.os.Build.VERSION.SDK_INT >= 23) {
                loadTestConfig();

                TrackerConstants.initLogging();
            }

            if (!targetBound) {

                Intent targetserviceintent = new Intent(this, TargetService.class);

                // 1 is the value of Context.BIND_AUTO_CREATE, the same flag named for the location
                // service below.
                bindService(targetserviceintent, targetConnection, 1);
            }

            if (!liveBound) {

                Intent liveserviceintent = new Intent(this, LiveService.class);

                bindService(liveserviceintent, liveConnection, 1);
            }

            if (!messagesBound) {

                Intent messagesserviceintent = new Intent(this, MessagesService.class);

                bindService(messagesserviceintent, messagesConnection, 1);
            }



            if(!locationBound){
                // Bind to location service
                Intent serviceIntent = new Intent(this, LocationService.class);

                bindService(serviceIntent, locationConnection, BIND_AUTO_CREATE);
            }


            // On API 23 and later, MapActivity is launched in a new task each time a connect cycle
            // starts.
            if (android.os.Build.VERSION.SDK_INT >= 23) {

                // Start the map activity on Android 6.0 and later
                Intent i = new Intent(getApplicationContext(), MapActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Stops and unbinds each bound service. The bound flags are cleared here because
     * onServiceDisconnected does not run for an explicit unbind. Resetting initialized,
     * receiverRegistered, countryCheckDone and registrationInvalid makes the next connectServices
     * start over.
     */
    public final synchronized void disconnectServices() {

        if (receiverRegistered) {

            localBroadcastManager.unregisterReceiver(broadcastReceiver);

        }


        if (locationBound) {

            // stopSelf relies on the static reference, which is set in the same callback as its
            // bound flag.
            locationService.stopSelf();

            unbindService(locationConnection);
        }

        if (messagesBound) {

            messagesService.stopSelf();

            unbindService(messagesConnection);
        }



        if (liveBound) {

            liveService.stopSelf();

            unbindService(liveConnection);
        }

        if (targetBound) {

            targetService.stopSelf();

            unbindService(targetConnection);
        }

        // The flags are cleared only after every unbind above, so each unbind matched a successful
        // bind.
        targetBound = false;
        liveBound = false;
        messagesBound = false;

        locationBound = false;

        targetService = null;
        liveService = null;
        messagesService = null;
        locationService = null;
        initialized = false;
        receiverRegistered = false;
        countryCheckDone = false;
        registrationInvalid = false;



        // Cancel any notifications

        NotificationManager manager =
                (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);

        // Cancels the notification with id 2, if one is showing.
        manager.cancel(2);
    }

    /**
     * Changes the value in memory only; gpsTimeCorrectionPref2 is not updated, so a restart
     * reloads the stored correction.
     */
    public final static void setTimeCorrection(long correction) {
        gpsTimeCorrection = correction;
    }

    /**
     * Requires prefs. It reads the keys that case 302 writes; dates default to -1 and strings to
     * null when never stored. The clock offset comes from decryptExpiry applied to
     * trustedTimePrefEncrypted.
     */
    private final static void loadLicenseState() {
        // Get the registration code and related data
        licenseManager = new LicenseManager();
        licenseManager.setRegCode(prefs.getString("regCodePref", null));
        licenseManager.setConfKey(prefs.getString("confKeyPref", null));
        LicenseManager.setExpiryDate(prefs.getLong("progExpDatePref", -1));

        LicenseManager.setProgExpiry(prefs.getLong("ultraPointExpDate", -1));
        LicenseManager.setUltraPointExpiry(prefs.getLong("mapProExpDate", -1));

        licenseManager.setStatus(prefs.getString("quinzelicStatus", null));

        LicenseManager.setClockOffset(LicenseManager.decryptExpiry(prefs.getString("trustedTimePrefEncrypted", null)));
    }

    /**
     * A new SimpleDateFormat is created on each call because the class is not thread-safe. The
     * result uses the default time zone.
     */
    public static String formatDateTime(long time) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date date = new Date(time);
        String timeStr = timeFormat.format(date);

        return timeStr;
    }
    /**
     * The argument is in seconds since the epoch. It is widened to long before the multiplication,
     * so values above 2,147,483 seconds do not overflow int. The output puts the time on the first
     * line and the date on the second.
     */
    public static String formatTime(int timestampS0Base) {


        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm\ndd.MM.yyyy");
        Date date = new Date(((long) timestampS0Base) * 1000);
        String timeStr = timeFormat.format(date);

        return timeStr;
    }

    public final static ScreenMetrics getUiHelper() {
        return uiHelper;
    }

    public static boolean hasDeviceId() {
        return deviceIdFound;
    }

    public final static MeasureUtils getUnitSettings() {
        return unitSettings;
    }

    public final static Localization getSettingsHelper() {
        return settingsHelper;
    }

    public final static String getAppVersionLabel() {
        return appVersionLabel;
    }

    public final static String getDeviceInfo() {
        return deviceInfo;
    }

    public final static String getVersionName() {
        return versionName;
    }

    public final static boolean isReceiverRegistered() {
        return receiverRegistered;
    }

    public final static LicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Runs once per connect cycle. It starts the app version query when online, then fills a
     * missing or "notSelected" countryCode from the network operator.
     */
    private final void checkCountryCode(Context ctx) {
        if (!countryCheckDone) {

            boolean countryFound = true;

            countryCheckDone = true;

            // auto check for version updates

            if (connectivityHelper != null && connectivityHelper.isConnected()) {

                Intent cVDintent = new QueryAppVersionIntent(this);

                ctx.startService(cVDintent);
            }

            // Check if country code is valid, if not show country selection dialog

            if (prefs != null) {

                String countryCodeValue =
                        prefs.getString("countryCode", null);

                if (countryCodeValue == null ||
                        countryCodeValue.equals("notSelected")) {

                    // Take the country code from the network operator,
                    // using "fi" for Aland ("ax")

                    TelephonyManager tm;
                    tm = (TelephonyManager)
                            getSystemService(Context.TELEPHONY_SERVICE);

                    String ccC;

                    // A network ISO of "ax" stores "fi", and "se" stores "se". A null or empty
                    // ISO, or no TelephonyManager, leaves the preference unset and shows alert 8.
                    if (tm != null && (ccC = tm.getNetworkCountryIso()) != null && ccC.length() > 0) {

                        String cc = ccC.equals("ax") ? "fi" : ccC;

                        SharedPreferences.Editor editor =
                                prefs.edit();

                        editor.putString("countryCode", cc);
                        editor.apply();

                    } else {

                        countryFound = false;
                    }

                    if (!countryFound) {

                        Intent intent2 = new AlertIntent(ctx, 8);

                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent2);
                    }
                }
            }
        }
    }

    public final static void setAlertPending(boolean pending) {
        pendingLoginAlert = pending;
    }

    public final static boolean isAlertPending() {
        return pendingLoginAlert;
    }

    public final static void clearMaintenanceAlert() {
        alertShown = false;
    }

    public final static boolean isMaintenanceAlertShown() {
        return alertShown;
    }

    public final static void markRegistrationInvalid() {
        registrationInvalid = true;
    }

    public final static boolean isRegistrationInvalid() {
        return registrationInvalid;
    }

    public final static boolean isMapModeEnabled() {
        return mapModeEnabled;
    }

    public final static void setMapModeEnabled(boolean enabled) {
        mapModeEnabled = enabled;
    }

    /**
     * With a 5000 ms correction, the result is the current time in seconds plus 5. The correction
     * is divided separately, so sub-second parts of both values are dropped before they are added.
     */
    public static final int getServerTime() {

        long correctedTime = System.currentTimeMillis() / 1000;
        if (serverTimeCorrection != Long.MIN_VALUE) {

            correctedTime = correctedTime + (serverTimeCorrection / 1000);
        }

        return (int) correctedTime;
    }

    /**
     * With a correction of -2500 ms, the current time moves back 2.5 seconds before the division
     * truncates to whole seconds.
     */
    public final static int getCorrectedTime() {

        long correctedTime = System.currentTimeMillis() + (gpsTimeCorrection != Long.MIN_VALUE ? gpsTimeCorrection : 0);

        return (int) (correctedTime / 1000);
    }

    /**
     * Deletes more than the cache. It removes every entry in the parent of getCacheDir, the cache
     * directory included. Failures are ignored.
     */
    public static void clearAppCache(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) return;
        String parentPath = cacheDir.getParent();
        if (parentPath == null) return;
        File parentFile = new File(parentPath);
        if (parentFile.exists()) {
            String[] children = parentFile.list();
            if (children != null) {
                for (String child : children) {
                    deleteRecursive(new File(parentFile, child));
                }
            }
        }
    }

    /**
     * Depth-first. It stops at the first child that cannot be deleted and returns false, leaving
     * that directory and the remaining children in place.
     */
    private static boolean deleteRecursive(File filePath) {

        if (filePath.isDirectory()) {
            String[] children = filePath.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteRecursive(new File(filePath, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return filePath.delete();
    }

    /**
     * A null value is only stored. A non-null value is also broadcast, which needs the broadcast
     * manager created in initialize.
     */
    public final void setMapPresets(String mapPresets) {
        this.mapPresets = mapPresets;

        if (this.mapPresets != null) {

            Intent intent = new Intent("com.talratec.android.map.new.presets");

            intent.putExtra("mapPresets", this.mapPresets);

            localBroadcastManager.sendBroadcast(intent);

        }
    }

    public final String getMapPresets() {
        return this.mapPresets;
    }

    public static final void setUpdateInfo(String key, String value) {
        pending = true;
        pendingKey = key;
        pendingValue = value;
    }

    public static final String getLatestVersion() {
        return pendingKey;
    }

    public static final String getDownloadUrl() {
        return pendingValue;
    }

    public static final void clearUpdateInfo() {
        pending = false;
        pendingKey = null;
        pendingValue = null;
    }

    public static final boolean isUpdateAvailable() {
        return pending;
    }

    public static final void setBillingService(IabHelper service) {
        billingService = service;
    }

    public static final IabHelper getBillingService() {
        return billingService;
    }

    /**
     * Starts the intents in queue order, forcing FLAG_ACTIVITY_NEW_TASK because they start from
     * the application context, then discards the list.
     */
    public final void startPendingActivities() {
        if (pendingIntents != null) {

            for (int i = 0; i < pendingIntents.size(); i++) {

                Intent intent = pendingIntents.get(i);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            pendingIntents = null;
        }
    }

    /**
     * Creates the list on first use. Duplicate intents are kept and each one is started.
     */
    public final static void queueActivity(Intent pendingIntent) {
        if(pendingIntents == null){
            pendingIntents = new ArrayList<Intent>();
        }

        pendingIntents.add(pendingIntent);
    }

    // Switches the location service to the background interval after a short delay
    public final void startLocationTimer() {

        // Clearing timerStopped re-enables the task after an earlier stopLocationTimer. Each call
        // creates a fresh Timer and task.
        timerStopped = false;

        timer = new Timer();
        timerTask = new TimerTask() {

            // Runs on the Timer's own thread after connectDelayMs (2000 ms). It sets
            // locationTimerActive even if the timer was stopped meanwhile. The interval comes from
            // gpsIntervalBackgroundPref (default "60000") and is sent only while the location
            // service is bound.
            public final void run() {

                locationTimerActive = true;

                if (!timerStopped) {

                    if (locationService != null && prefs != null) {

                        Context context = TRSWApplication.this;

                        startService(
                                new ChanceIntervalIntent(context,
                                        Integer.parseInt(prefs.getString(
                                                "gpsIntervalBackgroundPref",
                                                "60000"))));

                    }
                }
            }
        };

        timer.schedule(timerTask, connectDelayMs);
    }

    /**
     * cancel stops a run that has not yet started. timerStopped covers a task that has already
     * begun.
     */
    public final void stopLocationTimer() {

        if (timerTask != null) {

            timerTask.cancel();
        }


        if (timer != null) {

            timer.cancel();
        }


        timerStopped = true;

        locationTimerActive = false;
    }

    public static void setSyncWarningEnabled(boolean value) {
        secondaryFlag = value;
    }

    public static boolean isSyncWarningEnabled() {
        return secondaryFlag;
    }

    public static void setTrackSyncPending(boolean value) {
        primaryFlag = value;
    }

    public static boolean isTrackSyncPending() {
        return primaryFlag;
    }

    public static void setLastTrackSyncTime(int value) {
        primaryValue = value;
    }

    public static int getLastTrackSyncTime() {
        return primaryValue;
    }

    public static void setSecondaryValue(int value) {
        secondaryValue = value;
    }

    public static void setExtraFlag(boolean value) {
        extraFlag = value;
    }

    public static boolean isExtraFlag() {
        return extraFlag;
    }

    /**
     * Reads key=value lines from tracker_test_cnf.txt in the tracker folder on external storage.
     * testConfig is cleared first, so a missing file also removes any configuration loaded
     * earlier.
     */
    public static final void loadTestConfig() {

        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        String strLine = null;

        KeyValueStore testConfig0 = null;
        testConfig = null;
        try {

            fstream = new FileInputStream(Environment.getExternalStorageDirectory() + "/" + TrackerConstants.getFolderName() + "/tracker_test_cnf.txt");
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            testConfig0 = new KeyValueStore();

            while ((strLine = br.readLine()) != null) {
                try {
                    // A line without '=' throws on split[1], and the inner catch skips it. A value
                    // that contains '=' keeps only the text before the next '='.
                    String[] split = strLine.split("=");
                    String key = split[0];
                    String value = split[1];

                    // An optional third field enables the entry only when it contains "true"

                    String encodedStr = null;

                    if (split.length == 3) {

                        encodedStr = split[2];
                    }

                    // "a=1=false" is skipped and does not claim the key, so a later "a=2" is kept.
                    // "a=1=true" or "a=1" is kept, and later lines for the same key are ignored.
                    // With four or more fields the flag stays null and the entry is accepted.
                    if (encodedStr == null || encodedStr != null && encodedStr.contains("true")) {

                        boolean hasKey = testConfig0.containsKey(key);
                        if (!hasKey) {

                            // The first entry for a key wins

                            testConfig0.put(key, value);
                        }
                    }

                } catch (Exception e) {
                }

            }

            // The configuration is published only after the whole file has been read. Any failure
            // leaves it null.
            testConfig = testConfig0;

            in.close();
        } catch (FileNotFoundException fne) {
        } catch (Exception e) {
        }
    }

    public static final KeyValueStore getTestConfig() {
        return testConfig;
    }

    /**
     * With the key report_server_ip in the test configuration (tracker_test_cnf.txt), the problem
     * report and the crash upload go over plain HTTP to that address (host or host:port) instead of
     * their own hosts; the path and query stay. Without the key the URL is returned unchanged.
     */
    public static final String toReportServer(final String url) {
        if (testConfig == null || !testConfig.containsKey("report_server_ip")) {
            return url;
        }
        final int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart < 0) {
            pathStart = url.length();
        }
        return "http://" + testConfig.get("report_server_ip") + url.substring(pathStart);
    }

    /**
     * Keeps each key at most once. removeActiveKey and isActiveKey tolerate a list that was never
     * created.
     */
    public final static void addActiveKey(String key) {
        if (activeKeys == null) {

            activeKeys = new ArrayList<String>();
        }
        if (!activeKeys.contains(key)) {

            activeKeys.add(key);
        }
    }

    public final static void removeActiveKey(String key) {
        if (activeKeys != null) {

            activeKeys.remove(key);
        }
    }

    public final static boolean isActiveKey(String key) {
        if (activeKeys != null) {

            return activeKeys.contains(key);
        } else {

            return false;
        }
    }

    public final static void setRawLimitValue(String rawLimitValue) {
        TRSWApplication.rawLimitValue = rawLimitValue;
    }

    /**
     * Null raw text gives -1. "12nmi" drops three characters and gives 12; otherwise one trailing
     * character is dropped, so "30k" gives 30. contains is used rather than endsWith, and
     * non-numeric leftovers make parseInt throw.
     */
    public static final int getLimitValue() {

        int limitValueNum =
                -1;
        String limitValueRaw = rawLimitValue;

        if (limitValueRaw != null) {
            if (limitValueRaw.contains("nmi")) {

                limitValueNum =
                        (int) (Integer.parseInt(
                                limitValueRaw.substring(0, limitValueRaw.length() - 3)));
            } else {

                limitValueNum =
                        (int) (Integer.parseInt(
                                limitValueRaw.substring(0, limitValueRaw.length() - 1)));
            }
        }

        return limitValueNum;
    }

    public static final Context getAppContext() {
        return appContext;
    }

    /** Builds the TrackerMSISDNVerification_*LR message for the current device. */
    private static String buildMsisdnVerification() {
        // Stays -1 when the target service or its live data is missing, and -1 makes the method
        // return null.
        int serverId = -1;
        TargetService ts = getTargetService();
        if (ts != null && ts.getTargetLiveData() != null) {
            serverId = ts.getTargetLiveData().getDeviceId();
        }

        if (serverId != -1) {
            String phoneNumber = ProtocolUtils.encodeNumber(serverId);
            // The size field is the encoded length of the encoded number minus one. It is followed
            // by the encoded number itself.
            String numberSize =  ProtocolUtils.encodeNumber(phoneNumber.length() - 1);

            StringBuffer buffer = new StringBuffer("TrackerMSISDNVerification_*LR");
            buffer.append(numberSize).append(phoneNumber);
            return buffer.toString();
        }
        return null;
    }
}
