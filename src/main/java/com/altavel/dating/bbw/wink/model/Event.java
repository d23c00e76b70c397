/*
 * Builds an event from a JSON object and keeps its time, text and sender as plain fields behind
 * getters and setters. The static parser formats the server timestamp into display text, and reads
 * the sender from a nested user object when one is present, falling back to a bare id otherwise.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.DateUtils;

import org.json.JSONObject;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class Event
{
    public static final String ADD_TIME = "add_time";
    public static final String BY = "by";
    public static final String CONTENT = "content";
    private String content;
    private String fromHeadImage;
    private String fromId;
    private String fromUsername;
    private String time;

    /**
     * Returns a new Event even for an empty input, in which case every field stays null.
     */
    public static Event fromJSON(JSONObject object) {
        Event event = new Event();
        if (!AppHelper.isEmptyValue(object)) {
            // add_time arrives in seconds and is scaled to milliseconds before formatting; a
            // missing key reads as 0.
            event.setTime(DateUtils.format(object.optLong(ADD_TIME) * 1000, DateTimeUtils.monthDayTimeFormat));
            event.setContent(object.optString(CONTENT));
            JSONObject userObject = object.optJSONObject("user");
            // With no user object only the sender id is known, taken from the by field, so
            // username and head image stay null.
            if (AppHelper.isEmptyValue(userObject)) {
                event.setFromId(object.optString(BY));
            } else {
                event.setFromId(userObject.optString("_id"));
                event.setFromUsername(userObject.optString("nickname"));
                event.setFromHeadImage(userObject.optString("headimg"));
            }
        }
        return event;
    }

    public String getContent() {
        return this.content;
    }

    public String getFromHeadImage() {
        return this.fromHeadImage;
    }

    public String getFromId() {
        return this.fromId;
    }

    public String getFromUsername() {
        return this.fromUsername;
    }

    public String getTime() {
        return this.time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFromHeadImage(String fromHeadImage) {
        this.fromHeadImage = fromHeadImage;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
