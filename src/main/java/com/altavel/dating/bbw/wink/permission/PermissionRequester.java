package com.altavel.dating.bbw.wink.permission;

import android.app.Activity;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionRequester {
    /**
     * True when the permission is already held. Otherwise asks for it, with the rationale shown
     * after an earlier denial, and returns false; the answer comes to the activity's
     * onRequestPermissionsResult under requestCode.
     */
    public static boolean request(Activity activity, String permission, int rationaleRes, int requestCode) {
        if (EasyPermissions.hasPermissions(activity, permission)) {
            return true;
        }
        EasyPermissions.requestPermissions(activity, activity.getString(rationaleRes), requestCode, permission);
        return false;
    }
}
