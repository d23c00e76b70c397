/*
 * Maps a numeric error code to the string resource that describes it. The switch has no side
 * effects and returns a resource id for every input.
 */
package com.altavel.dating.bbw.wink.network;

import androidx.annotation.StringRes;

import com.altavel.dating.bbw.wink.R;

public class ApiErrorMessages {

    @StringRes
    public static int getErrorMessageRes(int errorCode) {
        // Some codes share a message: 157 and 159 both return limit_reach, while 156 returns
        // user_not_exist and 101 the separately named user_not_exists.
        switch (errorCode) {
            case 104:
                return R.string.email_exists;
            case 110:
                return R.string.coins_insufficient;
            case 101:
                return R.string.user_not_exists;
            case 111:
                return R.string.blocked_by;
            case 106:
                return R.string.session_expired;
            case 100:
                return R.string.network_error;
            case 102:
                return R.string.wrong_password;
            case 201:
                return R.string.send_rose_error;
            case 199:
                return R.string.upload_error;
            case 155:
                return R.string.invalid_email;
            case 156:
                return R.string.user_not_exist;
            case 157:
            case 159:
                return R.string.limit_reach;
            case 158:
                return R.string.verify_code_expired;
            case 160:
                return R.string.verify_code_error;
            case -1:
                return R.string.internal_error;
            case 170:
                return R.string.real_email;
            case 171:
                return R.string.short_time;
            case 996:
                return R.string.repeated_reg;
            case 998:
                return R.string.detected;
            case 107:
                return R.string.user_is_banned;
            case 202:
                return R.string.add_fav_error;
        }
        // Any code without a case, for example 105, gets network_error, the same text as code 100,
        // which ApiClient reports for blocked or failed requests.
        return R.string.network_error;
    }
}
