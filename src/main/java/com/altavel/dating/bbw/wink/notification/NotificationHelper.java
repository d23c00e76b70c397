/*
 * Builds and posts app notifications that open a caller-supplied Intent. The constructor caches
 * the NotificationManager and, on Android O and later, registers the "channel_bbwink" channel,
 * which buildNotification then targets; showMessageNotification pairs a localized title with
 * buildNotification and posts the result under one fixed id.
 */
package com.altavel.dating.bbw.wink.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.altavel.dating.bbw.wink.R;

public class NotificationHelper {
  private Context context;
  private String channelId = "channel_bbwink";
  private NotificationManager notificationManager;

  public NotificationHelper(Context context) {
    this.context = context;
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The literal is the channel id and channelId is passed as the user-visible name, so both
      // equal "channel_bbwink".
      NotificationChannel notificationChannel = new NotificationChannel("channel_bbwink", this.channelId, NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  public Notification buildNotification(String title, String message, Intent intent) {
    PendingIntent notifyIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Android S and later require an explicit mutability flag on PendingIntents; with request
      // code 0 and FLAG_UPDATE_CURRENT, a later call for the same activity updates the extras of
      // the earlier PendingIntent.
      notifyIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      notifyIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(message)
            .setFullScreenIntent(notifyIntent, false)
            .setContentIntent(notifyIntent);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder.setChannelId("channel_bbwink");
    }
    return builder.build();
  }

  /**
   * Returns false both when notifications are blocked and when the check throws.
   */
  public boolean areNotificationsEnabled2() {
    boolean enable = false;
    try {
      NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
      enable = notificationManagerCompat.areNotificationsEnabled();
    } catch (Exception e) {
      Log.e("Notification", "Check notification is open failed", e);
    }
    return enable;
  }

  public void showMessageNotification(String message, Intent intent) {
    String title = context.getResources().getString(R.string.new_message_coming);
    Notification notification = buildNotification(title, message, intent);
    // The fixed id 99050 makes each new message replace the previous notification instead of
    // stacking.
    this.notificationManager.notify(99050, notification);
  }
}
