/*
 * Extends BlogComment with the moment a reply belongs to: its id, its text and one main image.
 * initData first lets the parent read the shared comment fields, then reads the moment details
 * from a nested moment object.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyComment extends BlogComment
{
    private String mainImage;
    private String momentContent;
    private String momentId;

    public String getMainImage() {
        return this.mainImage;
    }

    public String getMomentContent() {
        return this.momentContent;
    }

    public String getMomentId() {
        return this.momentId;
    }

    public void initData(JSONObject object) {
        super.initData(object);
        this.setMomentId(object.optString("moment_id"));
        // Set after super.initData, so this date value replaces any create time set there, and it
        // is stored without scaling.
        this.setCreateTime(object.optLong("date"));
        JSONObject momentObject = object.optJSONObject("moment");
        // The input must contain a moment object, since the result of optJSONObject is used here
        // without a check.
        this.setMomentContent(momentObject.optString("text"));
        JSONArray photoArray = momentObject.optJSONArray("photo");
        if (!AppHelper.isEmptyValue(photoArray) && photoArray.length() > 0) {
            for (int i = 0; i < photoArray.length(); i++) {
                JSONObject photoObject = photoArray.optJSONObject(i);
                // The photo whose order_id is 1 becomes the main image; if several have it the
                // last one wins, and if none do, mainImage keeps its earlier value.
                if (!AppHelper.isEmptyValue(photoObject) && 1 == photoObject.optInt("order_id")) {
                    this.setMainImage(photoObject.optString("photo_id"));
                }
            }
        }

    }

    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    public void setMomentContent(String momentContent) {
        this.momentContent = momentContent;
    }

    public void setMomentId(String momentId) {
        this.momentId = momentId;
    }
}
