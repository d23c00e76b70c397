/*
 * Holds one feedback entry parsed from JSON by a static factory, with public fields that callers
 * read directly. The constructor creates the image list empty so parsing can append photo entries
 * to it.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feedback
{
    public String content;
    public List<String> imageList;
    public String id;
    public int status;
    public long timestamp;
    public long userId;

    public Feedback() {
        this.imageList = new ArrayList<>();
    }

    /**
     * Returns null for an empty object rather than a blank instance, so callers must check the
     * result.
     */
    public static Feedback fromJSON(JSONObject object) {
        if (AppHelper.isEmptyValue(object)) {
            return null;
        }
        Feedback feebBack = new Feedback();
        feebBack.id = object.optString("_id");
        feebBack.status = object.optInt("status");
        feebBack.userId = object.optLong("user_id");
        // Seconds are scaled to milliseconds; for example 5 becomes 5000.
        feebBack.timestamp = object.optLong("add_time") * 1000;
        feebBack.content = object.optString("content");
        JSONArray array = object.optJSONArray("photo");
        // A missing photo array leaves the list empty, not null.
        if (!AppHelper.isEmptyValue(array)) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                feebBack.imageList.add(array.optString(i));
            }
        }
        return feebBack;
    }
}
