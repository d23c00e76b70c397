// Stand-in for SmartRefreshLayout 1.x's SmartUtil (com.scwang.smartrefresh:SmartRefreshLayout, served by no registry).
package com.scwang.smartrefresh.layout.util;

import android.content.res.Resources;

public final class SmartUtil {
    private SmartUtil() {
    }

    public static int dp2px(float dp) {
        return (int) (0.5f + dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
