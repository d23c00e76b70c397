package com.altavel.dating.bbw.wink.tool;

import com.altavel.dating.bbw.wink.R;
import com.altavel.dating.bbw.wink.network.ApiErrorMessages;

import org.json.JSONObject;

public class ErrorUtils {
    /**
     * Toasts the message for the response's error_code, or defaultRes when the code is missing or
     * has no message of its own.
     */
    public static void showError(JSONObject error, int defaultRes) {
        int code = error == null ? 0 : error.optInt("error_code");
        int res = ApiErrorMessages.getErrorMessageRes(code);
        ToastUtils.show(res == R.string.network_error && code != 100 ? defaultRes : res);
    }
}
