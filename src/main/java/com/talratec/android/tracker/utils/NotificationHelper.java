package com.talratec.android.tracker.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;

import com.talratec.android.tracker.R;

public final class NotificationHelper extends ContextWrapper {

  public NotificationHelper(Context base) {
    super(base);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      android.app.NotificationChannel channel = new android.app.NotificationChannel("com.talratec.android.alert.ANDROID",
              "LIVE CHANNEL",
              android.app.NotificationManager.IMPORTANCE_LOW);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setLightColor(android.graphics.Color.GREEN);
      channel.setShowBadge(false);
      channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
      getNotificationManager().createNotificationChannel(channel);
      android.app.NotificationChannel channel2 = new android.app.NotificationChannel("com.talratec.android.alert.MEDIA",
              "MEDIA CHANNEL",
              android.app.NotificationManager.IMPORTANCE_HIGH);
      channel2.enableLights(false);
      channel2.enableVibration(true);
      channel2.setLightColor(android.graphics.Color.GREEN);
      channel2.setShowBadge(false);
      channel2.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
      getNotificationManager().createNotificationChannel(channel2);
      android.app.NotificationChannel channel3 = new android.app.NotificationChannel("com.talratec.android.alert.IOS",
              "MESSAGE CHANNEL",
              android.app.NotificationManager.IMPORTANCE_NONE);
      channel3.enableLights(true);
      channel3.enableVibration(true);
      channel3.setLightColor(android.graphics.Color.GRAY);
      channel3.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
      getNotificationManager().createNotificationChannel(channel3);
      android.app.NotificationChannel channel4 = new android.app.NotificationChannel("com.talratec.android.alert.VIBRATE",
              "GROUP CHANNEL",
              android.app.NotificationManager.IMPORTANCE_LOW);
      channel4.enableLights(true);
      channel4.enableVibration(true);
      channel4.setLightColor(android.graphics.Color.GRAY);
      channel4.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
      getNotificationManager().createNotificationChannel(channel4);
      android.app.NotificationChannel channel5 = new android.app.NotificationChannel("com.talratec.android.alert.ALARM",
              "ALARM CHANNEL",
              android.app.NotificationManager.IMPORTANCE_DEFAULT);
      channel5.enableLights(true);
      channel5.enableVibration(true);
      channel5.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM),
              new android.media.AudioAttributes.Builder()
                      .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                      .setFlags(5)
                      .build());
      channel5.setLightColor(android.graphics.Color.GRAY);
      channel5.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
      getNotificationManager().createNotificationChannel(channel5);
    }
  }

  private android.app.NotificationManager notificationManager;

  public android.app.NotificationManager getNotificationManager() {
    if (notificationManager == null)
      notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    return notificationManager;
  }

  public android.support.v4.app.NotificationCompat.Builder
        createAlertNotification(String title,
                                String body,
                                int id,
                                PendingIntent contentIntent) {

    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.ANDROID")
            .setContentIntent(contentIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setSmallIcon(id)
            .setWhen(System.currentTimeMillis())
            .setDefaults(android.support.v4.app.NotificationCompat.DEFAULT_ALL);
  }

  public android.support.v4.app.NotificationCompat.Builder createAlertNotificationBuilder(String title,
                                                                         String body,
                                                                         int id,
                                                                         PendingIntent contentIntent) {

    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.ANDROID")
            .setContentIntent(contentIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setSmallIcon(id)
            .setWhen(System.currentTimeMillis());
  }

  public android.support.v4.app.NotificationCompat.Builder createPrioritizedNotification(String title,
                                                                        String body,
                                                                        int id,
                                                                        PendingIntent contentIntent, int priority) {

    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.ANDROID")
            .setContentIntent(contentIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setSmallIcon(id)
            .setPriority(priority)
            .setWhen(System.currentTimeMillis())
            .setDefaults(android.support.v4.app.NotificationCompat.DEFAULT_ALL);
  }

  public android.support.v4.app.NotificationCompat.Builder createVibrateNotification(String title,
                                                                    String body,
                                                                    PendingIntent contentIntent) {

    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.VIBRATE")
            .setContentIntent(contentIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setSmallIcon(R.drawable.action_about)
            .setAutoCancel(true);
  }

  public android.support.v4.app.NotificationCompat.Builder createMediaNotification(String title,
                                                                  String body,
                                                                  PendingIntent mPendingIntent,
                                                                  PendingIntent dismissIntent) {
    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.MEDIA")
            .setContentIntent(mPendingIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setOngoing(true)
            .setVisibility(android.support.v4.app.NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(R.drawable.action_av_play,"PLAY",dismissIntent)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.logo))
            .setSmallIcon(R.drawable.action_about)
            .setAutoCancel(false);
  }

  public android.support.v4.app.NotificationCompat.Builder createVibrateNotificationBuilder(String title,
                                                                           String body,
                                                                           PendingIntent contentIntent) {

    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.VIBRATE")
            .setContentIntent(contentIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setSmallIcon(R.drawable.action_about)
            .setAutoCancel(true);
  }

  public android.support.v4.app.NotificationCompat.Builder createAlarmNotification(String title,
                                                                  String body,
                                                                  PendingIntent contentIntent) {

    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.ALARM")
            .setContentIntent(contentIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setSmallIcon(R.drawable.action_about)
            .setAutoCancel(true);
  }

  public android.support.v4.app.NotificationCompat.Builder createAlertNotificationWithSubText(String title,
                                                                        String body,
                                                                        int id,
                                                                        PendingIntent mPendingIntent) {

    return new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "com.talratec.android.alert.ANDROID")
            .setContentIntent(mPendingIntent)
            .setContentTitle((CharSequence) title)
            .setContentText(body)
            .setSmallIcon(id)
            .setWhen(System.currentTimeMillis())
            .setSubText(body)
            .setAutoCancel(true);
  }
}
