// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid). The served library gets the app
// instance's FCM token from Google Play services, which this host lacks: it fails with MISSING_INSTANCEID_SERVICE.
// Here the token is the one Play services issued, which only test code (in this package, among the tests) sets;
// with none, getInstanceId fails as the served library does here.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** The token Play services issued to this app instance, or null (no Play services on this host). */
    static String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String issued = token;
        return issued == null ? Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE"))
                : Tasks.forResult(() -> issued);
    }
}
