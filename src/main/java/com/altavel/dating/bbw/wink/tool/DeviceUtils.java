package com.altavel.dating.bbw.wink.tool;

import android.app.ActivityManager;
import android.content.Context;

import com.altavel.dating.bbw.wink.BBWinkApp;

public class DeviceUtils {
    /**
     * A device the system marks as low-RAM, or one with less than 2 GB of memory.
     */
    public static boolean isLowEndDevice() {
        ActivityManager manager = (ActivityManager) BBWinkApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return manager.isLowRamDevice() || info.totalMem < 2L * 1024 * 1024 * 1024;
    }
}
