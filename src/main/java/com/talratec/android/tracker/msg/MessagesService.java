package com.talratec.android.tracker.msg;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.talratec.android.tracker.BaseService;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.activities.ChatActivity;
import com.talratec.android.tracker.activities.IncomingDeviceInfoActivity;
import com.talratec.android.tracker.activities.IncomingGroupInvitationActivity;
import com.talratec.android.tracker.activities.IncomingMessagesActivity;
import com.talratec.android.tracker.live.AudioDownloadTask;
import com.talratec.android.tracker.live.LiveService;
import com.talratec.android.tracker.live.intents.PlayMediaFileIntent;
import com.talratec.android.tracker.live.intents.RelayMessageIntent;
import com.talratec.android.tracker.live.intents.SendInstantMessageIntent;
import com.talratec.android.tracker.live.intents.SendSMStoLiveDeviceIntent;
import com.talratec.android.tracker.live.intents.UpdateTargetConfDataIntent;
import com.talratec.android.tracker.msg.a.ChatMessage;
import com.talratec.android.tracker.msg.a.FlaggedMessageRecord;
import com.talratec.android.tracker.msg.a.LocationMessageHandler;
import com.talratec.android.tracker.msg.a.Message2;
import com.talratec.android.tracker.msg.a.MessageRecord;
import com.talratec.android.tracker.msg.a.OutgoingMessage;
import com.talratec.android.tracker.msg.a.PhoneMessage;
import com.talratec.android.tracker.msg.a.PositionMessageHandler;
import com.talratec.android.tracker.msg.a.SmsMessage2;
import com.talratec.android.tracker.protocols.IncomingMessage;
import com.talratec.android.tracker.protocols.MPTP.MptpCommandBuilder;
import com.talratec.android.tracker.protocols.TTP.TtpMessageEncoder;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.HandleLiveLocationUpdateIntent;
import com.talratec.android.tracker.target.intents.ShowOnMapIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.NotificationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends SMS commands to tracking devices and receives their SMS, keeps every message in
 * MessageDatabaseHelper, and handles the chat messages and device messages the live service hands
 * over. Started by the msg intents and bound by TRSWApplication.
 */
public class MessagesService extends BaseService {

  private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("MessagesService") : null;

  private static final int NOTIFICATION_DEVICE_MESSAGE = 40;
  private static final int NOTIFICATION_CHAT = 50;
  private static final int NOTIFICATION_MEDIA = 51;

  private final IBinder binder = new LocalBinder();

  /** Chat messages that arrived while no activity received the NEW_MESSAGE broadcast. */
  private final ArrayList<ChatMessage> pendingChatMessages = new ArrayList<ChatMessage>();

  private MessageDatabaseHelper db;
  private NotificationHelper notificationHelper;
  private Handler mainHandler;
  private SmsReceiver smsReceiver;

  /** Each PendingIntent gets its own request code so that its extras are not replaced. */
  private int requestCode = 0;

  /** The phone number a verification code was asked for (LiveService's 288 reply), until its SMS arrives. */
  private String verificationPhone;

  public MessagesService() {
    super("MessagesService");
  }

  public class LocalBinder extends Binder {
    public MessagesService getService() {
      return MessagesService.this;
    }
  }

  /** Result of an AudioDownloadTask: the local file path, or "ERROR:" and the reason. */
  public interface ResultCallback {
    void onResult(String result);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    db = new MessageDatabaseHelper(this, "messagesDataBase");
    db.open();
    notificationHelper = new NotificationHelper(this);
    mainHandler = new Handler(Looper.getMainLooper());

    // No manifest receiver exists for the system SMS broadcasts, so they are received here while
    // the service runs. SMS_SENT and SMS_DELIVERED are the actions of the PendingIntents given to
    // SmsManager; they come from this app only. A data SMS carries an "sms:" URI, so its filter
    // needs that scheme.
    smsReceiver = new SmsReceiver();
    registerSmsReceiver(new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), true);
    IntentFilter dataFilter = new IntentFilter("android.intent.action.DATA_SMS_RECEIVED");
    dataFilter.addDataScheme("sms");
    registerSmsReceiver(dataFilter, true);
    IntentFilter resultFilter = new IntentFilter("SMS_SENT");
    resultFilter.addAction("SMS_DELIVERED");
    registerSmsReceiver(resultFilter, false);
    // LiveService's reply to a verification code asked for: its SMS is awaited
    localBroadcastManager.registerReceiver(smsReceiver, new IntentFilter("com.talratec.android.live.ACTION_LIVE_ASK_VERIFICATION_CODE"));
    // and its reply to a device SMS passed on: the SMS is relayed once the server took it
    localBroadcastManager.registerReceiver(smsReceiver, new IntentFilter("com.talratec.android.live.RELAY_MESSAGE"));
  }

  @Override
  public void onDestroy() {
    if (smsReceiver != null) {
      unregisterReceiver(smsReceiver);
      localBroadcastManager.unregisterReceiver(smsReceiver);
      smsReceiver = null;
    }
    super.onDestroy();
    if (db != null) {
      db.close();
    }
  }

  /**
   * Returns and clears the chat messages that no activity has shown yet; null when there are none.
   * Filled on the service thread, read on the main thread.
   */
  public ArrayList<ChatMessage> takePendingChatMessages() {
    synchronized (pendingChatMessages) {
      if (pendingChatMessages.isEmpty()) {
        return null;
      }
      ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>(pendingChatMessages);
      pendingChatMessages.clear();
      return messages;
    }
  }

  @Override
  protected void processMessage(Message msg) {
    Intent intent = (Intent) msg.obj;
    Bundle extras = msg.getData();

    if (logger != null) {
      logger.debug("processMessage() " + msg.arg2 + " " + intent.getAction());
    }

    switch (msg.arg2) {

      // system SMS, handed over by SmsReceiver
      case 400:
        receiveSms(extras, false);
        break;

      case 415:
        receiveSms(extras, true);
        break;

      case 402:
        receiveDeviceSms(extras.getString("phonenumber"), extras.getString("message"),
            extras.getLong("timestamp", System.currentTimeMillis()));
        break;

      case 401:
        sendSms(extras);
        break;

      case 403: {
        // A missing result counts as sent; SmsReceiver always adds it.
        boolean success = extras.getInt("resultCode", Activity.RESULT_OK) == Activity.RESULT_OK;
        Intent result = new Intent("SMS_SENT");
        result.putExtra("success", success);
        result.putExtra("phonenumber", extras.getString("phonenumber"));
        localBroadcastManager.sendBroadcast(result);
        if (!success) {
          showToast(getString(R.string.note_instant_message_sent_failed));
        }
        break;
      }

      case 288:
        if (extras.getBoolean("success", true)) {
          verificationPhone = extras.getString("phonenumber");
        }
        break;

      case 404:
        if (logger != null) {
          logger.debug("SMS delivered to " + extras.getString("phonenumber") + " result " + extras.getInt("resultCode"));
        }
        break;

      // after a login: the device SMS that arrived while the live server was out of reach
      case 405:
        for (SmsMessage2 sms : db.getUnrelayedMessages()) {
          relay(findTarget(-1, sms.getPhoneNumber()), sms.getPhoneNumber(), sms.getText(), 1, -1);
        }
        break;

      // the live server's reply to a device SMS passed on (sendto 1): accepted, it is relayed
      case 220: {
        Bundle relayed = extras.getBundle("trackingData");
        for (SmsMessage2 sms : db.getUnrelayedMessages()) {
          if (extras.getBoolean("success", false) && relayed != null && relayed.getInt("sendto") == 1
              && sms.getPhoneNumber().equals(relayed.getString("phonenumber")) && sms.getText().equals(relayed.getString("trackingmessage"))) {
            db.setRelayed(sms.getStatus(), true);
          }
        }
        break;
      }

      case 406:
        receiveChat(extras.getString("message"));
        break;

      case 407: {
        int type = extras.getInt("msgtype", -1);
        Collection<Message2> messages = db.getMessagesByType(type);
        Intent result = new Intent("com.talratec.android.msg.LOAD_INCOMING_MESSAGES");
        result.putExtra("messages", messages != null ? new ArrayList<Message2>(messages) : new ArrayList<Message2>());
        result.putExtra("msgtype", type);
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      case 408: {
        Message2 message = (Message2) intent.getSerializableExtra("message");
        boolean success = message != null && db.deleteMessage(message);
        Intent result = new Intent("com.talratec.android.msg.REMOVE_MESSAGE");
        result.putExtra("success", success);
        result.putExtra("msgtype", message != null ? message.getType() : -1);
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      // IncomingDeviceUpdateIntent: a settings reply from a device over live
      case 409: {
        BaseTarget target = findTarget(extras.getInt("sequence", -1), null);
        SmsMessage2 message = storeDeviceMessage(5, extras.getInt("type", -1), extras.getString("content"),
            extras.getString("localizedText"), target, null, extras.getLong("timestamp", System.currentTimeMillis()));
        if (message != null) {
          announce(message, activityIntent(new Intent(this, IncomingMessagesActivity.class)), false);
        }
        break;
      }

      case 410: {
        SmsMessage2 sms = (SmsMessage2) intent.getSerializableExtra("message");
        Intent result = new Intent("com.trackesw.android.msg.PARSE_SMS");
        // The activity waits for this broadcast even when the text cannot be parsed.
        IncomingMessage im = sms != null ? parse(sms.getText(), sms.getPhoneNumber(), sms.getTimestamp()) : null;
        if (im != null) {
          result.putExtra("message", (Parcelable) im);
        }
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      case 411: {
        ArrayList<Message2> messages = new ArrayList<Message2>();
        Collection<Message2> sms = db.getRelayedMessages();
        if (sms != null) {
          messages.addAll(sms);
        }
        Collection<ChatMessage> chats = db.getLatestMessagePerSender();
        if (chats != null) {
          messages.addAll(chats);
        }
        Collections.sort(messages, new MessageTimeComparator(true));
        Intent result = new Intent("com.talratec.android.msg.LOAD_OUTGOING_MESSAGES");
        result.putExtra("messages", messages);
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      // broadcast-only actions: announce them as they came
      case 412:
      case 423:
      case 427: {
        Intent result = new Intent(intent.getAction());
        result.putExtras(extras);
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      case 413:
        receiveDeviceInfo(extras.getString("message"));
        break;

      case 414: {
        Bundle invitation = extras.getBundle("bundle");
        if (invitation != null) {
          Intent activity = new Intent(this, IncomingGroupInvitationActivity.class);
          activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.putExtra("bundle", invitation);
          startActivity(activity);
        }
        break;
      }

      case 416: {
        int type = extras.getInt("msgtype", -1);
        db.deleteMessagesByType(type);
        Intent result = new Intent("com.talratec.android.msg.REMOVE_ALL_MESSAGES");
        result.putExtra("msgtype", type);
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      case 417: {
        Intent result = new Intent("com.talratec.android.msg.ACTION_MSG_LOAD_CHAT_MESSAGES");
        result.putExtra("messages", chatRecords(extras.getString("publishname"), extras.getString("groupNames")));
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      case 418: {
        Collection<ChatMessage> messages = db.getLatestMessagePerUser();
        Intent result = new Intent("com.talratec.android.msg.ACTION_MSG_LOAD_LATEST_CHAT_MESSAGES");
        result.putExtra("messages", messages != null ? new ArrayList<ChatMessage>(messages) : new ArrayList<ChatMessage>());
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      // alarms and replies (420), AGPS state (419) and voice recording state (425) over live
      case 419:
      case 420:
      case 425: {
        IncomingMessage im = intent.getParcelableExtra("message");
        if (im != null) {
          receiveDeviceMessage(im, findTarget(im.getSequence(), im.getSender()), null, im.getContent());
        }
        break;
      }

      case 421: {
        ArrayList<ChatMessage> messages = conversation(extras.getString("publishname"), extras.getString("groupNames"));
        for (ChatMessage message : messages) {
          db.deleteMessage(message);
        }
        localBroadcastManager.sendBroadcast(new Intent("com.talratec.android.msg.REMOVE_MESSAGES"));
        break;
      }

      case 422:
        db.updateDeliveryStatus(extras.getInt("msgId", -1), extras.getInt("deliveryStatus", -1));
        break;

      case 424:
        db.saveMessage(new OutgoingMessage(extras.getLong("timestamp", System.currentTimeMillis()), extras.getString("phonenumber"),
            extras.getString("trackingmessage"), extras.getString("title"), extras.getString("displayname")));
        break;

      case 426: {
        IncomingMessage im = intent.getParcelableExtra("message");
        if (im != null && im.getSequence() != -1) {
          BaseTarget target = findTarget(im.getSequence(), im.getSender());
          String deviceId = String.valueOf(im.getSequence());
          String sender = target != null ? target.getDisplayLabel() : im.getSender();
          // AudioDownloadTask reads the recording time from the part between '_' and '.'.
          String fileName = deviceId + "_" + (im.getTimestamp() / 1000) + ".ogg";
          new AudioDownloadTask(new MediaCallback(getString(R.string.msgtype_voice_record_reply), sender, deviceId))
              .execute(this, fileName, deviceId);
        }
        break;
      }

      case 239:
        sendInstantMessage(extras);
        break;

      // PlayMediaFileIntent from the media notification
      case 301: {
        notificationHelper.getNotificationManager().cancel(extras.getInt("notifId"));
        Intent result = new Intent("com.talratec.android.ACTION_MSG_SHOW_AUDIO_DIALOG");
        result.putExtra("title", extras.getString("title"));
        result.putExtra("message", extras.getString("msg"));
        result.putExtra("filepath", extras.getString("filepath"));
        localBroadcastManager.sendBroadcast(result);
        break;
      }

      default:
        break;
    }
  }

  // --------------------------------------------------------------------------
  //  Sending SMS
  // --------------------------------------------------------------------------

  private void sendSms(Bundle extras) {
    String phoneNumber = extras.getString("phonenumber");
    String text = extras.getString("trackingmessage");
    String displayName = extras.getString("displayname");
    int messageType = extras.getInt("messageType", -1);
    int deviceType = extras.getInt("deviceType", -1);

    TargetService targetService = TRSWApplication.getTargetService();
    if (text == null) {
      TargetProfile profile = targetService != null && deviceType != -1 ? targetService.getTargetProfile(deviceType) : null;
      text = buildCommand(messageType, extras, profile);
    }
    if (phoneNumber == null || text == null || text.length() == 0) {
      if (logger != null) {
        logger.warn("sendSms() no command for type " + messageType + " to " + phoneNumber);
      }
      showToast(getString(R.string.note_instant_message_sent_failed));
      return;
    }
    if (displayName == null && targetService != null) {
      BaseTarget target = targetService.getTargetManager().findTargetByPhone(phoneNumber);
      if (target != null) {
        displayName = target.getDisplayLabel();
      }
    }

    // a device on live gets the command through the live server
    if (relay(findTarget(-1, phoneNumber), phoneNumber, text, 2, messageType)) {
      db.saveMessage(new OutgoingMessage(System.currentTimeMillis(), phoneNumber, text, getString(commandTitle(messageType, text)), displayName));
      return;
    }

    Intent sent = new Intent("SMS_SENT");
    sent.setPackage(getPackageName());
    sent.putExtra("phonenumber", phoneNumber);
    sent.putExtra("messageType", messageType);
    Intent delivered = new Intent("SMS_DELIVERED");
    delivered.setPackage(getPackageName());
    delivered.putExtra("phonenumber", phoneNumber);
    delivered.putExtra("messageType", messageType);
    PendingIntent sentIntent = PendingIntent.getBroadcast(this, ++requestCode, sent, pendingIntentFlags());
    PendingIntent deliveredIntent = PendingIntent.getBroadcast(this, ++requestCode, delivered, pendingIntentFlags());

    try {
      SmsManager smsManager = SmsManager.getDefault();
      // Commands can be longer than one SMS; up to 70 characters always fit in one, whatever the
      // alphabet.
      ArrayList<String> parts = text.length() <= 70 ? null : smsManager.divideMessage(text);
      if (parts == null || parts.size() <= 1) {
        smsManager.sendTextMessage(phoneNumber, null, text, sentIntent, deliveredIntent);
      } else {
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
        for (int i = 0; i < parts.size(); i++) {
          sentIntents.add(sentIntent);
          deliveredIntents.add(deliveredIntent);
        }
        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveredIntents);
      }
    } catch (RuntimeException e) {
      // SecurityException without the SMS permission, IllegalArgumentException for a bad number
      if (logger != null) {
        logger.error("sendSms() " + phoneNumber, e);
      }
      showToast(getString(R.string.note_instant_message_sent_failed));
      return;
    }

    db.saveMessage(new OutgoingMessage(System.currentTimeMillis(), phoneNumber, text, getString(commandTitle(messageType, text)), displayName));
  }

  /**
   * Hands a text for a device on live to LiveService while it is logged in; false when it cannot go
   * that way. sendTo 2 is a command for the device: TTP frames are relayed to it (RELAY_MESSAGE),
   * other commands the server sends as SMS (SEND_SMS_TO_LIVE_DEVICE), as
   * TargetTrackingHandler.requestLocation does. sendTo 1 passes a device's SMS on to the server.
   */
  private boolean relay(BaseTarget target, String phoneNumber, String text, int sendTo, int messageType) {
    LiveService liveService = TRSWApplication.getLiveService();
    if (target == null || !target.isLiveEnabled() || liveService == null || !liveService.isLoggedIn()) {
      return false;
    }
    Bundle extras = new Bundle();
    extras.putInt("deviceid", target.getLiveData().getDeviceId());
    extras.putString("ownpasswd", target.getLiveData().getPassword());
    extras.putString("trackingmessage", text);
    extras.putInt("sendto", sendTo);
    extras.putString("displayname", target.getDisplayLabel());
    extras.putString("phonenumber", phoneNumber);
    extras.putBoolean("sendSms", sendTo == 2);
    extras.putInt("deviceType", target.getDeviceType());
    extras.putInt("messageType", messageType);
    startService(sendTo == 2 && text.charAt(0) != '$' ? new SendSMStoLiveDeviceIntent(this, extras) : new RelayMessageIntent(this, extras));
    return true;
  }

  /**
   * Builds the command text of an SMS message type from the caller's extras. TTP devices (profile
   * with a scale) get TTP frames, the others MPTP commands. Null when the type has no command of
   * its own; the callers of -1, 19 and 27 always give the text.
   */
  private static String buildCommand(int messageType, Bundle extras, TargetProfile profile) {
    boolean ttp = profile != null && profile.getScale() > 0;
    String swVersion = extras.getString("swVersion");

    switch (messageType) {
      // AGPS mode
      case 1:
        return TtpMessageEncoder.encodeAgpsRequest(0, extras.getInt("agpsmode"), false);

      // locate
      case 3:
        return ttp ? TtpMessageEncoder.encodeLocationRequest(profile, false, swVersion) : "?LOC";

      // SMS tracking: an SMS every "smsinterval" seconds, "smscount" times
      case 5: {
        int interval = extras.getInt("smsinterval");
        int count = extras.getInt("smscount");
        return ttp ? TtpMessageEncoder.encodeTracking(profile, 1, interval, interval * count, swVersion)
            : MptpCommandBuilder.buildTrcCommand(interval / 60, count);
      }

      // stop tracking: without a given text, the SMS tracking (type 1) of case 5
      case 7:
        return ttp ? TtpMessageEncoder.encodeStopTracking(1) : "?PSD_0";

      // geofence alarm
      case 8: {
        GeoPoint center = extras.getParcelable("geofencecenter");
        if (center == null) {
          return null;
        }
        int interval = extras.getInt("geofenceinterval");
        return ttp ? TtpMessageEncoder.encodeGeofence(extras.getInt("geofenceradius"), center, interval, swVersion, profile)
            : MptpCommandBuilder.buildTrgCommand(interval, center, 1);
      }

      // silent alarm; on MPTP devices the geofence is switched off
      case 9:
        return ttp ? TtpMessageEncoder.encodeSilentAlarm() : MptpCommandBuilder.buildTrgZeroCommand();

      // GPS/GSM power mode
      case 11:
        switch (extras.getInt("powermode", -1)) {
          case 0:
            return TtpMessageEncoder.getPowerOffMessage();
          case 1:
            return TtpMessageEncoder.getFullPowerMessage();
          case 3:
            return TtpMessageEncoder.getHalfPowerMessage();
          case 4:
            return TtpMessageEncoder.getGsmOffMessage();
          case 5:
            return TtpMessageEncoder.getAutoPowerMessage();
          default:
            return null;
        }

      // bark volume query, and the query that follows an AGPS mode change: the device answers
      // with its configuration
      case 12:
      case 18:
        return ttp ? TtpMessageEncoder.buildStatusQuery() : MptpCommandBuilder.buildConfigCommand();

      // bark volume
      case 13:
        return TtpMessageEncoder.encodeStatusCommand(extras.getInt("barkvolumemode"));

      case 14:
        return TtpMessageEncoder.encodeBarkAlarm(extras.getInt("barkduration"), extras.getInt("barkfrequency"), profile, swVersion);

      // bark alarm off, which also asks the device for its report
      case 15:
        return TtpMessageEncoder.encodeCancelBarkAlarm();

      case 17:
        return TtpMessageEncoder.getResetOdometerMessage();

      // beeper sound set ("beeberSounds"), played 10 s from now
      case 21:
        return TtpMessageEncoder.buildSampleBatch(TRSWApplication.getServerTime() + 10, extras.<Bundle>getParcelableArrayList("beeberSounds"));

      case 23:
        return TtpMessageEncoder.getTrackingMessage();

      case 30:
        return TtpMessageEncoder.encodePointerAlarm(extras.getInt("movementlevel"), extras.getInt("pointduration"));

      default:
        return null;
    }
  }

  /**
   * Title stored with an outgoing command. MessageInfoActivity decodes the fields of TTP texts
   * stored under the tracking, bark, geofence and pointer titles, so those titles are used for TTP
   * texts only.
   */
  private static int commandTitle(int messageType, String text) {
    boolean ttp = text.charAt(0) == '$';

    switch (messageType) {
      case -1:
        return R.string.general_restore_factory_settings;
      case 1:
      case 18:
        return R.string.general_set_agps_state;
      case 3:
        return R.string.general_locate_sms;
      case 5:
        return ttp ? R.string.msgtype_tracking_request : R.string.general_tracking_sms;
      case 7:
        return R.string.general_stop_sms_tracking;
      case 8:
        return ttp ? R.string.general_set_geofence_alarm : R.string.general_geofence_alarm;
      case 9:
        return R.string.general_stop_area_alarm;
      case 11:
        return R.string.general_set_gps_gsm_state;
      case 12:
        return R.string.general_bark_volume_query;
      case 13:
        return R.string.general_set_bark_volume;
      case 14:
        return ttp ? R.string.general_set_bark_alarm : R.string.general_bark_alarm;
      case 15:
        return R.string.general_stop_bark_alarm;
      case 17:
        return R.string.general_info_gps_odometer;
      case 19:
        return R.string.general_reset_collar;
      case 21:
        return R.string.general_dog_beeber;
      case 23:
        return R.string.general_device_sw_update;
      case 27:
        return R.string.general_phonenumber_verification;
      case 30:
        return ttp ? R.string.general_set_pointer_alarm : R.string.general_send;
      default:
        return R.string.general_send;
    }
  }

  // --------------------------------------------------------------------------
  //  Receiving SMS
  // --------------------------------------------------------------------------

  /** Decodes the PDUs of an SMS_RECEIVED or DATA_SMS_RECEIVED broadcast; parts are joined per sender. */
  private void receiveSms(Bundle extras, boolean data) {
    Object[] pdus = (Object[]) extras.get("pdus");
    if (pdus == null) {
      return;
    }
    String format = extras.getString("format");
    LinkedHashMap<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
    long timestamp = System.currentTimeMillis();

    for (Object pdu : pdus) {
      SmsMessage sms = Build.VERSION.SDK_INT >= 23 ? SmsMessage.createFromPdu((byte[]) pdu, format) : SmsMessage.createFromPdu((byte[]) pdu);
      if (sms == null || sms.getOriginatingAddress() == null) {
        continue;
      }
      StringBuilder text = texts.get(sms.getOriginatingAddress());
      if (text == null) {
        text = new StringBuilder();
        texts.put(sms.getOriginatingAddress(), text);
      }
      if (data) {
        byte[] userData = sms.getUserData();
        if (userData != null) {
          text.append(new String(userData));
        }
      } else if (sms.getMessageBody() != null) {
        text.append(sms.getMessageBody());
      }
      timestamp = sms.getTimestampMillis();
    }

    for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
      receiveDeviceSms(entry.getKey(), entry.getValue().toString(), timestamp);
    }
  }

  /**
   * One SMS. Only SMS from a stored target in a device protocol are kept: they are parsed, handed
   * to TargetService as the live messages are, stored and announced. A text the parser marks
   * inactive (a malformed message) is dropped as an unknown one is. While a verification code
   * is awaited, the first SMS from another number that holds a 5-digit code is its SMS: the code
   * goes to FirstLoginActivity (423).
   */
  private void receiveDeviceSms(String phoneNumber, String text, long timestamp) {
    if (phoneNumber == null || text == null) {
      return;
    }
    TargetService targetService = TRSWApplication.getTargetService();
    BaseTarget target = targetService != null ? targetService.getTargetManager().findTargetByPhone(phoneNumber) : null;
    Matcher code = Pattern.compile("(?<!\\d)\\d{5}(?!\\d)").matcher(text);
    if (target == null && verificationPhone != null && code.find()) {
      Intent result = new Intent("com.talratec.ACTION_MSG_VERIFICATION_CODE");
      result.putExtra("verificationcode", code.group());
      result.putExtra("phonenumber", verificationPhone);
      localBroadcastManager.sendBroadcast(result);
      verificationPhone = null;
      return;
    }
    IncomingMessage im = target != null ? parse(text, phoneNumber, timestamp) : null;
    if (im == null || im.getType() == -1 || !im.isActive()) {
      if (logger != null) {
        logger.debug("receiveDeviceSms() ignored SMS from " + phoneNumber);
      }
      return;
    }

    im.setTransport("SMS");
    if (im.getSender() == null) {
      im.setSender(phoneNumber);
    }
    // TargetService finds the device of a message by its live device id.
    if (im.getSequence() == -1 && target.getLiveData() != null) {
      im.setSequence(target.getLiveData().getDeviceId());
    }

    switch (im.getType()) {
      case 100:
      case 101:
      case 104:
      case 105:
      case 106:
      case 110:
      case 112:
      case 114:
      case 206:
        startService(new HandleLiveLocationUpdateIntent(this, im));
        break;

      case 109:
        if (im.getConfValue1() != -1 || im.getConfValue2() != -1 || im.getConfValue3() != -1 || im.getConfValue4() != -1
            || im.getConfValue5() != -1 || im.getConfValue6() != -1 || im.getConfValue7() != -1 || im.getConfValue8() != -1) {
          startService(new UpdateTargetConfDataIntent(this, im));
        }
        break;

      default:
        break;
    }

    SmsMessage2 message = receiveDeviceMessage(im, target, phoneNumber, text);
    // relayed to the live server now, or after the next login (405), until the server takes it (220)
    if (message != null) {
      db.setRelayed(message.getStatus(), false);
      relay(target, phoneNumber, text, 1, -1);
    }
  }

  /** Parses a device message; null when the text cannot be parsed. */
  private IncomingMessage parse(String text, String phoneNumber, long timestamp) {
    if (text == null || text.length() == 0) {
      return null;
    }
    IncomingMessage im = new IncomingMessage();
    try {
      im.decode(text, phoneNumber, timestamp, false);
    } catch (RuntimeException e) {
      if (logger != null) {
        logger.warn("parse() " + text, e);
      }
      return null;
    }
    return im;
  }

  /**
   * Stores a message a device sent, by SMS or over live, and announces it: alarms (type 2) with
   * an alarm notification that shows the target on the map, positions (4) and settings replies
   * (5) with a notification that opens the message lists. Null when it was not stored.
   */
  private SmsMessage2 receiveDeviceMessage(IncomingMessage im, BaseTarget target, String phoneNumber, String text) {
    int msgType;
    switch (im.getType()) {
      case 104:
      case 105:
      case 106:
      case 206:
        msgType = 2;
        break;
      case 100:
      case 101:
      case 110:
      case 112:
      case 114:
        msgType = 4;
        break;
      default:
        msgType = 5;
        break;
    }

    SmsMessage2 message = storeDeviceMessage(msgType, im.getType(), text, im.getDisplayLabel(this), target, phoneNumber, im.getTimestamp());
    if (message == null) {
      return null;
    }
    PendingIntent contentIntent = msgType == 2 && target != null
        ? activityIntent(new ShowOnMapIntent(this, target.getTargetId(), false))
        : activityIntent(new Intent(this, IncomingMessagesActivity.class));
    announce(message, contentIntent, msgType == 2);
    return message;
  }

  /** Null when the message was not stored (a repeated 111 or 114 reply). */
  private SmsMessage2 storeDeviceMessage(int msgType, int contentType, String text, String title, BaseTarget target,
                                         String phoneNumber, long timestamp) {
    String displayName = null;
    if (target != null) {
      displayName = target.getDisplayLabel();
      if (phoneNumber == null) {
        phoneNumber = target.getTitle();
      }
    }

    SmsMessage2 message;
    switch (msgType) {
      case 2:
        message = new PositionMessageHandler(timestamp, phoneNumber, text, title, displayName);
        break;
      case 4:
        message = new PhoneMessage(timestamp, phoneNumber, text, title, displayName);
        break;
      default:
        message = new LocationMessageHandler(timestamp, phoneNumber, text, title, displayName);
        break;
    }
    // the parsed type; MessageDatabaseHelper skips repeats of types 111 and 114
    message.setContentType(contentType);

    if (db.saveMessage(message) == -1) {
      return null;
    }
    return message;
  }

  private void announce(SmsMessage2 message, PendingIntent contentIntent, boolean alarm) {
    NotificationCompat.Builder builder = alarm
        ? notificationHelper.createAlarmNotification(message.getTitle(), message.getAddress(), contentIntent)
        : notificationHelper.createVibrateNotification(message.getTitle(), message.getAddress(), contentIntent);
    notificationHelper.getNotificationManager().notify(NOTIFICATION_DEVICE_MESSAGE + message.getType(), builder.build());

    Intent result = new Intent("com.talratec.android.msg.NEW_MESSAGE");
    result.putExtra("message", message);
    localBroadcastManager.sendBroadcast(result);
  }

  /** The target of a device message: by live device id, else by phone number. */
  private BaseTarget findTarget(int deviceId, String phoneNumber) {
    TargetService targetService = TRSWApplication.getTargetService();
    if (targetService == null) {
      return null;
    }
    BaseTarget target = deviceId != -1 ? targetService.getTargetManager().findTrackableByDeviceId(deviceId) : null;
    if (target == null && phoneNumber != null) {
      target = targetService.getTargetManager().findTargetByPhone(phoneNumber);
    }
    return target;
  }

  // --------------------------------------------------------------------------
  //  Live messages: chat, device info, media
  // --------------------------------------------------------------------------

  /**
   * Splits a live message ":TAG,"a","b",c" into its fields: quoted fields end at the next '",'
   * (so a text may hold commas), the others at the next comma.
   */
  private static ArrayList<String> parseFields(String raw) {
    ArrayList<String> fields = new ArrayList<String>();
    int start = raw.indexOf(',') + 1;
    while (start > 0 && start <= raw.length()) {
      if (start < raw.length() && raw.charAt(start) == '"') {
        int end = raw.indexOf("\",", start + 1);
        if (end == -1) {
          end = raw.endsWith("\"") && raw.length() - 1 > start ? raw.length() - 1 : raw.length();
          fields.add(raw.substring(start + 1, end));
          break;
        }
        fields.add(raw.substring(start + 1, end));
        start = end + 2;
      } else {
        int end = raw.indexOf(',', start);
        if (end == -1) {
          end = raw.length();
        }
        fields.add(raw.substring(start, end));
        start = end + 1;
      }
    }
    return fields;
  }

  /**
   * ":MSG_CHAT,"sent at","text","publish name","display name","group or empty",sender type".
   * The message is stored and broadcast; when no activity takes the broadcast it waits in the
   * pending list and a notification opens the chat.
   */
  private void receiveChat(String raw) {
    if (raw == null) {
      return;
    }
    ArrayList<String> fields = parseFields(raw);
    if (fields.size() < 5) {
      return;
    }
    String group = fields.get(4).length() > 0 ? fields.get(4) : null;
    int senderType = 0;
    try {
      senderType = fields.size() > 5 ? Integer.parseInt(fields.get(5).trim()) : 0;
    } catch (NumberFormatException e) {
      senderType = 0;
    }

    ChatMessage message = new ChatMessage(fields.get(0), fields.get(1), fields.get(2), fields.get(3), group, senderType);
    message.setTimestamp(System.currentTimeMillis());
    db.saveChatMessage(message);

    String title = group != null ? group + " (" + getString(R.string.general_group).toLowerCase() + ")"
        : message.getBody() + (senderType == 0 ? " (" + getString(R.string.general_friend).toLowerCase() + ")" : "");
    Date date = new Date(message.getTimestamp());
    ArrayList<MessageRecord> records = new ArrayList<MessageRecord>();
    records.add(new MessageRecord(group != null ? message.getBody() : null, message.getSender(), false,
        new SimpleDateFormat("dd.MM.yyyy").format(date), new SimpleDateFormat("HH.mm").format(date), -1));

    Intent result = new Intent("com.talratec.android.msg.NEW_MESSAGE");
    result.putExtra("message", message);
    result.putExtra("title", title);
    result.putExtra("messages", records);
    result.putExtra("instantMsgType", senderType);
    if (!localBroadcastManager.sendBroadcast(result)) {
      synchronized (pendingChatMessages) {
        pendingChatMessages.add(message);
      }
      Intent chat = new Intent(this, ChatActivity.class);
      chat.putExtra("publishname", message.getHeader());
      chat.putExtra("displayname", message.getBody());
      chat.putExtra("groupNames", group);
      NotificationCompat.Builder builder = notificationHelper.createVibrateNotification(title, message.getSender(), activityIntent(chat));
      notificationHelper.getNotificationManager().notify(NOTIFICATION_CHAT, builder.build());
    }
  }

  /**
   * ":GET_DEVICEINFO" (a device shared with this user): shown in IncomingDeviceInfoActivity.
   * The field order is requester, device display name, publish name, password and the device's
   * user number, its device id, kept under "getId" for the answer (RemoveDeviceFromIntent).
   */
  private void receiveDeviceInfo(String raw) {
    if (raw == null) {
      return;
    }
    ArrayList<String> fields = parseFields(raw);
    if (fields.size() < 5) {
      return;
    }
    Bundle bundle = new Bundle();
    bundle.putString("requesterDisplayName", fields.get(0));
    bundle.putString("displayname", fields.get(1));
    bundle.putString("publishname", fields.get(2));
    bundle.putString("ownpasswd", fields.get(3));
    try {
      bundle.putInt("getId", Integer.parseInt(fields.get(4).trim()));
    } catch (NumberFormatException e) {
      return;
    }
    Intent activity = new Intent(this, IncomingDeviceInfoActivity.class);
    activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.putExtra("bundle", bundle);
    startActivity(activity);
  }

  /**
   * Stores one sent chat message per recipient ("devices" are publish names, "groups" group
   * names), hands each to LiveService with its row id for the delivery status, and announces the
   * text with the last id.
   */
  private void sendInstantMessage(Bundle extras) {
    String text = extras.getString("message");
    String[] devices = splitList(extras.getString("devices"));
    String[] groups = splitList(extras.getString("groups"));
    int msgId = -1;

    for (int i = 0; i < devices.length + groups.length; i++) {
      boolean device = i < devices.length;
      String recipient = device ? devices[i] : groups[i - devices.length];
      ChatMessage message = new ChatMessage(text, recipient);
      message.setTimestamp(System.currentTimeMillis());
      msgId = db.saveChatMessage(message);
      try {
        startService(new SendInstantMessageIntent(LiveService.class.getName(), this, device ? recipient : null,
            device ? null : recipient, text, msgId));
      } catch (ClassNotFoundException e) {
        if (logger != null) {
          logger.error("sendInstantMessage()", e);
        }
      }
    }

    Intent result = new Intent("com.talratec.android.msg.SAVE_OUTGOING_ISTANT_MESSAGE");
    result.putExtra("message", text);
    result.putExtra("msgId", msgId);
    localBroadcastManager.sendBroadcast(result);
  }

  private static String[] splitList(String list) {
    if (list == null || list.trim().length() == 0) {
      return new String[0];
    }
    String[] items = list.split(",");
    for (int i = 0; i < items.length; i++) {
      items[i] = items[i].trim();
    }
    return items;
  }

  /** A downloaded recording is offered by the audio dialog, else by a media notification. */
  private void mediaDownloaded(String title, String sender, String deviceId, String filePath) {
    if (filePath == null || filePath.startsWith("ERROR:")) {
      if (logger != null) {
        logger.warn("mediaDownloaded() " + filePath);
      }
      return;
    }
    Intent result = new Intent("com.talratec.android.ACTION_MSG_SHOW_AUDIO_DIALOG");
    result.putExtra("title", title);
    result.putExtra("message", sender);
    result.putExtra("filepath", filePath);
    if (!localBroadcastManager.sendBroadcast(result)) {
      PendingIntent play = PendingIntent.getService(this, ++requestCode,
          new PlayMediaFileIntent(this, title, sender, deviceId, filePath, NOTIFICATION_MEDIA), pendingIntentFlags());
      NotificationCompat.Builder builder = notificationHelper.createMediaNotification(title, sender, play, play);
      notificationHelper.getNotificationManager().notify(NOTIFICATION_MEDIA, builder.build());
    }
  }

  private class MediaCallback implements ResultCallback {
    private final String title;
    private final String sender;
    private final String deviceId;

    MediaCallback(String title, String sender, String deviceId) {
      this.title = title;
      this.sender = sender;
      this.deviceId = deviceId;
    }

    @Override
    public void onResult(String result) {
      mediaDownloaded(title, sender, deviceId, result);
    }
  }

  // --------------------------------------------------------------------------
  //  Chat lists
  // --------------------------------------------------------------------------

  /** Received (type 1) and sent (type 8) messages of a direct or group chat, oldest first. */
  private ArrayList<ChatMessage> conversation(String publishName, String groupName) {
    ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
    Collection<Message2> received = db.getConversation(publishName, groupName);
    if (received != null) {
      for (Message2 message : received) {
        messages.add((ChatMessage) message);
      }
    }
    // sent messages are stored under the recipient: the group name or the publish name
    String recipient = groupName != null ? groupName : publishName;
    if (recipient != null) {
      Collection<Message2> sent = db.getMessagesBySender(recipient, null);
      if (sent != null) {
        for (Message2 message : sent) {
          messages.add((ChatMessage) message);
        }
      }
    }
    Collections.sort(messages, new MessageTimeComparator(false));
    return messages;
  }

  /** The records ChatActivity shows, with a day separator before the first message of each day. */
  private ArrayList<MessageRecord> chatRecords(String publishName, String groupName) {
    ArrayList<MessageRecord> records = new ArrayList<MessageRecord>();
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm");
    String lastDay = null;

    for (ChatMessage message : conversation(publishName, groupName)) {
      long createdAt = messageTime(message);
      Date date = new Date(createdAt);
      String day = dayFormat.format(date);
      if (!day.equals(lastDay)) {
        records.add(new FlaggedMessageRecord(day));
        lastDay = day;
      }
      boolean outgoing = message.getType() == 8;
      MessageRecord record = new MessageRecord(!outgoing && groupName != null ? message.getBody() : null, message.getSender(),
          outgoing, day, timeFormat.format(date), outgoing ? message.getStatus() : -1);
      if (outgoing) {
        record.setState(message.getDeliveryStatus());
      }
      record.setCreatedAt(createdAt);
      records.add(record);
    }
    return records;
  }

  /** Received chat messages carry their send time as "dd.MM.yyyy HH:mm:ss"; others the stored time. */
  private static long messageTime(Message2 message) {
    if (message.getType() == 1 && message.getLabel() != null) {
      try {
        Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(message.getLabel());
        if (date != null) {
          return date.getTime();
        }
      } catch (ParseException e) {
        // the stored time is used
      }
    }
    return message.getTimestamp();
  }

  private static class MessageTimeComparator implements Comparator<Message2> {
    private final boolean newestFirst;

    MessageTimeComparator(boolean newestFirst) {
      this.newestFirst = newestFirst;
    }

    @Override
    public int compare(Message2 lhs, Message2 rhs) {
      int order = Long.valueOf(messageTime(lhs)).compareTo(Long.valueOf(messageTime(rhs)));
      return newestFirst ? -order : order;
    }
  }

  // --------------------------------------------------------------------------
  //  Helpers
  // --------------------------------------------------------------------------

  /** Toasts must be shown from the main thread; processMessage runs on the service thread. */
  private void showToast(String text) {
    mainHandler.post(new MessagesServiceToastRunnable(this, text));
  }

  private PendingIntent activityIntent(Intent intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(this, ++requestCode, intent, pendingIntentFlags());
  }

  private static int pendingIntentFlags() {
    return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
  }

  private void registerSmsReceiver(IntentFilter filter, boolean fromSystem) {
    // From Android 13 the receiver must say whether other senders may reach it; the SMS
    // broadcasts come from the telephony process, the send results from this app.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(smsReceiver, filter, fromSystem ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(smsReceiver, filter);
    }
  }

  /**
   * Hands the SMS broadcasts (and LiveService's verification code and relay replies) to
   * processMessage on the service thread, with the broadcast's result code for the send results.
   */
  private class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Intent request = new Intent(intent);
      request.setClass(MessagesService.this, MessagesService.class);
      if ("SMS_SENT".equals(intent.getAction()) || "SMS_DELIVERED".equals(intent.getAction())) {
        request.putExtra("resultCode", getResultCode());
      }
      onStartCommand(request, 0, 0);
    }
  }
}
