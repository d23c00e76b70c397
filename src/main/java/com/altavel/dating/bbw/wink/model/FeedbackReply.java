/*
 * Holds one reply to a feedback entry, built from JSON by a static factory that returns null for
 * an empty object. The reply time is converted from seconds to milliseconds, and photo strings are
 * appended in array order to a list that the constructor creates empty.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackReply
{
    public ArrayList<String> replyImageList;
    public String replyContent;
    public long replyTime;
    public long senderId;

    public FeedbackReply() {
        this.replyImageList = new ArrayList<>();
    }

    public static FeedbackReply fromJSON(JSONObject object) {
        if (AppHelper.isEmptyValue(object)) {
            return null;
        }
        FeedbackReply feedbackReply = new FeedbackReply();
        feedbackReply.senderId = object.optLong("user_id");
        // Reads the time key, where Feedback reads add_time; a value of 2 becomes 2000.
        feedbackReply.replyTime = object.optLong("time") * 1000;
        feedbackReply.replyContent = object.optString("content");
        JSONArray array = object.optJSONArray("photo");
        if (!AppHelper.isEmptyValue(array)) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                feedbackReply.replyImageList.add(array.optString(i));
            }
        }
        return feedbackReply;
    }
}
