/*
 * Derives a device identifier once, in the constructor, and keeps it in a static volatile field,
 * so every instance and thread reads the same value. It first asks MediaDrm for the Widevine
 * device-unique id and Base64-encodes it; if any step throws, it builds a UUID from build
 * properties and the Wi-Fi MAC address instead.
 */
package com.altavel.dating.bbw.wink;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaDrm;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.util.UUID;

public class DeviceIdProvider {

    private static volatile String deviceId;

    @SuppressLint("HardwareIds")
    public DeviceIdProvider(Context appContext) {
        try {
            // Widevine DRM scheme UUID
            UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            try {
                byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                // NO_WRAP keeps the encoded id on one line with no trailing newline.
                deviceId = Base64.encodeToString(widevineId, Base64.NO_WRAP);
            } finally {
                // close replaced release from API 28, so the branch picks whichever the running
                // platform offers; being in finally, it frees the MediaDrm object even when
                // reading the property throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wvDrm.close();
                } else {
                    wvDrm.release();
                }
            }
        } catch (Exception e) {
            Log.e("DeviceFactory", "Get device id failed", e);
            // Fall back to an id built from build properties and the Wi-Fi MAC address
            String m_szDevIDShort = "35" +
                    Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                    Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                    Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                    Build.PRODUCT.length() % 10;

            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            // The string built above is "35" followed by seven digits, each the length of a Build
            // field modulo 10 (a 7-character BOARD gives 7). Its hash fills the high 64 bits of
            // the UUID and the MAC hash the low 64; each int is sign-extended to long, so a hash
            // of -5 becomes 0xFFFFFFFFFFFFFFFB.
            String serial = new UUID(m_szDevIDShort.hashCode(),
                    wm.getConnectionInfo().getMacAddress().hashCode()).toString();
            deviceId = serial;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }
}
