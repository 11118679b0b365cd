package com.talratec.android.tracker.msg.intents;

import android.content.Context;
import android.content.Intent;

import com.talratec.android.tracker.msg.MessagesService;

/**
 * Asks MessagesService to send an SMS command to a device. With a null text the service builds the
 * command from the message type and the extras the caller adds (for example "smsinterval",
 * "geofenceradius", "powermode", "swVersion").
 */
public class SendSMSIntent extends Intent {

  public SendSMSIntent(Context context, String phoneNumber, String message, int deviceType, String displayName, int messageType) {
    this(context, phoneNumber, message, messageType, deviceType);
    putExtra("displayname", displayName);
  }

  public SendSMSIntent(Context context, String phoneNumber, String message, int messageType, int deviceType) {
    super(context, MessagesService.class);
    setAction("com.talratec.android.sms.SENDSMS");
    putExtra("phonenumber", phoneNumber);
    putExtra("trackingmessage", message);
    putExtra("deviceType", deviceType);
    putExtra("messageType", messageType);
  }
}
