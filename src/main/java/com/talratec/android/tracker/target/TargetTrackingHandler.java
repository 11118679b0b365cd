/*
 * Connects the live tracking service to the app's stored targets and groups, in both directions. A
 * local broadcast receiver takes live, group and license results and turns them into target, group
 * and status-notification updates. Each broadcast action is mapped to an integer code through
 * TrackerConstants.actionCodes and handled in one switch, and most branches start further intent
 * services on the shared TargetService. The public command methods send work the other way: the
 * target profile and the live connection state decide whether a command is relayed through the
 * live server, sent by SMS, or handed to an alert. The constructor registers the receiver and
 * release() unregisters it and drops the service, after which the receiver and the command methods
 * return without acting.
 */
package com.talratec.android.tracker.target;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.GDPRActivity;
import com.talratec.android.tracker.activities.LiveRegistrationActivity;
import com.talratec.android.tracker.activities.StartupActivity;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.group.intents.GetGroupMemberShipsIntent;
import com.talratec.android.tracker.live.group.intents.SetSubscribeGroupIntent;
import com.talratec.android.tracker.live.intents.AskUserDataIntent;
import com.talratec.android.tracker.live.intents.CheckRegIntent;
import com.talratec.android.tracker.live.intents.LoginIntent;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.live.intents.SendMyLocationIntent;
import com.talratec.android.tracker.live.intents.SendSMStoLiveDeviceIntent;
import com.talratec.android.tracker.live.intents.StartTrackingIntent;
import com.talratec.android.tracker.live.intents.StopTrackingIntent;
import com.talratec.android.tracker.live.intents.SubscribeGroupFcmChatIntent;
import com.talratec.android.tracker.live.intents.SyncGroupsIntent;
import com.talratec.android.tracker.live.intents.SynchronizeTargetsIntent;
import com.talratec.android.tracker.live.intents.UnSubscribeIntent;
import com.talratec.android.tracker.msg.intents.RelayUnRelayedSMSIntent;
import com.talratec.android.tracker.msg.intents.SaveOutgoingMessage;
import com.talratec.android.tracker.msg.intents.SendSMSIntent;
import com.talratec.android.tracker.msg.intents.UpdateDeliveryStatusIntent;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.group.Group;
import com.talratec.android.tracker.target.intents.AddGroupsAndMembersIntent;
import com.talratec.android.tracker.target.intents.AddGroupsIntent;
import com.talratec.android.tracker.target.intents.AddTargetIntent;
import com.talratec.android.tracker.target.intents.AskUserDataFromImortedDevices;
import com.talratec.android.tracker.target.intents.DeleteUnExistingTargetsIntent;
import com.talratec.android.tracker.target.intents.ImportLatestMessagesIntent;
import com.talratec.android.tracker.target.intents.LoadExternalObservations;
import com.talratec.android.tracker.target.intents.LoadTrackIntent;
import com.talratec.android.tracker.target.intents.RemoveTargetIntent;
import com.talratec.android.tracker.target.intents.SendSubmittalsIntent;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.intents.UpdateTargetData;
import com.talratec.android.tracker.target.intents.UpdateTargetLiveData;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.Md5Utils;
import com.talratec.android.tracker.utils.NotificationHelper;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TargetTrackingHandler {
    /**
     * Null when logging was disabled as the instance was created. Each call site checks
     * TrackerConstants.loggingEnabled first, or, in the background task, log itself. These checks
     * only hold while that flag keeps the value it had when this field was set.
     */
    private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("TargetTrackingHandler") : null;
    /**
     * The owning service, used as the Context for every intent and activity started here.
     * release() sets it to null, and the receiver, each command method and the delayed runnables
     * test it so that nothing is started afterwards. Case 237 reassigns it from
     * TRSWApplication.getTargetService() if it is null at that point.
     */
    private TargetService targetService = null;
    /**
     * The GeneralPreferences store. The receiver reads alarm limits, the live switch, names, the
     * phone number and sync timestamps from it, and ignores every broadcast while it is null.
     */
    private SharedPreferences prefs = null;
    /**
     * Target ids delivered by action 118. Action 113 waits for as many hidden-group reports as
     * this list has entries before pruning, and the same list is then handed to
     * DeleteUnExistingTargetsIntent. It stays null until the first 118 arrives, and while it is
     * null or empty the list-based prune in 113 never fires.
     */
    private ArrayList<Integer> existingTargetIds = null;
    /**
     * This counts the hidden groups reported by action 113 since the last id list from action
     * 118, which resets it. The prune in 113 fires only on the call where the count equals the
     * expected size exactly.
     */
    private int groupCounter = 0;

    /**
     * Static, so the last coloured status builder outlives this handler and is shared with any
     * other instance. It is assigned only when a colour was chosen, which happens only on API 23
     * and above; on lower API levels it stays null.
     */
    private static NotificationCompat.Builder statusNotification = null;

    private final NotificationHelper notificationHelper;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Holds the action strings registered in the constructor. Each action also needs an entry in
     * TrackerConstants.actionCodes, because onReceive drops any action the map does not know.
     */
    private final IntentFilter intentFilter;

    /**
     * Maps a status code to an icon, a colour and a text, records the code on the service and the
     * repository's live data, and posts the status notification. Code 1 shows the offline text, 2
     * the online text, 3 the logging-in text, and any other value the not-registered-or-error
     * text. Only code 2 sets core to true and saves the live data. Without a live service nothing
     * changes at all, not even the service's own status.
     */
    private void setOnlineStatus(final int status) {
        if (TRSWApplication.getLiveService() == null) {
            return;
        }
        int notificationIcon;
        if (TrackerConstants.loggingEnabled) log.warn("setOnlineStatus() >> " + status);
        if (targetService != null) {
            targetService.setOnlineStatus(status);
        }
        String statusSt;
        // -1 means no colour. It is replaced only on API 23 and above, where the transparent icons
        // are used, and below it decides whether the builder is coloured and kept in
        // statusNotification.
        int textColor = -1;
        // Fetched before the switch because every branch updates core on it; only branch 2
        // persists the change with save().
        final LiveData targetLiveData = targetService.getTargetRepository().getLiveData();

        switch (status) {
            case 1:
                if (Build.VERSION.SDK_INT >= 23) {
                    notificationIcon = R.drawable.status_offline_transp;
                    textColor = Color.GRAY;
                } else {
                    notificationIcon = R.drawable.status_offline;
                }
                statusSt = targetService.getString(R.string.general_offline);
                targetLiveData.setCore(false);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= 23) {
                    notificationIcon = R.drawable.status_online_transp;
                    textColor = Color.GREEN;
                } else {
                    notificationIcon = R.drawable.status_online;
                }
                statusSt = targetService.getString(R.string.general_online);
                targetLiveData.setCore(true);
                targetLiveData.save();
                break;
            case 3:
                if (Build.VERSION.SDK_INT >= 23) {
                    notificationIcon = R.drawable.status_reconnecting_transp;
                    textColor = Color.YELLOW;
                } else {
                    notificationIcon = R.drawable.status_reconnecting;
                }
                statusSt = targetService.getString(R.string.progress_live_logging_in);
                targetLiveData.setCore(false);
                break;
            default:
                if (Build.VERSION.SDK_INT >= 23) {
                    notificationIcon = R.drawable.status_error_transp;
                    textColor = Color.RED;
                } else {
                    notificationIcon = R.drawable.status_error;
                }
                // The error text takes the live service name as its format argument, like the
                // other live strings in this class.
                statusSt = targetService.getString(R.string.general_live_not_registered_or_error, targetService.getString(R.string.general_live_service_name));
                targetLiveData.setCore(false);
                break;
        }
        // Tapping the notification brings StartupActivity forward. SINGLE_TOP together with
        // CLEAR_TOP reuses an existing instance and closes the activities above it, instead of
        // stacking a new copy.
        final Intent intent = new Intent(targetService, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pi = PendingIntent.getActivity(targetService, 0, intent, 0);
        targetService.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification;
        // Only coloured builders are stored in statusNotification. On API 23 and above every call
        // stores one, so getStatusNotification() returns the latest; on lower levels nothing is
        // ever stored.
        if (textColor != -1) {
            notification = statusNotification = notificationHelper.createAlertNotificationBuilder(targetService.getString(R.string.general_application_name), statusSt, notificationIcon, pi).setColor(textColor);
        } else {
            notification = notificationHelper.createAlertNotificationBuilder(targetService.getString(R.string.general_application_name), statusSt, notificationIcon, pi);
        }
        try {
            // Notification id 2 is fixed, so each call replaces the previous status notification
            // rather than adding a new one. Any exception while posting is swallowed, and the
            // status values already set above are kept.
            notificationHelper.getNotificationManager().notify(2, notification.build());
        } catch (Exception e) {}
        if (TrackerConstants.loggingEnabled) log.warn("setOnlineStatus() <<");
    }

    /**
     * Returns the last coloured status builder. This is null before the first status update on API
     * 23 and above, and always null on lower API levels.
     */
    public static NotificationCompat.Builder getStatusNotification() {
        return statusNotification != null ? statusNotification : null;
    }

    /**
     * Same result as getStatusNotification().
     */
    public static NotificationCompat.Builder getNotificationBuilder() {
        return getStatusNotification();
    }

    /**
     * Call this when the owning service ends. It unregisters the receiver so no further broadcasts
     * arrive, then clears the service reference so that pending delayed runnables and any later
     * command calls return early.
     */
    public final void release() {
        if (TrackerConstants.loggingEnabled) log.warn("onDestroy() >>");
        broadcastManager.unregisterReceiver(statusReceiver);
        targetService = null;
        if (TrackerConstants.loggingEnabled) log.warn("onDestroy() <<");
    }

    /**
     * notificationHelper must be assigned before setOnlineStatus() is called, because that call
     * builds the notification right away.
     */
    public TargetTrackingHandler(TargetService targetSvc) {
        targetService = targetSvc;
        // The preferences are opened in private mode. The receiver treats a null prefs as a reason
        // to ignore every broadcast, so this must succeed before registration.
        prefs = targetService.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        notificationHelper = new NotificationHelper(targetService);

        // The initial status is 1 (the offline text) only when the stored live data has a device
        // id, a login state of 1 and a password. Otherwise it is 0, which falls into the error
        // branch of setOnlineStatus. Either way this runs before the receiver is registered.
        if (targetService != null) {
            final LiveData ld = targetService.getTargetLiveData();
            if (ld != null && ld.getDeviceId() != -1 && ld.getLoginState() == 1 && ld.getPassword() != null) {
                setOnlineStatus(1);
            } else
                setOnlineStatus(0);
        } else
            setOnlineStatus(0);


        // Uses local broadcasts only, so actions sent through the system-wide broadcast mechanism
        // never reach this receiver.
        broadcastManager = LocalBroadcastManager.getInstance(targetService);

        intentFilter = new IntentFilter();

        // The order of these actions does not matter. Each one must map to a code in
        // TrackerConstants.actionCodes, and mapped codes that have no case reach the default
        // branch and are ignored.
        intentFilter.addAction("com.talratec.android.live.SUBSCRIBE");
        intentFilter.addAction("com.talratec.android.live.LOGIN");
        intentFilter.addAction("com.talratec.android.live.RELOGIN");
        intentFilter.addAction("com.talratec.android.live.GET_USERNAME_MC");
        intentFilter.addAction("com.talratec.android.live.REGCHECK_MC");
        intentFilter.addAction("com.talratec.android.live.ASK_USERDATA");
        intentFilter.addAction("com.talratec.android.live.LOGOUT");
        intentFilter.addAction("com.talratec.android.live.RESET_SUBSCRIPTIONS");
        intentFilter.addAction("com.talratec.android.live.TRCK_ERROR_SUBSCRIPTION_LOST");
        intentFilter.addAction("com.talratec.android.live.SYNCHRONIZE_TRACK");
        intentFilter.addAction("com.talratec.android.live.group.GET_GROUP_MEMBERSHIPS");
        intentFilter.addAction("com.talratec.android.live.group.SUBSCRIBE");
        intentFilter.addAction("com.talratec.android.target.ACTION_GROUP_ADD");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_GROUP_ALL_ADDED");
        intentFilter.addAction("com.talratec.android.live.group.ACTION_LIVE_GROUP_GET_GROUP_DATA_BY_INVITATION");
        intentFilter.addAction("com.talratec.android.live.group.SET_SUBSCRIBE");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_SYNCHRONIZE_TARGETS");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SUBMIT_FORM");
        intentFilter.addAction("com.talratec.android.live.UNSUBSCRIBE");
        intentFilter.addAction("com.talratec.android.live.TRCK_ERROR_COULD_NOT_CONNECT");
        intentFilter.addAction("com.talratec.android.license.GET_TRACKER_SIM_BALANCE");
        intentFilter.addAction("com.talratec.android.live.group.JOIN_GROUP");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_SHARE_TARGET");
        intentFilter.addAction("com.talratec.android.live.ASK_USER_DATA_IMPORT_LIST_DEVICE");
        intentFilter.addAction("com.talratec.android.live.START_TRACKING");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_UN_SHARE_TARGET");
        intentFilter.addAction("com.talratec.android.live.SEND_INSTANT_MESSAGE");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_DEVICES_ONLINE");
        intentFilter.addAction("com.talratec.android.license.ACTION_LICENSE_CHECKGDPR");
        intentFilter.addAction("com.talratec.android.live.STOP_TRACKING");
        intentFilter.addAction("com.talratec.android.live.RELAY_MESSAGE");
        intentFilter.addAction("com.talratec.android.live.KK");
        intentFilter.addAction("com.talratec.android.live.group.GROUP_SYNCHRONIZE");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_TRSIM_SALDO");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_GET_PERMISSIONS");
        intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_IS_MSISDN");
        intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_GET_GROUP_PERMISSIONS");

        // Registered last. statusReceiver is already assigned here because field initialisers run
        // before the constructor body.
        broadcastManager.registerReceiver(statusReceiver, intentFilter);
    }

    /**
     * Handles every registered live, group and license result on the thread that delivers the
     * local broadcast. groupCounter and existingTargetIds are read and written only here, so their
     * meaning depends on the order in which 118 and 113 broadcasts arrive.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            // Translates the action string into an integer code. An action missing from the map
            // yields null, and the next check drops that broadcast, as it does when the handler
            // has been released or has no preferences.
            final Integer actionId = TrackerConstants.actionCodes.get(intent.getAction());

            if (targetService == null || prefs == null || actionId == null)
                return;

            switch (actionId) {
                // Sent once per group, identified by name. A group that has both stored member ids
                // and member objects first has its stale members pruned by group name. Hidden
                // groups also count toward the list-based prune. Example: 118 delivered three ids,
                // so the third hidden-group report makes groupCounter 3, equal to the list size,
                // and starts the prune; a fourth report makes it 4 and starts nothing.
                case 113: {
                    final String groupName = intent.getStringExtra("groupName");
                    if (groupName != null) {
                        final Group group = targetService.findGroupByName(groupName);
                        if (group != null) {
                            if (group.getMemberIds() != null && group.getMemberIds().size() > 0
                                    && group.getMembers() != null && group.getMembers().size() > 0) {
                                // The prune by name passes no id list, and it runs for visible and
                                // hidden groups alike.
                                targetService.startService(new DeleteUnExistingTargetsIntent(targetService, group.getName(), null));
                            }
                            if (group.isHidden()) {
                                groupCounter++;
                                int existingCount = 0;
                                if (existingTargetIds != null && existingTargetIds.size() > 0) {
                                    existingCount = existingTargetIds.size();
                                }
                                // once every expected group has arrived, drop targets no longer present
                                if (groupCounter > 0 && existingCount > 0 && groupCounter == existingCount) {
                                    targetService.startService(new DeleteUnExistingTargetsIntent(targetService, null, existingTargetIds));
                                }
                            }
                        }
                    }
                    break;
                }
                // Runs the obsolete-member sweep on a background thread. The service is passed as
                // the Context for the remove intents that the task starts.
                case 115: {
                    final RemoveObsoleteMembersTask removeObsMembersTask = new RemoveObsoleteMembersTask();
                    removeObsMembersTask.execute(targetService);
                    break;
                }
                // Starts a new counting round for 113. The id list is replaced, and becomes null
                // if the extra is missing, and the counter is reset. So 118 must arrive before the
                // group reports it is meant to cover.
                case 118: {
                    existingTargetIds = intent.getIntegerArrayListExtra("existingTargetIds");
                    groupCounter = 0;
                    break;
                }
                // Parses comma-separated entries of the form number&flag. A number that contains
                // no plus gets one in front, then the target with that phone number is marked:
                // flag -1 gives msisdn state 2 and any other flag gives state 1. Example:
                // "123&-1,+456&0" marks the target "+123" with 2 and the target "+456" with 1.
                // Numbers without a matching target are skipped.
                case 150: {
                    final String numbers = intent.getStringExtra("numbers");
                    final String[] numbersArray = numbers.split(",");

                    for (String msisdnResult : numbersArray) {
                        final String[] msisdnResultArray = msisdnResult.split("&");
                        String msisdn = msisdnResultArray[0];
                        final String isMsisdn = msisdnResultArray[1];
                        if (!msisdn.contains("+"))
                            msisdn = "+" + msisdn;
                        final BaseTarget target = targetService.getTargetManager().findTargetByPhoneNumber(msisdn);
                        if (target != null) {
                            if (isMsisdn.equals("-1")) {
                                target.getLiveData().setMsisdnState(2);
                            } else {
                                target.getLiveData().setMsisdnState(1);
                            }
                        }
                    }
                    break;
                }
                // Warns once per target when its tracker SIM balance falls below the
                // trackerSimAlarmLimit preference, which is 2 when unset. Example: a saldo of
                // "1.5" against the default limit 2.0 opens the alert and marks the target, so a
                // later "1.2" shows nothing while isSimBalanceAlertShown() stays true. At 2 or
                // more no alert appears. Targets without a tracker SIM are ignored.
                case 154: {
                    final String newSaldo = intent.getStringExtra("saldo");
                    final int deviceId = intent.getIntExtra("deviceid", -1);

                    final BaseTarget target = targetService.findTargetByDeviceId(deviceId);
                    if (target != null && target.hasTrackerSim()) {
                        // The limit is stored as an int preference and widened to double, so a
                        // fractional limit cannot be configured here.
                        final double alarmLimit = prefs.getInt("trackerSimAlarmLimit", 2);
                        final double saldo = Double.parseDouble(newSaldo);
                        if (saldo < alarmLimit && !target.isSimBalanceAlertShown()) {
                            target.markSimBalanceAlertShown();
                            final Intent i = new AlertIntent(targetService, 1, targetService.getString(R.string.general_tracker_sim_balance_alert_title),
                                    targetService.getString(R.string.general_tracker_sim_balance_alert_text, target.getPassword()) + "\n\n" + targetService.getString(R.string.general_tracker_sim_balance) + " : " + newSaldo, null);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            targetService.startActivity(i);
                        }
                    }
                    break;
                }
                // live login (200) and login from a command source (212)
                case 200:
                case 212: {
                    if (TrackerConstants.loggingEnabled) log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN");

                    // A successful login of either code shows the online status first. After that,
                    // the work done depends on which of the two codes arrived.
                    final boolean loginSuccess = intent.getBooleanExtra("success", false);
                    final int errorReason = intent.getIntExtra("errorReason", -1);
                    final boolean lightSubscribe = intent.getBooleanExtra("LightSubscribe", false);

                    if (loginSuccess) {
                        setOnlineStatus(2);
                        // Only the 212 path asks for permissions at once. The 200 path asks only
                        // after a device id is known.
                        if (actionId == 212)
                            targetService.requestPermissions();
                        if (actionId == 200) {
                            // a login by name stored no device id: the own one is the login's
                            if (targetService.getTargetLiveData().getDeviceId() == -1) {
                                // The id is taken from the login answer only if none is stored
                                // yet. If the extra is also missing, the id stays -1 and the block
                                // below is skipped.
                                targetService.getTargetLiveData().setDeviceId(intent.getIntExtra("deviceid", -1));
                            }
                            if (TrackerConstants.loggingEnabled) {
                                log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN PHASE 0");
                            }
                            if (TrackerConstants.loggingEnabled)
                                log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN PHASE 0: " + targetService.getTargetLiveData().getDeviceId());
                            // The permission, group and sync work needs a device id. Without one,
                            // only the message, submittal and data requests further down are
                            // started.
                            if (targetService.getTargetLiveData().getDeviceId() != -1) {
                                targetService.requestPermissions();
                                // Groups flagged hidden are the subscribed ones, because cases 237
                                // and 295 set the flag when subscribing and case 238 clears it. So
                                // only those groups are subscribed to FCM chat here, and the
                                // intent is started even when no group is hidden and the list is
                                // empty.
                                if (!targetService.getGroups().isEmpty()) {
                                    final ArrayList<Group> chatGroups = new ArrayList<Group>();
                                    for (Group group : targetService.getGroups()) {
                                        if (group.isHidden()) chatGroups.add(group);
                                    }
                                    targetService.startService(new SubscribeGroupFcmChatIntent(targetService, chatGroups));
                                }

                                targetService.startService(new SyncGroupsIntent(targetService.getBaseContext()));

                                if (TrackerConstants.loggingEnabled)
                                    log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN PHASE 1");
                                // The target sync runs only with a license manager present and a
                                // valid license. Groups are synced above without that condition.
                                if (TRSWApplication.getLicenseManager() != null) {
                                    if (TrackerConstants.loggingEnabled)
                                        log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN PHASE 2");
                                    if (TRSWApplication.getLicenseManager().isLicensed() && targetService != null) {
                                        // With fewer than two stored targets, the sync timestamp
                                        // is reset to 0 and a full sync is requested with the null
                                        // arguments. 0 is also the value that case 292's delayed
                                        // check treats as not yet synced. Example: with only one
                                        // target stored (1 < 2) this path runs; with two or more,
                                        // the plain SynchronizeTargetsIntent is used.
                                        if (targetService.getTargetManager().getTargets().size() < 2) {
                                            final SharedPreferences.Editor prefsEditor = prefs.edit();
                                            prefsEditor.putLong("lastSynchronizationTimestamp", 0L);
                                            prefsEditor.apply();

                                            if (TrackerConstants.loggingEnabled)
                                                log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN PHASE 3");
                                            targetService.startService(new SynchronizeTargetsIntent(targetService, null, null));
                                        } else {
                                            if (TrackerConstants.loggingEnabled)
                                                log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN PHASE 4");
                                            targetService.startService(new SynchronizeTargetsIntent(targetService));
                                        }

                                    }
                                }

                                // The sync intents above run later as services, so this saves the
                                // targets as they stand now, not the synced result.
                                targetService.saveTargets();
                            }

                            // These start on every successful 200 login, whether or not a device
                            // id is known.
                            targetService.startService(new RelayUnRelayedSMSIntent(targetService));
                            targetService.startService(new SendSubmittalsIntent(targetService));
                            final LiveData ld = targetService.getTargetRepository().getLiveData();
                            final boolean updateMylocationData = intent.getBooleanExtra("updateMylocationData", false);
                            // When the login asks for it, the server is asked for the own user
                            // data, using the repository's publish name and the license code.
                            if (updateMylocationData) {
                                final AskUserDataIntent tsMUdI = new AskUserDataIntent(targetService, ld.getPublishName(), TRSWApplication.getLicenseManager().getLicenseCode(), null, false);
                                targetService.startService(tsMUdI);
                            }

                            if (targetService != null) {
                                // Imported devices get their user data refreshed only when at
                                // least one exists.
                                if (targetService.getImportedDevices() != null && targetService.getImportedDevices().size() > 0) {
                                    targetService.startService(new AskUserDataFromImortedDevices(targetService));
                                }
                            }

                            if (targetService.isLayerEnabled()) {
                                targetService.startService(new LoadExternalObservations(targetService));
                            }
                        }

                        // The 212 path subscribes every group to FCM chat, not only the hidden
                        // ones, and passes a copy of the group list. It starts a target sync only
                        // under a valid license.
                        if (actionId == 212) {
                            if (targetService.getTargetLiveData().getDeviceId() != -1) {
                                targetService.startService(new SyncGroupsIntent(targetService));
                                if (!targetService.getGroups().isEmpty()) {
                                    targetService.startService(new SubscribeGroupFcmChatIntent(targetService, new ArrayList<>(targetService.getGroups())));
                                }
                                if (TRSWApplication.getLicenseManager().isLicensed()) {
                                    targetService.startService(new SynchronizeTargetsIntent(targetService));
                                }
                            }

                            // syncTrack reloads the track of the own device after a 212 login.
                            // This runs whether or not a device id is known, but only when an own
                            // target exists.
                            final boolean syncTrack = intent.getBooleanExtra("syncTrack", false);
                            if (syncTrack && targetService != null) {
                                final BaseTarget myDevice = targetService.getTargetManager().getOwnTarget();
                                if (myDevice != null)
                                    targetService.startService(new LoadTrackIntent(targetService, myDevice));
                            }
                        }
                    } else {
                        // Failed logins are acted on only for code 212; a failed 200 login changes
                        // nothing here. For 212, errorReason -102 with errorcode 5000 shows
                        // offline and the forced-login alert. -102 with any other errorcode does
                        // nothing. Every other reason shows the logging-in status (3).
                        if (actionId == 212) {
                            if (errorReason == -102) {

                                final int errorCode = intent.getIntExtra("errorcode", -1);
                                if (errorCode == 5000) {
                                    setOnlineStatus(1);
                                    final Intent i = new AlertIntent(targetService, 1, targetService.getString(R.string.error_live_login_failed, targetService.getString(R.string.general_live_service_name)), targetService.getString(R.string.error_live_login_forced, targetService.getString(R.string.general_live_service_name), targetService.getString(R.string.general_live_service_name)), null);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    targetService.startActivity(i);
                                    return;
                                }
                            } else {
                                setOnlineStatus(3);
                                return;
                            }
                        }
                    }
                    break;
                }
                // Subscription answer. On success, the target's live data is updated from userData
                // and any latest positions in latestLocArray are imported. On failure only a log
                // line is written, and the target is left unchanged.
                case 202: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    final int reason = intent.getIntExtra("errorReason", -1);
                    if (success) {
                        final Bundle data = intent.getBundleExtra("userData");
                        if (data != null) {
                            targetService.startService(new UpdateTargetLiveData(targetService, data));
                        }

                        final ArrayList<String> latestLocArray = intent.getExtras().getStringArrayList("latestLocArray");
                        if (latestLocArray != null && latestLocArray.size() > 0) {
                            final ImportLatestMessagesIntent latestMsgIntent = new ImportLatestMessagesIntent(targetService, latestLocArray);
                            targetService.startService(latestMsgIntent);
                        }
                        if (TrackerConstants.loggingEnabled)
                            log.warn("onHandleIntent() : LiveServiceIntents.SUBSCRIPTION_OK");
                    } else {
                        if (TrackerConstants.loggingEnabled)
                            log.error("onHandleIntent() : LiveServiceIntents.SUBSCRIPTION_NOK: reason: " + reason);
                    }
                    break;
                }
                // Both branches end with status 1 (offline). Force only chooses
                // resetOnlineStatusSimple() instead of resetAllOnlineStatus() on the service.
                case 203: {
                    if (intent.getBooleanExtra("Force", false)) {
                        if (targetService != null) {
                            targetService.resetOnlineStatusSimple();
                        }
                        setOnlineStatus(1);

                    } else {
                        if (targetService != null)
                            targetService.resetAllOnlineStatus();
                        setOnlineStatus(1);
                    }
                    break;
                }
                // Answer to the user-name query. With a publish name, the license password is
                // updated if one came back, the own live data is rewritten and, when the livePref
                // setting allows (default true), a login follows 1.2 seconds later. Without a
                // publish name, the user is sent to a registration check or to the registration
                // screen.
                case 207: {
                    if (intent.getBooleanExtra("success", false)) {
                        String publishname = intent.getStringExtra("publishname");
                        final String fullName = prefs.getString("fullNamePref", null);
                        String ownpasswd = intent.getStringExtra("ownpasswd");

                        if (publishname != null && publishname.length() != 0) {
                            if (ownpasswd != null) {
                                TRSWApplication.getLicenseManager().setPassword(ownpasswd);
                            }

                            final Bundle userData = new Bundle();
                            userData.putString("publishname", publishname);
                            // Both ownpasswd and productcode are filled from the license code read
                            // after the password update above, not from the ownpasswd extra
                            // itself.
                            userData.putString("ownpasswd", TRSWApplication.getLicenseManager().getLicenseCode());
                            userData.putString("productcode", TRSWApplication.getLicenseManager().getLicenseCode());

                            targetService.startService(new UpdateMyLiveData(targetService, userData));
                            final boolean liveEnabled = prefs.getBoolean("livePref", true);

                            if (liveEnabled) {
                                if (TrackerConstants.loggingEnabled && log != null)
                                    log.debug("onReceive() ACTION_ID_LIVE_GETUSERNAME_MC PHASE1 >> new LoginIntent");

                                // new Handler() binds to the looper of the thread running
                                // onReceive. The runnable checks targetService again because
                                // release() may run during the 1.2 s delay, and it logs in with
                                // the same userData bundle.
                                final Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (targetService != null)
                                            targetService.startService(new LoginIntent(targetService, userData));
                                    }
                                }, 1200L);
                            }
                        } else {
                            // Only the first word of the stored full name goes to the registration
                            // check. Example: "Ann Marie Lee" becomes "Ann", and a name without
                            // spaces is used whole.
                            String preferredName = fullName;
                            if (preferredName != null) {
                                if (preferredName.contains(" ")) {
                                    preferredName = preferredName.substring(0, preferredName.indexOf(" "));
                                }
                            }
                            if (preferredName != null) {
                                targetService.startService(new CheckRegIntent(targetService, preferredName, "MC"));
                            } else {
                                // With no full name stored, the registration screen opens
                                // prefilled from the phone and name preferences. NEW_TASK is
                                // needed because the start comes from a service context.
                                final Intent i = new Intent(targetService, LiveRegistrationActivity.class);
                                i.putExtra("phonenumber", prefs.getString("phonePref", null));
                                i.putExtra("displayname", prefs.getString("fullNamePref", null));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                targetService.startActivity(i);
                            }
                        }
                    }
                    break;
                }
                // Answer to the registration check. It opens the registration screen with the
                // server's suggested name, and a failed check does nothing.
                case 209: {
                    if (intent.getBooleanExtra("success", false)) {
                        final String suggestedName = intent.getStringExtra("suggestedname");
                        final Intent i = new Intent(targetService, LiveRegistrationActivity.class);
                        i.putExtra("suggestedname", suggestedName);
                        i.putExtra("phonenumber", prefs.getString("phonePref", null));
                        i.putExtra("displayname", prefs.getString("fullNamePref", null));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetService.startActivity(i);
                    }
                    break;
                }
                // Like case 251 it resets every target's online state, but it shows the logging-in
                // status (3) instead of offline.
                case 213: {
                    if (targetService != null)
                        targetService.resetAllOnlineStatus();
                    setOnlineStatus(3);
                    break;
                }
                // Opens alert 14 with the tracking data when the request succeeded, or when it
                // failed with errorReason -3. Other failures, and answers without trackingData,
                // show nothing.
                case 216: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    final int errorReason = intent.getIntExtra("errorReason", -1);
                    if (success && intent.hasExtra("trackingData")) {
                        final Intent i = new AlertIntent(targetService, 14, intent.getBundleExtra("trackingData"));
                        targetService.startActivity(i);
                    } else if (!success && intent.hasExtra("trackingData") && errorReason == -3) {
                        final Intent i = new AlertIntent(targetService, 14, intent.getBundleExtra("trackingData"));
                        targetService.startActivity(i);
                    }
                    break;
                }
                // Same rule as case 216, with alert 23.
                case 217: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    final int errorReason = intent.getIntExtra("errorReason", -1);
                    if (success && intent.hasExtra("trackingData")) {
                        final Intent i = new AlertIntent(targetService, 23, intent.getBundleExtra("trackingData"));
                        targetService.startActivity(i);
                    } else if (!success && intent.hasExtra("trackingData") && errorReason == -3) {
                        final Intent i = new AlertIntent(targetService, 23, intent.getBundleExtra("trackingData"));
                        targetService.startActivity(i);
                    }
                    break;
                }
                // Track download result. The device id comes from Bundle.getInt, which returns 0
                // when the key is missing, so the deviceId > 0 test also rejects an absent id.
                // Points are imported by the service's ImportTrackTask, created as an inner
                // instance of the service. On failure, the track already stored for that target is
                // reloaded instead.
                case 219: {
                    final Bundle extras = intent.getExtras();
                    if (extras != null && targetService != null) {
                        final boolean success = extras.getBoolean("success", false);
                        final int deviceId = extras.getInt("deviceid");

                        if (success) {

                            final ArrayList<String> trackMsgArray = extras.getStringArrayList("trackMsgArray");
                            if (deviceId > 0 && trackMsgArray != null && trackMsgArray.size() > 0)
                                targetService.new ImportTrackTask(deviceId).execute(trackMsgArray);
                        } else {
                            final BaseTarget target = targetService.findTargetByDeviceId(deviceId);
                            if (target != null) {
                                targetService.getTargetManager().loadTrackPoints(target);
                            }
                        }
                    }
                    break;
                }
                // Only a failure with errorReason -3 opens alert 24. A successful answer needs no
                // action here.
                case 220: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    final int errorReason = intent.getIntExtra("errorReason", -1);
                    if (!success && intent.hasExtra("trackingData") && errorReason == -3) {
                        final Intent i = new AlertIntent(targetService, 24, intent.getBundleExtra("trackingData"));
                        targetService.startActivity(i);
                    }
                    break;
                }
                // On success the raw data string goes to AddGroupsIntent unchanged; a failure is
                // ignored.
                case 230: {
                    if (intent.getBooleanExtra("success", false)) {
                        targetService.startService(new AddGroupsIntent(targetService, intent.getStringExtra("data")));
                    }
                    break;
                }
                // Synchronises the target named in the first data line. Example: data
                // "x;42;y\nz;7" gives the first line "x;42;y", whose field 1 is "42", so target 42
                // is synced. A missing or non-numeric field leaves -1, which is still passed on,
                // and the target list is refreshed in every case.
                case 232: {
                    int syncTargetId = -1;
                    final String data = intent.getStringExtra("data");
                    if (data != null && data.length() > 0) {
                        try {
                            // the id is the second ';'-separated field of the first line
                            final String firstLine = data.split("\n")[0];
                            if (firstLine != null) {
                                syncTargetId = Integer.parseInt(firstLine.split(";")[1]);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    targetService.startService(new SynchronizeTargetsIntent(targetService, syncTargetId));
                    targetService.refreshTargets();
                    break;
                }
                case 237: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    String newTargets = intent.getStringExtra("name");
                    if (success) {
                        String arr[] = newTargets.split(",");
                        // With several names, each group that reports itself subscribed is flagged
                        // hidden, and every looked-up group is then passed to saveGroup. This path
                        // makes no FCM subscription and no map change.
                        if (arr.length > 1) {
                            for (int i = 0; i < arr.length; i++) {
                                Group group = targetService.findGroupByName(arr[i]);
                                if (group != null && group.isSubscribed(targetService)) {
                                    group.setHidden(true);
                                }
                                targetService.getGroupManagerHelper().saveGroup(group);
                            }
                        } else {
                            // With a single name, FCM chat is subscribed for the group's id. If
                            // the group is subscribed, it is flagged hidden and its subscription
                            // stored. With forceShowGroupTargetsOnMap, clearGroupTargets is then
                            // called for its id.
                            if (targetService == null)
                                targetService = TRSWApplication.getTargetService();
                            if (targetService != null && newTargets != null) {
                                Group group = targetService.findGroupByName(newTargets);
                                if (group != null) {
                                    targetService.startService(new SubscribeGroupFcmChatIntent(targetService, String.valueOf(group.getGroupId())));
                                }

                                final boolean forceShowGroupTargetsOnMap = intent.getBooleanExtra("forceShowGroupTargetsOnMap", false);
                                if (group != null && group.isSubscribed(targetService)) {
                                    group.setHidden(true);
                                    group.saveSubscribe(true, targetService);
                                    targetService.getGroupManagerHelper().saveGroup(group);
                                }
                                if (forceShowGroupTargetsOnMap && group != null && targetService != null) {
                                    targetService.clearGroupTargets(group.getGroupId());
                                }
                            }
                        }
                        // Both paths then add the group and member data, passing false where case
                        // 245 passes true. Members are force-subscribed only when
                        // forceSubscribeMembers is set.
                        if (targetService != null) {
                            targetService.startService(new AddGroupsAndMembersIntent(targetService, intent.getStringExtra("data"), false, intent.getBooleanExtra("forceSubscribeMembers", false)));
                        }
                    }
                    break;
                }
                // hidedids is a newline list of device ids. Each target with a parseable id that
                // is not the own target, is enabled and is a group member records the named group
                // through setHiddenByGroup. Unparseable lines are skipped by the empty catch.
                case 238: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    final String groupName = intent.getStringExtra("name");
                    final boolean groupsSubsState = intent.getBooleanExtra("groupssubsstate", false);
                    if (intent.hasExtra("hidedids")) {
                        final String[] hiddenIds = intent.getStringExtra("hidedids").split("\n");
                        if (hiddenIds.length > 0) {
                            for (String hiddenId : hiddenIds) {
                                final String idSt = hiddenId.trim();
                                BaseTarget target = null;
                                try {
                                    target = targetService.findTargetByDeviceId(Integer.parseInt(idSt));
                                } catch (Exception ignore) {
                                }
                                if (target != null && !target.isOwnTarget() && target.isEnabled() && target.isGroupMember()) {
                                    target.getLiveData().setHiddenByGroup(groupName);
                                }
                            }
                        }
                    }
                    // When the call succeeded and the server reports the group as not subscribed,
                    // the group loses its hidden flag, its subscription is stored as false, it is
                    // saved, and hideGroupTargets is called for its id. The hidden flag is what
                    // the login path uses to pick chat groups.
                    if (!groupsSubsState && success) {
                        final Group group = targetService.findGroupByName(groupName);
                        if (group != null) {
                            group.setHidden(false);
                            group.saveSubscribe(false, targetService);
                            targetService.getGroupManagerHelper().saveGroup(group);
                            targetService.hideGroupTargets(group.getGroupId());
                        }
                    }
                    break;
                }
                // -1 is the default for a missing extra, so only a real delivery status reaches
                // the message with msgId, which is itself -1 if that extra is absent.
                case 239: {
                    final int deliveryStatus = intent.getIntExtra("deliveryStatus", -1);
                    if (deliveryStatus != -1)
                        targetService.startService(new UpdateDeliveryStatusIntent(targetService, intent.getIntExtra("msgId", -1), deliveryStatus));
                    break;
                }
                // A successful group-data answer adds groups and members with the second flag
                // true, unlike the false used in case 237. Members are never force-subscribed
                // here.
                case 245: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    intent.getIntExtra("errorReason", -1);
                    if (success) {
                        final String data = intent.getStringExtra("data");
                        if (data != null) {
                            targetService.startService(new AddGroupsAndMembersIntent(targetService, data, true, false));
                        }
                    }
                    break;
                }
                // Applies the synced data. requestAsync defaults to false and subscribe to true
                // when the extras are absent. A failed sync makes the service resend its
                // unanswered requests instead.
                case 246: {
                    if (intent.getBooleanExtra("success", false)) {
                        boolean requestAsync = false;
                        boolean subscribe = true;
                        if (intent.hasExtra("requestAsync")) {
                            requestAsync = intent.getBooleanExtra("requestAsync", false);
                        }
                        if (intent.hasExtra("subscribe")) {
                            subscribe = intent.getBooleanExtra("subscribe", true);
                        }
                        if (targetService != null) {
                            targetService.applySyncData(intent.getBundleExtra("syncData"), requestAsync, subscribe);
                        }
                    } else if (targetService != null) {
                        targetService.resendUnanswered();
                    }
                    break;
                }
                // A success on either code triggers a default target sync; failures are ignored.
                case 247:
                case 248: {
                    if (intent.getBooleanExtra("success", false)) {
                        if (targetService != null) {
                            targetService.startService(new SynchronizeTargetsIntent(targetService));
                        }
                    }
                    break;
                }
                // A subscription was lost for one target, found first by device id and then by
                // phone number if the id lookup fails. Every branch sets the tracking state to -1.
                // A pending subscription becomes status 201, status 403 is kept, and any other
                // status is reset, before the target data is written through UpdateTargetData.
                case 250: {
                    if (targetService != null) {
                        BaseTarget target = targetService.findTargetByDeviceId(intent.getIntExtra("deviceid", -1));
                        if (target == null) {
                            target = targetService.getTargetManager().findTargetByPhoneNumber(intent.getStringExtra("phonenumber"));
                        }
                        if (target != null) {
                            if (target.getLiveData().isSubscriptionPending()) {
                                target.getLiveData().setSubscriptionStatus(201);
                                target.setTrackingState(-1);
                            } else if (target.getLiveData().getSubscriptionStatus() == 403) {
                                target.setTrackingState(-1);
                            } else {
                                target.getLiveData().resetSubscription();
                                target.setTrackingState(-1);
                            }
                            if (targetService != null) {
                                targetService.startService(new UpdateTargetData(context, target.getTargetData()));
                            }
                        }
                    }
                    break;
                }
                // Connection failure. Every target's online state is reset and offline is shown.
                // The WAP warning alert (type 10) opens only when showWapWarning is present and
                // true.
                case 251: {
                    if (targetService != null)
                        targetService.resetAllOnlineStatus();
                    setOnlineStatus(1);
                    if (targetService != null && intent.hasExtra("showWapWarning") && intent.getBooleanExtra("showWapWarning", false)) {
                        targetService.startActivity(new AlertIntent(targetService, 10));
                    }
                    break;
                }
                // errorReason 0 counts as success here, as in case 211. The reported device is
                // added when it is unknown or known only as a group member; a known target that is
                // not a group member is left alone.
                case 258: {
                    if (intent.getIntExtra("errorReason", -1) == 0) {
                        final Bundle targetData = intent.getBundleExtra("userData");
                        if (targetData != null) {
                            final BaseTarget target = TRSWApplication.getTargetService().findTargetByDeviceId(targetData.getInt("deviceid"));
                            if (target == null || target.isGroupMember()) {
                                if (targetService != null)
                                    targetService.startService(new AddTargetIntent(targetService, targetData));
                            }
                        }
                    }
                    break;
                }
                case 266: {
                    if (intent.getBooleanExtra("success", false)) {
                        break;
                    }
                    break;
                }
                // Marks one submittal of one target as submitted once the server confirms it, then
                // persists the target. If either id is -1 (absent) the update is skipped.
                case 278: {
                    final boolean success = intent.getBooleanExtra("success", false);
                    intent.getIntExtra("errorReason", -1);
                    if (success) {
                        final int submittalId = intent.getIntExtra("submittalId", -1);
                        final int updateTargetId = intent.getIntExtra("targetId", -1);
                        if (submittalId != -1 && updateTargetId != -1) {
                            BaseTarget target = null;
                            if (targetService != null) {
                                target = targetService.findTargetById(updateTargetId);
                            }

                            if (target != null && target.getSubmittals() != null) {
                                target.getSubmittals().markSubmitted(submittalId);
                                if (targetService != null)
                                    targetService.startService(new UpdateTargetData(targetService, target.getTargetData()));
                            }
                        }
                    }
                    break;
                }
                // On success this shows online, and 20 seconds later starts a full target sync and
                // a group sync, but only if lastSynchronizationTimestamp is still 0. That is the
                // default and the value case 200 writes for stores with fewer than two targets. On
                // failure it shows offline.
                case 292: {
                    if (TrackerConstants.loggingEnabled) log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN_KK");
                    final boolean loginSuccess = intent.getBooleanExtra("success", false);
                    if (loginSuccess) {
                        setOnlineStatus(2);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The timestamp is read when the runnable fires, not when the
                                // broadcast arrives, so a change made during the 20 s delay
                                // counts.
                                final long synctime = prefs.getLong("lastSynchronizationTimestamp", 0L);
                                if (TrackerConstants.loggingEnabled)
                                    log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN_KK synctime: " + synctime);
                                if (synctime == 0) {
                                    if (TrackerConstants.loggingEnabled)
                                        log.warn("onHandleIntent() >> ACTION_ID_LIVE_LOGIN_KK_SYNC");
                                    if (targetService != null) {
                                        targetService.startService(new SynchronizeTargetsIntent(targetService, Boolean.TRUE));
                                        targetService.startService(new SyncGroupsIntent(targetService));
                                    }
                                }
                            }
                        }, 20000L);
                    } else {
                        setOnlineStatus(1);
                    }
                    break;
                }
                // Group sync trigger. Memberships are fetched again when no sync is recorded
                // (timestamp 0) or the last one is more than 86400 seconds older than server time.
                // Example: a server time of 200000 gives a threshold of 113600, so a stored 100000
                // refetches and 150000 does not. Inside that window, syncContent forces a refetch
                // without moving the timestamp. Without syncContent, each subscribed group is
                // subscribed again and flagged hidden.
                case 295: {
                    final long groupssyncTime = prefs != null ? prefs.getLong("groupssynctimestamp", 0L) : 0L;
                    final int oneDayAgo = TRSWApplication.getServerTime() - 86400;
                    if (groupssyncTime == 0 || groupssyncTime < oneDayAgo) {
                        final LiveData liveData = targetService.getTargetLiveData();
                        final GetGroupMemberShipsIntent ggmsIntent = new GetGroupMemberShipsIntent(targetService, liveData.getPublishName(), liveData.getPassword());
                        targetService.startService(ggmsIntent);
                        final SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("groupsfirststart", false);
                        // The timestamp is written right after the request is started, not when
                        // the memberships arrive, so the next 86400 seconds skip the refetch even
                        // if this request never completes.
                        prefsEditor.putLong("groupssynctimestamp", TRSWApplication.getServerTime());
                        prefsEditor.apply();
                    } else {
                        if (intent.hasExtra("syncContent")) {
                            final LiveData liveData = targetService.getTargetLiveData();
                            final GetGroupMemberShipsIntent ggmsIntent = new GetGroupMemberShipsIntent(targetService, liveData.getPublishName(), liveData.getPassword());
                            targetService.startService(ggmsIntent);
                        } else {
                            for (Group group : targetService.getGroups()) {
                                if (group.isSubscribed(targetService)) {
                                    targetService.startService(new SetSubscribeGroupIntent(targetService, group.getName(), group.getGroupId(), true));
                                    group.setHidden(true);
                                }
                            }
                        }
                    }

                    // Whichever path ran above, obsolete members are swept, group permissions are
                    // requested and the target list is refreshed.
                    final RemoveObsoleteMembersTask task1 = new RemoveObsoleteMembersTask();
                    task1.execute(targetService);
                    targetService.requestGroupPermissions();
                    targetService.getTargetManager().refreshTargets();
                    break;
                }
                // Permission list for live targets: one line per target in the form
                // "id,liveHash,observeHash,showInMap", split on LF or CRLF. Tracker-SIM targets
                // are checked by comparing the MD5 hex of their stored live password with field 1.
                // Other targets first apply the showInMap flag in field 3, then compare the MD5
                // hex of their observe password with field 2.
                case 297: {
                    if (intent.getBooleanExtra("success", false)) {
                        final String permissionResultSt = intent.getStringExtra("permresults");
                        if (permissionResultSt != null) {
                            final String[] permListArray = permissionResultSt.split("\\r?\\n");
                            try {
                                for (String perms : permListArray) {
                                    final String[] permissions = perms.split(",");

                                    final String idReplySt = permissions[0];
                                    final String livepasswdReplySt = permissions[1];
                                    String observepasswdSt = permissions[2];
                                    final boolean showInMap = Boolean.parseBoolean(permissions[3]);

                                    if (idReplySt != null) {
                                        final BaseTarget target = targetService.findTargetByDeviceId(Integer.parseInt(idReplySt));
                                        if (target != null) {
                                            if (target.hasTrackerSim()) {
                                                String replyHassPasswd = null;
                                                if (livepasswdReplySt != null)
                                                    replyHassPasswd = Md5Utils.md5Hex(target.getLiveData().getPassword());
                                                // A mismatch ends any subscription whose status is
                                                // not -1, clears the subscription key and stores
                                                // status 403. A match stores status 200. Both
                                                // results are saved at once.
                                                if (replyHassPasswd != null) {
                                                    if (!replyHassPasswd.equals(livepasswdReplySt)) {
                                                        if (target.getLiveData().getSubscriptionStatus() != -1) {
                                                            targetService.startService(new UnSubscribeIntent(targetService, target.getLiveData().getDeviceId(), target.getLiveData().getSubscriptionName()));
                                                        }
                                                        if (target.hasSubscriptionKey())
                                                            target.setSubscriptionKey((String) null);
                                                        target.getLiveData().setSubscriptionStatus(403);
                                                        target.getLiveData().save();
                                                    } else {
                                                        // This break leaves the for loop, not the switch. A
                                                        // target already at status 205 stops the processing
                                                        // of all later lines, and the finally block then
                                                        // runs.
                                                        if (target.getLiveData().getSubscriptionStatus() == 205)
                                                            break;
                                                        target.getLiveData().setSubscriptionStatus(200);
                                                        target.getLiveData().save();
                                                    }
                                                }
                                            } else {
                                                // Observed targets drop their subscription key
                                                // before the checks, whatever the reply says.
                                                if (target.isObserved() && target.hasSubscriptionKey())
                                                    target.setSubscriptionKey((String) null);

                                                // With showInMap false, the target is unsubscribed
                                                // if it has any subscription status, then hidden
                                                // from the map with status 201 and saved.
                                                if (!showInMap) {
                                                    if (target.getLiveData().getSubscriptionStatus() != -1) {
                                                        targetService.startService(new UnSubscribeIntent(targetService, target.getLiveData().getDeviceId(), target.getLiveData().getSubscriptionName()));
                                                    }
                                                    target.getLiveData().setShowInMap(false);
                                                    target.getLiveData().setSubscriptionStatus(201);
                                                    target.getLiveData().setHiddenFromMap(true);
                                                    target.getLiveData().save();
                                                }
                                                // The observe-password check runs only when the
                                                // stored password yields a hash and the reply has
                                                // field 2.
                                                final String obsHashCand = Md5Utils.md5Hex(target.getLiveData().getObservePassword());
                                                if (observepasswdSt != null && obsHashCand != null) {
                                                    if (!obsHashCand.equals(observepasswdSt)) {
                                                        if (target.hasSubscriptionKey())
                                                            target.setSubscriptionKey((String) null);
                                                        target.getLiveData().setSubscriptionStatus(403);
                                                        target.getLiveData().save();
                                                    } else {
                                                        // A matching hash with showInMap true restores
                                                        // status 200 and map visibility. Status 205 stops
                                                        // the loop here just as it does above.
                                                        if (showInMap) {
                                                            if (target.getLiveData().getSubscriptionStatus() == 205)
                                                                break;
                                                            target.getLiveData().setSubscriptionStatus(200);
                                                            target.getLiveData().setShowInMap(true);
                                                            target.getLiveData().setHiddenFromMap(false);
                                                            target.getLiveData().save();
                                                        } else {
                                                            if (target.getLiveData().getSubscriptionStatus() == 200)
                                                                targetService.startService(new UnSubscribeIntent(targetService, target.getLiveData().getDeviceId(), target.getLiveData().getSubscriptionName()));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignore) {
                            } finally {
                                // Any exception ends the loop silently, such as a line with fewer
                                // than four fields or a non-numeric id. The finally block still
                                // sends pending subscriptions and refreshes the list, as the
                                // failure branch below does.
                                targetService.sendPendingSubscriptions();
                                targetService.refreshTargets();
                            }
                        }
                    } else {
                        targetService.sendPendingSubscriptions();
                        targetService.refreshTargets();
                    }
                    break;
                }
                // Group permission list, two fields per line: "id,showInMap". Only false flags
                // act, unsubscribing and hiding the target the same way as in case 297. The
                // finally block registers the live token instead of sending pending subscriptions,
                // and case 211 then reads errorReason and userData from this same intent.
                case 300: {
                    if (intent.getBooleanExtra("success", false)) {
                        final String permissionResultSt = intent.getStringExtra("permresults");
                        if (permissionResultSt != null) {
                            final String[] permListArray = permissionResultSt.split("\\r?\\n");
                            try {
                                for (String perms : permListArray) {
                                    final String[] permissions = perms.split(",");

                                    final String idReplySt = permissions[0];
                                    final boolean showInMap = Boolean.parseBoolean(permissions[1]);

                                    if (idReplySt != null) {
                                        final BaseTarget target = targetService.findTargetByDeviceId(Integer.parseInt(idReplySt));
                                        if (target != null) {
                                            if (!showInMap) {
                                                if (target.getLiveData().getSubscriptionStatus() != -1) {
                                                    targetService.startService(new UnSubscribeIntent(targetService, target.getLiveData().getDeviceId(), target.getLiveData().getSubscriptionName()));
                                                }
                                                target.getLiveData().setShowInMap(false);
                                                target.getLiveData().setSubscriptionStatus(201);
                                                target.getLiveData().setHiddenFromMap(true);
                                                target.getLiveData().save();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignore) {
                            } finally {
                                targetService.registerLiveToken();
                                targetService.refreshTargets();
                            }
                        }
                    } else {
                        targetService.sendPendingSubscriptions();
                        targetService.refreshTargets();
                    }
                    // falls through to the user data handling below
                }
                // User data answer. With errorReason 0 and a non-empty userData bundle, exactly
                // one of three updates runs, chosen by the publish name and updateTd: own live
                // data, a target's live data, or a new subscription. The breaks inside leave the
                // whole switch.
                case 211: {
                    final int errorReason = intent.getIntExtra("errorReason", -1);
                    final boolean updateTd = intent.getBooleanExtra("updateTd", false);
                    if (errorReason == 0) {
                        final Bundle data = intent.getBundleExtra("userData");
                        if (data != null && data.size() > 0 && targetService != null) {
                            // A publish name equal to the repository's own identifies the own
                            // device. Its data updates the own live data and nothing else runs.
                            if (data.getString("publishname").equals(targetService.getTargetRepository().getLiveData().getPublishName())) {
                                targetService.startService(new UpdateMyLiveData(targetService, data));
                                break;
                            }
                            // With updateTd, the named target is marked unsynced before its live
                            // data is updated. An unknown name does nothing, and the subscription
                            // step below is skipped either way.
                            if (updateTd) {
                                if (targetService != null) {
                                    final BaseTarget target = targetService.findTargetByName(data.getString("publishname"));
                                    if (target != null) {
                                        target.getSyncState().setSynced(false);
                                        targetService.startService(new UpdateTargetLiveData(targetService, data));
                                    }
                                }
                                break;
                            }
                            if (targetService != null) {
                                final BaseTarget target = targetService.findTargetByName(data.getString("publishname"));
                                // Otherwise only a live target without a subscription is
                                // subscribed. Already subscribed and non-live targets are left
                                // unchanged.
                                if (target != null && target.isLiveTarget() && !target.getLiveData().isSubscribed()) {
                                    targetService.subscribeTarget(target, false);
                                }
                            }
                        }
                    }
                    break;
                }
                // The same once-only low-balance alert as case 154, but the target is found by id
                // and the balance comes from the simData bundle. Example: balance "1.5" with curr
                // "EUR" against limit 2 shows "1.5 EUR". Without a balance key nothing happens.
                case 308: {
                    final boolean simDataReceived = intent.getBooleanExtra("success", false);
                    final int errorReasonT308 = intent.getIntExtra("errorReason", -1);
                    if (simDataReceived) {
                        final Bundle simData = intent.getBundleExtra("simData");
                        if (simData != null && simData.containsKey("balance")) {
                            final String newSaldo = simData.getString("balance");
                            final int id = intent.getIntExtra("id", -1);
                            final BaseTarget target = targetService.findTargetById(id);
                            if (target != null) {
                                final double alarmLimit = prefs.getInt("trackerSimAlarmLimit", 2);
                                final double saldo = Double.parseDouble(newSaldo);
                                if (saldo < alarmLimit && !target.isSimBalanceAlertShown()) {
                                    target.markSimBalanceAlertShown();

                                    final String saldoSt = simData.containsKey("curr") ? newSaldo + " " + simData.getString("curr") : newSaldo;
                                    final Intent i = new AlertIntent(targetService, 1, targetService.getString(R.string.general_tracker_sim_balance_alert_title),
                                            targetService.getString(R.string.general_tracker_sim_balance_alert_text, target.getPassword()) + "\n\n" + targetService.getString(R.string.general_tracker_sim_balance) + " : " + saldoSt, null);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    targetService.startActivity(i);
                                }
                            }
                        }
                    }
                    break;
                }
                // Opens the GDPR screen with the server's messages and passes the product code as
                // regCode. Nothing happens on failure.
                case 310: {
                    if (intent.getBooleanExtra("success", false)) {
                        final Intent intent1 = new Intent(context, GDPRActivity.class);
                        intent1.putParcelableArrayListExtra("gdprmessages", intent.getParcelableArrayListExtra("gdprmessages"));
                        intent1.putExtra("regCode", intent.getStringExtra("productcode"));
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetService.startActivity(intent1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Removes live targets that are no longer valid. Non-own live targets are removed when live is
     * disabled and they are neither imported, favorite nor group members. Group members are removed
     * when they belong to none of the known groups or no groups exist. The Context passed to execute() is
     * used for the remove intents.
     */
    public final class RemoveObsoleteMembersTask extends AsyncTask<Context, Void, Void> {
        /**
         * Set from the execute() argument on the worker thread, and used as the Context of every
         * RemoveTargetIntent.
         */
        private Context context = null;

        @Override
        protected final Void doInBackground(Context... params) {
            context = params[0];
            // This local variable shadows the handler's field and takes the service from
            // TRSWApplication instead.
            final TargetService targetService = TRSWApplication.getTargetService();

            for (BaseTarget target : targetService.getTargetList()) {
                // Own targets and non-live targets are never removed by this task.
                if (!target.isLiveTarget() || target.isOwnTarget())
                    continue;
                if (!target.getLiveData().isLiveEnabled() && !target.isImported() && !target.isFavorite() && !target.isGroupMember()) {
                    targetService.startService(new RemoveTargetIntent(context, target, (byte) 0));
                }
                if (target.isGroupMember()) {
                    // One flag per known group, set to 1 when the target's group ids contain that
                    // group's id. Example: groups 7 and 9 with a target in group 9 give [0, 1], so
                    // the target is kept. A target only in group 5 gives [0, 0] and is removed.
                    final int[] matchesArray = new int[targetService.getGroups().size()];
                    int i = 0;
                    for (Group group : targetService.getGroups()) {
                        matchesArray[i] = target.getGroupIds().contains(group.getGroupId()) ? 1 : 0;
                        i++;
                    }
                    if (targetService.getGroups().size() == 0) {

                        if (log != null)
                            log.debug("REMOVE_OBSOLETE_MEMBERS: " + target.getDisplayName());
                        targetService.startService(new RemoveTargetIntent(context, target, (byte) 0));
                    }
                    // true when the member belongs to none of the known groups
                    Boolean matches = true;
                    for (int in : matchesArray) {
                        if (in != 0)
                            matches = false;
                    }
                    if (matches) {
                        // Removal happens only while the target can still be found by its live
                        // device id.
                        if (targetService.findTargetByDeviceId(target.getLiveData().getDeviceId()) != null) {
                            if (log != null)
                                log.debug("REMOVE_OBSOLETE_MEMBERS: " + target.getDisplayName());
                            targetService.startService(new RemoveTargetIntent(context, target, (byte) 0));
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sends a pointer alarm built from movementlevel and pointduration in data. With the live
     * connection in state 1, the encoded message is relayed as message type 30, saved as an
     * outgoing message and confirmed by a toast. In any other state, an SMS of type 30 carries all
     * of data plus the software version. Nothing is sent when the profile is missing or no live
     * service exists, and no command-6 check is made.
     */
    public final void requestPointAlarm(Bundle data, TrackerBase deviceBase) {
        if (targetService == null) {
            return;
        }

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());

        String msg = null;
        String logMsg = null;

        if (prof != null) {
            msg = TtpMessageEncoder.encodePointerAlarm(data.getInt("movementlevel"), data.getInt("pointduration"));

            final LiveService liveService = TRSWApplication.getLiveService();
            if (liveService != null) {
                if (liveService.getConnectionState() == 1) {
                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    // sendto 2 and sendSms true are set the same way for each relayed alarm,
                    // cancel and location command in this class.
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", 30);
                    final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                    targetService.startService(rmi);
                    logMsg = targetService.getString(R.string.note_request_point_gprs, targetService.getString(R.string.general_live_service_name));
                    final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                            msg, System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(R.string.general_set_pointer_alarm), deviceBase.getDisplayName());
                    targetService.startService(som);
                } else {
                    final String phoneNumber = deviceBase.getPhoneNumber();
                    final int deviceType = deviceBase.getDeviceType();
                    final String password = deviceBase.getPassword();
                    final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, null, deviceType, password, 30);
                    intent.putExtras(data);
                    intent.putExtra("swVersion", deviceBase.getLiveData().getSoftwareVersion());
                    targetService.startService(intent);
                }
            }
        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }


    /**
     * Bark alarm from barkduration and barkfrequency. Profiles that support command 6 at the
     * device's software version relay the encoded message as type 8 when connected, and send SMS
     * type 14 otherwise. Without that support, SMS type 14 is sent even while connected. Only the
     * relay path shows a toast, and unlike the pointer alarm no outgoing message is saved.
     */
    public final void requestBarkAlarm(Bundle data, TrackerBase deviceBase) {
        if (targetService == null) {
            return;
        }

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());

        String msg = null;
        String logMsg = null;

        if (prof != null && prof.supportsCommand(6, deviceBase.getLiveData().getSoftwareVersion())) {
            data.getParcelable("geofencecenter");
            msg = TtpMessageEncoder.encodeBarkAlarm(data.getInt("barkduration"), data.getInt("barkfrequency"), prof, deviceBase.getLiveData().getSoftwareVersion());

            final LiveService liveService = TRSWApplication.getLiveService();
            if (liveService != null) {
                if (liveService.getConnectionState() == 1) {
                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", 8);
                    final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                    targetService.startService(rmi);
                    logMsg = targetService.getString(R.string.note_request_barkalarm_gprs, targetService.getString(R.string.general_live_service_name));
                } else {
                    final String phoneNumber = deviceBase.getPhoneNumber();
                    final int deviceType = deviceBase.getDeviceType();
                    final String password = deviceBase.getPassword();
                    final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, null, deviceType, password, 14);
                    intent.putExtras(data);
                    targetService.startService(intent);
                }
            }
        } else {
            // Unsupported profiles, and a missing profile, get the SMS with all of data; the
            // encoded message is not used.
            final String phoneNumber = deviceBase.getPhoneNumber();
            final int deviceType = deviceBase.getDeviceType();
            final String password = deviceBase.getPassword();
            final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, null, deviceType, password, 14);
            intent.putExtras(data);
            targetService.startService(intent);
        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }

    /**
     * Geofence from geofenceradius, the GeoPoint in geofencecenter and geofenceinterval. Routing
     * matches the bark alarm, with SMS type 8 in place of 14, and nothing is saved as an outgoing
     * message.
     */
    public final void requestGeofenceAlarm(Bundle data, TrackerBase deviceBase) {
        if (targetService == null) {
            return;
        }

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());

        String msg = null;
        String logMsg = null;

        if (prof != null && prof.supportsCommand(6, deviceBase.getLiveData().getSoftwareVersion())) {

            final GeoPoint centerPoint = (GeoPoint) data.getParcelable("geofencecenter");
            msg = TtpMessageEncoder.encodeGeofence(data.getInt("geofenceradius"), centerPoint, data.getInt("geofenceinterval"), deviceBase.getLiveData().getSoftwareVersion(), prof);

            final LiveService liveService = TRSWApplication.getLiveService();
            if (liveService != null) {
                if (liveService.getConnectionState() == 1) {
                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", 8);
                    final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                    targetService.startService(rmi);
                    logMsg = targetService.getString(R.string.note_request_geofence_gprs, targetService.getString(R.string.general_live_service_name));
                } else {
                    final String phoneNumber = deviceBase.getPhoneNumber();
                    final int deviceType = deviceBase.getDeviceType();
                    final String password = deviceBase.getPassword();
                    final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, null, deviceType, password, 8);
                    intent.putExtras(data);
                    targetService.startService(intent);
                }
            }
        } else {
            final String phoneNumber = deviceBase.getPhoneNumber();
            final int deviceType = deviceBase.getDeviceType();
            final String password = deviceBase.getPassword();
            final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, null, deviceType, password, 8);
            intent.putExtras(data);
            targetService.startService(intent);
        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }



    /**
     * Silent alarm with the same routing as the bark alarm, using SMS type 9. The SMS carries no
     * extra data because the command has no parameters.
     */
    public final void requestSilentAlarm(TrackerBase deviceBase) {
        if (targetService == null) {
            return;
        }

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());

        String msg = null;
        String logMsg = null;

        if (prof != null && prof.supportsCommand(6, deviceBase.getLiveData().getSoftwareVersion())) {
            msg = TtpMessageEncoder.encodeSilentAlarm();

            final LiveService liveService = TRSWApplication.getLiveService();
            if (liveService != null) {
                if (liveService.getConnectionState() == 1) {
                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", 8);
                    final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                    targetService.startService(rmi);
                    logMsg = targetService.getString(R.string.note_request_barkalarm_gprs, targetService.getString(R.string.general_live_service_name));
                } else {
                    final String phoneNumber = deviceBase.getPhoneNumber();
                    final int deviceType = deviceBase.getDeviceType();
                    final String password = deviceBase.getPassword();
                    final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, null, deviceType, password, 9);
                    targetService.startService(intent);
                }
            }
        } else {
            final String phoneNumber = deviceBase.getPhoneNumber();
            final int deviceType = deviceBase.getDeviceType();
            final String password = deviceBase.getPassword();
            final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, null, deviceType, password, 9);
            targetService.startService(intent);
        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }



    public final void cancelPointAlarm(TrackerBase deviceBase) {
        // Goes through cancelAlarm as message type 31, labelled with the stop-pointer title and
        // the pointer-cancel note.
        cancelAlarm(deviceBase, TtpMessageEncoder.encodeCancelPointerAlarm(), 31, R.string.general_stop_pointer_alarm,
                R.string.note_request_point_cancel_gprs);
    }

    /**
     * Relays an alarm cancel as this message type, or hands it to alert 24 while offline.
     */
    private void cancelAlarm(TrackerBase deviceBase, String cancelMsg, int messageType, int title, int note) {
        if (targetService == null) {
            return;
        }

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());

        String msg = null;
        String logMsg = null;

        // Needs a profile but no command-6 support. With no live service, nothing is sent and no
        // alert opens.
        if (prof != null) {
            msg = cancelMsg;
            final LiveService liveService = TRSWApplication.getLiveService();
            if (liveService != null) {
                if (liveService.getConnectionState() == 1) {

                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", messageType);
                    final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                    targetService.startService(rmi);
                    // note is formatted with the live service name for the toast, and title labels
                    // the saved outgoing message.
                    logMsg = targetService.getString(note, targetService.getString(R.string.general_live_service_name));
                    final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                            msg, System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(title), deviceBase.getDisplayName());
                    targetService.startService(som);
                } else {
                    // In any other connection state the same extras go to alert 24 instead. This
                    // path shows no toast and saves no message.
                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", messageType);
                    final Intent i = new AlertIntent(targetService, 24, extras);
                    targetService.startActivity(i);
                }
            }
        }
        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }

    /**
     * Cancels the geofence. With command-6 support and a connection it is relayed as type 8; in
     * the other cases the extras go to alert 24. Without command-6 support no cancel text is
     * encoded, so that alert's trackingmessage is null. Only the relay path shows a toast.
     */
    public final void cancelGeofenceAlarm(TrackerBase deviceBase) {
        if (targetService == null) {
            return;
        }

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());

        String msg = null;
        String logMsg = null;

        if (prof != null && prof.supportsCommand(6, deviceBase.getLiveData().getSoftwareVersion())) {

            msg = TtpMessageEncoder.encodeCancelGeofence();

            final LiveService liveService = TRSWApplication.getLiveService();
            if (liveService != null) {
                if (liveService.getConnectionState() == 1) {
                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", 8);

                    final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                    targetService.startService(rmi);
                    logMsg = targetService.getString(R.string.note_request_geofence_gprs, targetService.getString(R.string.general_live_service_name));
                } else {
                    final Bundle extras = new Bundle();
                    LiveData ld;
                    ld = deviceBase.getLiveData();
                    extras.putInt("deviceid", ld.getDeviceId());
                    extras.putString("ownpasswd", ld.getPassword());
                    extras.putString("trackingmessage", msg);
                    extras.putInt("sendto", 2);
                    extras.putString("displayname", deviceBase.getDisplayName());
                    extras.putString("phonenumber", deviceBase.getPhoneNumber());
                    extras.putBoolean("sendSms", true);
                    extras.putInt("deviceType", deviceBase.getDeviceType());
                    extras.putInt("messageType", 8);
                    final Intent i = new AlertIntent(targetService, 24, extras);
                    targetService.startActivity(i);

                }
            }
        } else {
            final Bundle extras = new Bundle();
            LiveData ld;
            ld = deviceBase.getLiveData();
            extras.putInt("deviceid", ld.getDeviceId());
            extras.putString("ownpasswd", ld.getPassword());
            extras.putString("trackingmessage", msg);
            extras.putInt("sendto", 2);
            extras.putString("displayname", deviceBase.getDisplayName());
            extras.putString("phonenumber", deviceBase.getPhoneNumber());
            extras.putBoolean("sendSms", true);
            extras.putInt("deviceType", deviceBase.getDeviceType());
            extras.putInt("messageType", 8);
            final Intent i = new AlertIntent(targetService, 24, extras);
            targetService.startActivity(i);
        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }


    /**
     * Records the tracking request with the target manager first, then sends it. Profiles with a
     * positive scale get a TTP-encoded command; the others get a plain ?PSD text through
     * SendSMStoLiveDeviceIntent. Both paths save the command as an outgoing message and show a
     * toast.
     */
    public final void startTracking(final int type, final TrackerBase deviceBase , int interval , int duration ) {
        if (targetService == null) {
            return;
        }

        targetService.getTargetManager().addTargetTracking(deviceBase.getTargetData(), type, interval, duration);

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());
        LiveData ld;

        final LiveData deviceBaseLiveData = deviceBase.getLiveData();

        String logMsg = null;
        if (prof.getScale()> 0) {
            final String msg = TtpMessageEncoder.encodeTracking(prof, type, interval, duration, deviceBaseLiveData.getSoftwareVersion());

            // A type-2 run is followed one second later by a stop command for the same device. The
            // stop is scheduled only when encoding produced a message.
            if (msg != null && type == 2) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopTracking(deviceBase);
                    }
                }, 1000);
            }


            String bgtMsg = null;
            // Profiles that require an acknowledgement get a background tracking message (type 2,
            // interval 60, duration 0) for request types 2 and 4.
            if (prof.isAckRequired()) {
                if (type == 2) {
                    bgtMsg = TtpMessageEncoder.encodeTracking(prof, 2, 60, 0, deviceBaseLiveData.getSoftwareVersion());
                }
            }
            if (prof.isAckRequired()) {
                if (type == 4) {
                    bgtMsg = TtpMessageEncoder.encodeTracking(prof, 2, 60, 0, deviceBaseLiveData.getSoftwareVersion());
                }
            }
            final Bundle extras = new Bundle();
            ld = deviceBaseLiveData;
            extras.putInt("deviceid", ld.getDeviceId());
            extras.putString("ownpasswd", ld.getPassword());
            extras.putString("trackingmessage", msg);
            // It is attached and relayed 10 s later only when the request is not type 2 and the
            // device type is not 45, so in effect only type 4 on such profiles. The delayed relay
            // casts deviceBase to BaseTarget, and the caller must pass one.
            if (bgtMsg != null && type != 2 && deviceBase.getDeviceType() != 45) {
                extras.putString("bgtmessage", bgtMsg);
                final String finalBwtTxt = bgtMsg;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        relayTrackingMessage((BaseTarget) deviceBase, finalBwtTxt);
                    }
                }, 1000 * 10);
            }
            extras.putString("phonenumber", deviceBase.getPhoneNumber());
            extras.putString("displayname", deviceBase.getDisplayName());
            extras.putInt("trackingduration", duration);
            extras.putInt("trackinginterval", interval);
            extras.putInt("deviceType", deviceBase.getDeviceType());
            final LiveService liveService = TRSWApplication.getLiveService();
            if (liveService != null && liveService.getConnectionState() != 1) {
                // Live is offline: alert 14 offers to send the command by SMS instead.
                targetService.startActivity(new AlertIntent(targetService, 14, extras));
            } else {
                // The request also goes out as StartTrackingIntent when no live service exists,
                // because only a present, unconnected service leads to the alert.
                final StartTrackingIntent sti = new StartTrackingIntent(targetService, extras);
                targetService.startService(sti);
            }
            logMsg = targetService.getString(R.string.note_request_tracking_gprs, targetService.getString(R.string.general_live_service_name));
            final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                    msg, System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(R.string.general_start_live_tracking), deviceBase.getDisplayName());
            targetService.startService(som);
        }
        else
        {
            // Integer division: a duration of 600 s with interval 30 gives "?PSD_1_10_30_LOC". A
            // duration of 90 gives 1 minute, and anything under 60 gives 0.
            int minutes = duration / 60;
            StringBuffer buf = new StringBuffer();
            buf.setLength(0);
            final String msg =buf.append("?PSD_").append("1").append("_").append(minutes).append("_").append(interval).append("_LOC").toString();

            final Bundle extras = new Bundle();
            ld = deviceBaseLiveData;
            extras.putInt("deviceid", ld.getDeviceId());
            extras.putString("ownpasswd", ld.getPassword());
            extras.putString("trackingmessage", msg);
            extras.putString("phonenumber", deviceBase.getPhoneNumber());
            extras.putString("displayname", deviceBase.getDisplayName());
            extras.putInt("trackingduration", duration);
            extras.putInt("trackinginterval", interval);
            extras.putInt("deviceType", deviceBase.getDeviceType());
            final SendSMStoLiveDeviceIntent sti = new SendSMStoLiveDeviceIntent(targetService, extras);
            targetService.startService(sti);
            logMsg = targetService.getString(R.string.note_request_tracking_gprs, targetService.getString(R.string.general_live_service_name));
            final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                    msg, System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(R.string.general_start_live_tracking), deviceBase.getDisplayName());
            targetService.startService(som);

        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }


    /**
     * Follows the same split as startTracking. Positive-scale profiles send the TTP stop with
     * argument 4 through StopTrackingIntent, and the others send "?PSD_0". Both carry trackingtype
     * "0", save the outgoing message and show a toast, whatever the connection state.
     */
    public final void stopTracking(TrackerBase deviceBase) {
        if (targetService == null) {
            return;
        }

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());
        LiveData ld;

        final LiveData deviceBaseLiveData = deviceBase.getLiveData();

        String logMsg = null;

        if (prof.getScale() > 0) {
            final String msg = TtpMessageEncoder.encodeStopTracking(4);
            final Bundle extras = new Bundle();
            ld = deviceBaseLiveData;
            extras.putInt("deviceid", ld.getDeviceId());
            extras.putString("ownpasswd", ld.getPassword());
            extras.putString("trackingmessage", msg);
            extras.putString("displayname", deviceBase.getDisplayName());
            extras.putString("phonenumber", deviceBase.getPhoneNumber());
            extras.putInt("deviceType", deviceBase.getDeviceType());
            extras.putString("trackingtype", "0");
            final StopTrackingIntent sti = new StopTrackingIntent(targetService, extras);
            targetService.startService(sti);
            logMsg = targetService.getString(R.string.note_request_stop_tracking_gprs, targetService.getString(R.string.general_live_service_name));

            final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                    msg, System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(R.string.general_stop_live_tracking), deviceBase.getDisplayName());
            targetService.startService(som);
        } else {
            final Bundle extras = new Bundle();
            ld = deviceBaseLiveData;
            extras.putInt("deviceid", ld.getDeviceId());
            extras.putString("ownpasswd", ld.getPassword());
            extras.putString("trackingmessage", "?PSD_" + "0");
            extras.putString("displayname", deviceBase.getDisplayName());
            extras.putString("phonenumber", deviceBase.getPhoneNumber());
            extras.putInt("deviceType", deviceBase.getDeviceType());
            extras.putString("trackingtype", "0");
            final SendSMStoLiveDeviceIntent sti = new SendSMStoLiveDeviceIntent(targetService, extras);
            targetService.startService(sti);
            logMsg = targetService.getString(R.string.note_request_stop_tracking_gprs, targetService.getString(R.string.general_live_service_name));
            final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                    "?PSD_" + "0", System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(R.string.general_stop_live_tracking), deviceBase.getDisplayName());
            targetService.startService(som);

        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }

    /**
     * Runs only for live-enabled targets; otherwise nothing is sent and no toast appears.
     * Positive-scale profiles relay a TTP location request, and the others send "?LOC" through
     * SendSMStoLiveDeviceIntent. Both use message type 3 whatever the connection state.
     */
    public final void requestLocation(TrackerBase deviceBase) {
        if (targetService == null) {
            return;
        }
        String msg = null;
        String logMsg = null;

        final TargetProfile prof = TRSWApplication.getTargetService().getTargetProfile(deviceBase.getDeviceType());
        LiveData ld;
        final LiveData deviceBaseLiveData = deviceBase.getLiveData();

        if (deviceBaseLiveData.isLiveEnabled()) {
            if (prof.getScale()>0.0f) {
                  msg = TtpMessageEncoder.encodeLocationRequest(prof, true, deviceBaseLiveData.getSoftwareVersion());
            }
            else
            {
                msg="?LOC";
            }
            final Bundle extras = new Bundle();
            ld = deviceBaseLiveData;
            extras.putInt("deviceid", ld.getDeviceId());
            extras.putString("ownpasswd", ld.getPassword());
            extras.putString("trackingmessage", msg);
            extras.putInt("sendto", 2);
            extras.putString("displayname", deviceBase.getDisplayName());
            extras.putString("phonenumber", deviceBase.getPhoneNumber());
            extras.putBoolean("sendSms", true);
            extras.putInt("messageType", 3);
            extras.putInt("deviceType", deviceBase.getDeviceType());
            final Intent rmi = prof.getScale()>0.0f ?
                      new RelayMessageIntent(targetService, extras) : new SendSMStoLiveDeviceIntent(targetService, extras);
            targetService.startService(rmi);
            logMsg = targetService.getString(R.string.note_request_location_gprs, targetService.getString(R.string.general_live_service_name));
            final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                    msg, System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(R.string.general_locate), deviceBase.getDisplayName());

            targetService.startService(som);
        }

        if (logMsg != null && targetService != null)
            targetService.showToast(logMsg);
    }

    /**
     * Shares one own position with a target. It needs a positive target id, a point and a service,
     * and is skipped entirely while location sharing is paused.
     */
    public final void sendMyLocation(final int targetId, TrackPoint trackPoint) {
        if (targetId > 0 && trackPoint != null && targetService != null) {
            if (!targetService.isLocationSharingPaused()) {
                final SendMyLocationIntent sendMyLocIntent = new SendMyLocationIntent(targetService, targetId, trackPoint);
                if (targetService != null)
                    targetService.startService(sendMyLocIntent);
            }
        }
    }

    /**
     * Relays the caller's raw text as message type 21 without encoding, for live-enabled targets
     * only, and saves it as an outgoing message. There is no SMS fallback.
     */
    public final void sendBeeperRequest(TrackerBase deviceBase, String requestMsg) {
        if (targetService == null) {
            return;
        }
        String logMsg = null;

        final LiveData ld = deviceBase.getLiveData();
        if (ld.isLiveEnabled()) {
            final Bundle extras = new Bundle();
            extras.putInt("deviceid", ld.getDeviceId());
            extras.putString("ownpasswd", ld.getPassword());
            extras.putString("trackingmessage", requestMsg);
            extras.putInt("sendto", 2);
            extras.putString("displayname", deviceBase.getDisplayName());
            extras.putString("phonenumber", deviceBase.getPhoneNumber());
            extras.putBoolean("sendSms", true);
            extras.putInt("messageType", 21);
            extras.putInt("deviceType", deviceBase.getDeviceType());
            final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
            targetService.startService(rmi);
            logMsg = targetService.getString(R.string.note_request_beeber_gprs, targetService.getString(R.string.general_live_service_name));
            final SaveOutgoingMessage som = new SaveOutgoingMessage(targetService.getApplicationContext(),
                    requestMsg, System.currentTimeMillis(), deviceBase.getPhoneNumber(), targetService.getString(R.string.general_dog_beeber), deviceBase.getDisplayName());

            targetService.startService(som);
        }

        if (logMsg != null && targetService != null)
            targetService.showToast(logMsg);
    }

    /**
     * Relays an encoded alarm command as message type 1, but only while the live connection is in
     * state 1. In any other state, or without a live service, the command is dropped with no toast
     * or alert.
     */
    public final void relayAlarmCommand(int type, BaseTarget deviceBase) {
        if (targetService == null) {
            return;
        }
        final LiveService liveService = TRSWApplication.getLiveService();
        if (liveService != null) {
            if (liveService.getConnectionState() == 1) {
                final String msg = TtpMessageEncoder.encodeAlarmCommand(type);
                final Bundle extras = new Bundle();
                LiveData ld;
                ld = deviceBase.getLiveData();
                extras.putInt("deviceid", ld.getDeviceId());
                extras.putString("ownpasswd", ld.getPassword());
                extras.putString("trackingmessage", msg);
                extras.putInt("sendto", 2);
                extras.putString("displayname", deviceBase.getDisplayName());
                extras.putString("phonenumber", deviceBase.getPhoneNumber());
                extras.putBoolean("sendSms", true);
                extras.putInt("deviceType", deviceBase.getDeviceType());
                extras.putInt("messageType", 1);

                final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                targetService.startService(rmi);
            }
        }
    }

    /**
     * The same connected-only relay as relayAlarmCommand, using the tracking-command encoding.
     */
    public final void relayTrackingCommand(int type, BaseTarget deviceBase) {
        if (targetService == null) {
            return;
        }
        final LiveService liveService = TRSWApplication.getLiveService();
        if (liveService != null) {
            if (liveService.getConnectionState() == 1) {
                final String msg = TtpMessageEncoder.encodeTrackingCommand(type);
                final Bundle extras = new Bundle();
                LiveData ld;
                ld = deviceBase.getLiveData();
                extras.putInt("deviceid", ld.getDeviceId());
                extras.putString("ownpasswd", ld.getPassword());
                extras.putString("trackingmessage", msg);
                extras.putInt("sendto", 2);
                extras.putString("displayname", deviceBase.getDisplayName());
                extras.putString("phonenumber", deviceBase.getPhoneNumber());
                extras.putBoolean("sendSms", true);
                extras.putInt("deviceType", deviceBase.getDeviceType());
                extras.putInt("messageType", 1);

                final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                targetService.startService(rmi);
            }
        }
    }

    /**
     * Relays an already encoded message unchanged. startTracking uses it for the delayed
     * background message, which is dropped if the connection is not in state 1 when the delay
     * ends.
     */
    public final void relayTrackingMessage(BaseTarget deviceBase, String msg) {
        if (targetService == null) {
            return;
        }
        final LiveService liveService = TRSWApplication.getLiveService();
        if (liveService != null) {
            if (liveService.getConnectionState() == 1) {
                final Bundle extras = new Bundle();
                LiveData ld;
                ld = deviceBase.getLiveData();
                extras.putInt("deviceid", ld.getDeviceId());
                extras.putString("ownpasswd", ld.getPassword());
                extras.putString("trackingmessage", msg);
                extras.putInt("sendto", 2);
                extras.putString("displayname", deviceBase.getDisplayName());
                extras.putString("phonenumber", deviceBase.getPhoneNumber());
                extras.putBoolean("sendSms", true);
                extras.putInt("deviceType", deviceBase.getDeviceType());
                extras.putInt("messageType", 1);

                final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                targetService.startService(rmi);
            }
        }
    }

    /**
     * The same connected-only relay, using the geofence-command encoding.
     */
    public final void relayGeofenceCommand(int type, BaseTarget deviceBase) {
        if (targetService == null) {
            return;
        }
        final LiveService liveService = TRSWApplication.getLiveService();
        if (liveService != null) {
            if (liveService.getConnectionState() == 1) {
                final String msg = TtpMessageEncoder.encodeGeofenceCommand(type);
                final Bundle extras = new Bundle();
                LiveData ld;
                ld = deviceBase.getLiveData();
                extras.putInt("deviceid", ld.getDeviceId());
                extras.putString("ownpasswd", ld.getPassword());
                extras.putString("trackingmessage", msg);
                extras.putInt("sendto", 2);
                extras.putString("displayname", deviceBase.getDisplayName());
                extras.putString("phonenumber", deviceBase.getPhoneNumber());
                extras.putBoolean("sendSms", true);
                extras.putInt("deviceType", deviceBase.getDeviceType());
                extras.putInt("messageType", 1);

                final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                targetService.startService(rmi);
            }
        }
    }

    /**
     * The same connected-only relay, using the movement-command encoding.
     */
    public final void relayMovementCommand(int type, BaseTarget deviceBase) {
        if (targetService == null) {
            return;
        }
        final LiveService liveService = TRSWApplication.getLiveService();
        if (liveService != null) {
            if (liveService.getConnectionState() == 1) {
                final String msg = TtpMessageEncoder.encodeMovementCommand(type);
                final Bundle extras = new Bundle();
                LiveData ld;
                ld = deviceBase.getLiveData();
                extras.putInt("deviceid", ld.getDeviceId());
                extras.putString("ownpasswd", ld.getPassword());
                extras.putString("trackingmessage", msg);
                extras.putInt("sendto", 2);
                extras.putString("displayname", deviceBase.getDisplayName());
                extras.putString("phonenumber", deviceBase.getPhoneNumber());
                extras.putBoolean("sendSms", true);
                extras.putInt("deviceType", deviceBase.getDeviceType());
                extras.putInt("messageType", 1);

                final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                targetService.startService(rmi);
            }
        }
    }

    /**
     * The same connected-only relay, using the status-command encoding.
     */
    public final void relayStatusCommand(int type, BaseTarget deviceBase) {
        if (targetService == null) {
            return;
        }
        final LiveService liveService = TRSWApplication.getLiveService();
        if (liveService != null) {
            if (liveService.getConnectionState() == 1) {
                final String msg = TtpMessageEncoder.encodeStatusCommand(type);
                final Bundle extras = new Bundle();
                LiveData ld;
                ld = deviceBase.getLiveData();
                extras.putInt("deviceid", ld.getDeviceId());
                extras.putString("ownpasswd", ld.getPassword());
                extras.putString("trackingmessage", msg);
                extras.putInt("sendto", 2);
                extras.putString("displayname", deviceBase.getDisplayName());
                extras.putString("phonenumber", deviceBase.getPhoneNumber());
                extras.putBoolean("sendSms", true);
                extras.putInt("deviceType", deviceBase.getDeviceType());
                extras.putInt("messageType", 1);

                final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                targetService.startService(rmi);
            }
        }
    }


    /**
     * When connected, the request is relayed with the encoder's third argument true, and a toast
     * is shown. Otherwise an SMS of type 1 carries the request encoded with false. Without a live
     * service nothing is sent.
     */
    public final void requestAgpsLocation(int timeout, int type, BaseTarget deviceBase) {
        if (targetService == null) {
            return;
        }
        String logMsg = null;

        final LiveService liveService = TRSWApplication.getLiveService();
        if (liveService != null) {
            if (liveService.getConnectionState() == 1) {
                final Bundle extras = new Bundle();
                LiveData ld;
                ld = deviceBase.getLiveData();
                extras.putInt("deviceid", ld.getDeviceId());
                extras.putString("ownpasswd", ld.getPassword());
                extras.putString("trackingmessage", TtpMessageEncoder.encodeAgpsRequest(timeout, type, true));
                extras.putInt("sendto", 2);
                extras.putString("displayname", deviceBase.getDisplayName());
                extras.putString("phonenumber", deviceBase.getPhoneNumber());
                extras.putBoolean("sendSms", true);
                extras.putInt("deviceType", deviceBase.getDeviceType());
                extras.putInt("messageType", 1);

                final RelayMessageIntent rmi = new RelayMessageIntent(targetService, extras);
                targetService.startService(rmi);
                logMsg = targetService.getString(R.string.note_request_agps_gprs, targetService.getString(R.string.general_live_service_name));
            } else {
                final String phoneNumber = deviceBase.getPhoneNumber();
                final int deviceType = deviceBase.getDeviceType();
                final String password = deviceBase.getPassword();
                final SendSMSIntent intent = new SendSMSIntent(targetService, phoneNumber, TtpMessageEncoder.encodeAgpsRequest(timeout, type, false), deviceType, password, 1);
                targetService.startService(intent);
            }
        }

        if (logMsg != null && targetService != null) {
            targetService.showToast(logMsg);
        }
    }

    // The commands below are called under these names by the screens.

    public final void setPointingAlarm(Bundle data, TrackerBase deviceBase) {
        // Passes data unchanged, so it must hold movementlevel and pointduration.
        requestPointAlarm(data, deviceBase);
    }

    public final void setBarkAlarm(Bundle data, TrackerBase deviceBase) {
        // data must hold barkduration and barkfrequency.
        requestBarkAlarm(data, deviceBase);
    }

    public final void setGeofenceAlarm(Bundle data, TrackerBase deviceBase) {
        // data must hold geofenceradius, geofenceinterval and geofencecenter as a GeoPoint.
        requestGeofenceAlarm(data, deviceBase);
    }

    /**
     * The bark alarm is cancelled by its own command, SMS type 15 while offline.
     */
    public final void cancelBarkAlarm(TrackerBase deviceBase) {
        // The toast reuses the bark-alarm request note, and the saved message is titled with the
        // stop-bark-alarm string.
        cancelAlarm(deviceBase, TtpMessageEncoder.encodeCancelBarkAlarm(), 15, R.string.general_stop_bark_alarm,
                R.string.note_request_barkalarm_gprs);
    }

    public final void requestLiveUpdate(TrackerBase deviceBase) {
        // Identical to requestLocation, so nothing is sent for targets that do not have live
        // enabled.
        requestLocation(deviceBase);
    }

    public final void locate(TrackerBase deviceBase) {
        // Same result as requestLiveUpdate.
        requestLocation(deviceBase);
    }

    public final void requestPosition(TrackerBase deviceBase) {
        // Same result as requestLiveUpdate.
        requestLocation(deviceBase);
    }

    /**
     * The status and report requests are the commands of SMS types 9 and 15 (the silent alarm and
     * the bark alarm off), which the device answers with its status or report.
     */
    public final void requestStatus(TrackerBase deviceBase) {
        // Profiles without command-6 support get SMS type 9 whether connected or not.
        requestSilentAlarm(deviceBase);
    }

    public final void requestReport(TrackerBase deviceBase) {
        // Runs the full cancelBarkAlarm path: relayed as type 15 when connected, alert 24
        // otherwise.
        cancelBarkAlarm(deviceBase);
    }

    public final void sendSampleBatch(TrackerBase deviceBase, String batch) {
        // The batch text is relayed as is, as message type 21, and only for live-enabled targets.
        sendBeeperRequest(deviceBase, batch);
    }

    public final void sendTargetMessage(int type, TrackerBase deviceBase, int interval, int duration) {
        // Goes through startTracking, so the request is also recorded with the target manager
        // before it is sent.
        startTracking(type, deviceBase, interval, duration);
    }

    /**
     * The A-GPS mode settings (timeout/type and mode) of the configuration screens.
     */
    public final void sendCommandMessage(int timeout, int type, BaseTarget deviceBase) {
        // The same A-GPS request as applySetting and setAgpsMode.
        requestAgpsLocation(timeout, type, deviceBase);
    }

    public final void applySetting(int timeout, int type, BaseTarget deviceBase) {
        // Same result as sendCommandMessage.
        requestAgpsLocation(timeout, type, deviceBase);
    }

    public final void setAgpsMode(int timeout, int type, BaseTarget deviceBase) {
        // Same result as sendCommandMessage.
        requestAgpsLocation(timeout, type, deviceBase);
    }
}
