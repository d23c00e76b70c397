package com.google.firebase.iid;

/** Google Play services in the tests: the FCM token it issued to the app, as the FirebaseInstanceId stand-in reads it. */
public final class PlayServices {
    public static void issueToken(String token) {
        FirebaseInstanceId.token = token;
    }

    private PlayServices() {
    }
}
