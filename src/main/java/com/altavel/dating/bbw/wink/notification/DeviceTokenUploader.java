/*
 * Fetches the current Firebase instance ID token asynchronously and, once the task succeeds, posts
 * it as the device_token parameter to the message/device endpoint through ApiClient. A failed
 * lookup, and any exception while reading the result or sending, is only logged.
 */
package com.altavel.dating.bbw.wink.notification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.altavel.dating.bbw.wink.network.ApiClient;
import com.loopj.android.http.RequestParams;

public class DeviceTokenUploader {
  private static void sendTokenToServer(String token) {
    RequestParams params = new RequestParams();
    params.put("device_token", token);
    Log.i("DeviceTokenFactory", "send toke to server");

    ApiClient.getInstance().postWithoutContext("message/device", params, null);
  }

  public static void syncDeviceToken() {
    FirebaseInstanceId.getInstance().getInstanceId()
        .addOnCompleteListener(task -> {
          if (!task.isSuccessful()) {
            Log.w("DeviceTokenFactory", "Get instance ID failed", task.getException());
            return;
          }

          // Keeps failures from getResult or the upload inside the listener instead of
          // propagating.
          try {
            String token = task.getResult().getToken();
            sendTokenToServer(token);
          } catch (Exception e) {
            Log.e("DeviceTokenFactory", "Send token failed", e);
          }
        });
  }
}
