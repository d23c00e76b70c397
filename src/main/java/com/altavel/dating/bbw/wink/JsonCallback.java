/*
 * One-method callback receiving a JSONObject result, usable as a lambda.
 */
package com.altavel.dating.bbw.wink;

import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject result);
}
