package com.altavel.dating.bbw.wink.notification;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.AuthTokenStore;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.presentation.activity.MatchListActivity;
import com.altavel.dating.bbw.wink.presentation.activity.NotificationListActivity;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.json.JSONObject;

/**
 * FCM cloud messages are handled here.
 */
public class FCMReceiver extends FirebaseMessagingService {
  /**
   * Build intent for different type notification
   */
  private Intent buildIntent(String type, String uid, String itemId) {
    // This plain HomeActivity Intent is returned for any type with no case below, such as "wink",
    // "liked" or "fav". A null type makes the switch throw a NullPointerException.
    Intent intent = new Intent(BBWinkApp.getAppContext(), HomeActivity.class);
    switch (type) {
      case "message":
        intent = new Intent(BBWinkApp.getAppContext(), HomeActivity.class);
        // init_page selects the HomeActivity tab to open: 0 for moment, 2 for message, 3 for like,
        // flirt and viewedme.
        intent.putExtra("init_page", 2);
        break;

      case "match":
        intent = new Intent(BBWinkApp.getAppContext(), MatchListActivity.class);
        break;

      case "like":
        intent = new Intent(BBWinkApp.getAppContext(), HomeActivity.class);
        intent.putExtra("init_page", 3);
        // start_index picks the sub-tab on page 3: 1 for like and 2 for flirt. viewedme sets no
        // start_index.
        intent.putExtra("start_index", 1);
        break;

      case "flirt":
        intent = new Intent(BBWinkApp.getAppContext(), HomeActivity.class);
        intent.putExtra("init_page", 3);
        intent.putExtra("start_index", 2);
        break;

      case "viewedme":
        intent = new Intent(BBWinkApp.getAppContext(), HomeActivity.class);
        intent.putExtra("init_page", 3);
        break;

      case "moment":
        intent = new Intent(BBWinkApp.getAppContext(), HomeActivity.class);
        intent.putExtra("init_page", 0);
        break;

      case "notification":
        intent = new Intent(BBWinkApp.getAppContext(), NotificationListActivity.class);
        break;
    }
    return intent;
  }

  /**
   * Is the notification valid.
   */
  private boolean isValidNotification(String message, String type) {
    // A message with an empty body is dropped before its type is inspected.
    if (AppHelper.isEmptyValue(message)) {
      return false;
    }

    try {
      // Every known type is shown; a null type fails here and is rejected.
      switch (type) {
        case "viewedme":
        case "match":
        case "notification":
        case "wink":
        case "flirt":
        case "liked":
        case "fav":
          break;
      }

      return true;
    } catch (Exception e) {
      // The exception is logged and swallowed, so the caller only sees false.
      Log.e("FCMReceiver", "Process incoming notification failed, message=" + message + ", type=" + type, e);
      return false;
    }
  }

  /**
   * Called when message is received.
   *
   * @param remoteMessage the received message.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Check if message contains a data payload.
    Log.i("FCMReceiver", "New FCM cloud message received from " + remoteMessage.getFrom() + " content: " +
            remoteMessage.getData());

    // Pushes with no data map are only logged. The payload is read from the "alert" key alone.
    if (remoteMessage.getData().size() > 0) {
      String payload = remoteMessage.getData().get("alert");
      try {
        // A missing or malformed "alert" value throws here and is logged by the catch below.
        JSONObject objPayload = new JSONObject(payload);
        String message = objPayload.optString("body");
        String uid = objPayload.optString("uid");
        // optString returns "" for absent keys, so the type is never null at this point.
        String type = objPayload.optString("type");
        String itemId = objPayload.optString("item_id");

        if (isValidNotification(message, type)) {
          final NotificationHelper notificationHelper = BBWinkApp.getNotificationHelper();
          // The uid and itemId values are passed along but do not affect the intents built so far.
          notificationHelper.showMessageNotification(message, buildIntent(type, uid, itemId));
        }
      } catch (Exception e) {
        Log.e("FCMReceiver", "Sent notification failed.", e);
      }
    }
  }

  /**
   * Called when a new FCM token is issued; it is synced only while an auth token is present.
   */
  @Override
  public void onNewToken(String token) {
    Log.i("FCMReceiver", "Refresh new token received");

    // The device token is only synced while a user auth token exists.
    if (token != null && AuthTokenStore.getToken() != null) {
      // syncDeviceToken fetches a fresh token itself rather than using the one passed in.
      DeviceTokenUploader.syncDeviceToken();
    }
  }
}
