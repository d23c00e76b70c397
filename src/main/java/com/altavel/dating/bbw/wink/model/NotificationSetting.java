/*
 * Keeps three on/off switches for match, message and moment notifications. They can be loaded from
 * a stored string map or from a server JSON object; the JSON path also writes each switch to the
 * app's preference store as the string true or false, which is the form the map path reads back.
 * The constructor turns every switch on, while clear turns every switch off.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.Map;

import org.json.JSONObject;

public class NotificationSetting
{
    public static final String NEW_MATCH_NOTIFICATION = "match";
    public static final String NEW_MESSAGE_NOTIFICATION = "message";
    public static final String NEW_TOPIC_NOTIFICATION = "moment";
    private boolean isNewMatchNotification;
    private boolean isNewMessageNotification;
    private boolean isNewTopicNotification;

    public NotificationSetting() {
        this.isNewMatchNotification = true;
        this.isNewMessageNotification = true;
        this.isNewTopicNotification = true;
    }

    public void clear() {
        this.isNewMatchNotification = false;
        this.isNewMessageNotification = false;
        this.isNewTopicNotification = false;
    }

    /**
     * Does nothing for a null or empty map; otherwise a key whose value is not exactly the string
     * true, including a missing key or a Boolean value, turns that switch off.
     */
    public void initData(Map<String, ?> map) {
        if (map != null && map.size() > 0) {
            this.setNewMatchNotification("true".equals(map.get("match")));
            this.setNewMessageNotification("true".equals(map.get("message")));
            this.setNewTopicNotification("true".equals(map.get("moment")));
        }
    }

    public boolean isNewMatchNotification() {
        return this.isNewMatchNotification;
    }

    public boolean isNewMessageNotification() {
        return this.isNewMessageNotification;
    }

    public boolean isNewTopicNotification() {
        return this.isNewTopicNotification;
    }

    public void setNewMatchNotification(boolean isNewMatchNotification) {
        this.isNewMatchNotification = isNewMatchNotification;
    }

    public void setNewMessageNotification(boolean isNewMessageNotification) {
        this.isNewMessageNotification = isNewMessageNotification;
    }

    public void setNewTopicNotification(boolean isNewTopicNotification) {
        this.isNewTopicNotification = isNewTopicNotification;
    }

    /**
     * When AppHelper reports the object empty, both the switches and the stored preferences stay
     * as they were.
     */
    public void initData(JSONObject object) {
        if (AppHelper.isEmptyValue(object)) {
            return;
        }
        // Only the integer 1 enables a switch, and a missing key defaults to 0 and disables it;
        // each value is saved under notification_setting with the same key right after it is set.
        this.setNewMatchNotification(object.optInt("match", 0) == 1);
        BBWinkApp.getPreferenceStore().putString("notification_setting", "match", this.isNewMatchNotification ? "true" : "false");
        this.setNewMessageNotification(object.optInt("message", 0) == 1);
        BBWinkApp.getPreferenceStore().putString("notification_setting", "message", this.isNewMessageNotification ? "true" : "false");
        this.setNewTopicNotification(object.optInt("moment", 0) == 1);
        // The reversed condition still stores true when the switch is on and false when it is off.
        BBWinkApp.getPreferenceStore().putString("notification_setting", "moment", !this.isNewTopicNotification ? "false" : "true");
    }
}
