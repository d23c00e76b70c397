/*
 * Keeps per-category counters of new activity. initData fills them from a server JSON object, and
 * setValue changes one at a time by numeric type code. Getters return them singly or as summed
 * totals. Only a successful initData posts a Gap event on the default EventBus; setters and
 * setValue post nothing.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.data.Gap;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class Badge {

	/**
	 * The name for type code c sits at index c - 1. For example, TYPE_VIEWED_ME (4) maps to index
	 * 3, "viewed_me", and TYPE_FLIRT (2) maps to "fav". TYPE_MY_LIKE (-2) has no entry.
	 */
	public static final String[] TYPE_NAMES = { "message", "fav", "match",
			"viewed_me", "notification", "like_me", "moment", "follower",
			"req", "follow" };
	public static final int TYPE_FLIRT = 2;
	public static final int TYPE_FOLLOW = 10;
	public static final int TYPE_FOLLOWER = 8;
	public static final int TYPE_LIKE_ME = 6;
	public static final int TYPE_MATCH = 3;
	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_MOMENT = 7;
	/**
	 * Negative, so it has no TYPE_NAMES index, and setValue ignores it through its default branch.
	 */
	public static final int TYPE_MY_LIKE = -2;
	public static final int TYPE_NOTIFICATION = 5;
	public static final int TYPE_REQ = 9;
	public static final int TYPE_VIEWED_ME = 4;

	private int newFlirtMeCount;
	private int newFollowMeCount;
	private int newLikeMeCount;
	private int newMatchCount;
	private int newMessageCount;
	private int newMomentCount;
	private int newNotificationCount;
	private int newViewedMeCount;
	private int photoRequestCount;

	public void clear() {
		newMessageCount = 0;
		newMatchCount = 0;
		newMomentCount = 0;
		newLikeMeCount = 0;
		newNotificationCount = 0;
		newFlirtMeCount = 0;
		newFollowMeCount = 0;
		newViewedMeCount = 0;
		photoRequestCount = 0;
	}

	/**
	 * The like-me count is in both the connection and history totals, so it is counted twice here.
	 * For example, viewed 1, flirt 2, like 3 and match 4 give 6 + 7 = 13.
	 */
	public int getNewBadgeCount() {
		return getNewConnectionCount() + getNewHistoryCount();
	}

	public int getNewConnectionCount() {
		return newViewedMeCount + newFlirtMeCount + newLikeMeCount;
	}

	public int getNewFlirtMeCount() {
		return newFlirtMeCount;
	}

	public int getNewFollowMeCount() {
		return newFollowMeCount;
	}

	public int getNewHistoryCount() {
		return newLikeMeCount + newMatchCount;
	}

	public int getNewLikeMeCount() {
		return newLikeMeCount;
	}

	public int getNewMatchCount() {
		return newMatchCount;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public int getNewMomentCount() {
		return newMomentCount;
	}

	public int getNewNotificationCount() {
		return newNotificationCount;
	}

	public int getNewViewedMeCount() {
		return newViewedMeCount;
	}

	public int getPhotoRequestCount() {
		return photoRequestCount;
	}

	/**
	 * A null or empty object returns early, leaving the counts unchanged and posting no event.
	 * Otherwise optInt turns any absent key into 0, so a category missing from the payload is
	 * reset, not kept. The JSON keys ("likeme", "viewedme", "flirt") differ from TYPE_NAMES
	 * spellings.
	 */
	public void initData(final JSONObject obj) {
		if (AppHelper.isEmptyValue(obj)) {
			return;
		} else {
			newMessageCount = obj.optInt("message");
			newMatchCount = obj.optInt("match");
			newMomentCount = obj.optInt("moment");
			newLikeMeCount = obj.optInt("likeme");
			newFlirtMeCount = obj.optInt("flirt");
			newViewedMeCount = obj.optInt("viewedme");
			newFollowMeCount = obj.optInt("follow");
			newNotificationCount = obj.optInt("notification");
			photoRequestCount = obj.optInt("req");
		}

		EventBus.getDefault().post(new Gap());
	}

	/**
	 * Never goes below zero; a call at 0 does nothing.
	 */
	public void reducePhotoRequestCount() {
		if (this.photoRequestCount > 0) {
			this.photoRequestCount--;
		}
	}

	public void setNewFlirtMeCount(int newFlirtMeCount) {
		this.newFlirtMeCount = newFlirtMeCount;
	}

	public void setNewFollowMeCount(int newFollowMeCount) {
		this.newFollowMeCount = newFollowMeCount;
	}

	public void setNewLikeMeCount(int newLikeMeCount) {
		this.newLikeMeCount = newLikeMeCount;
	}

	public void setNewMatchCount(int newMatchCount) {
		this.newMatchCount = newMatchCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public void setNewMomentCount(int newMomentCount) {
		this.newMomentCount = newMomentCount;
	}

	public void setNewNotificationCount(int newNotificationCount) {
		this.newNotificationCount = newNotificationCount;
	}

	public void setNewViewedMeCount(int newViewedMeCount) {
		this.newViewedMeCount = newViewedMeCount;
	}

	public void setPhotoRequestCount(int photoRequestCount) {
		this.photoRequestCount = photoRequestCount;
	}

	/**
	 * Only seven codes are handled. TYPE_FOLLOWER writes the follow-me counter, while TYPE_FOLLOW,
	 * TYPE_MOMENT, TYPE_REQ, TYPE_MY_LIKE and any unknown code fall to default and change nothing.
	 */
	public void setValue(final int type, final int count) {
		switch (type) {
		case TYPE_MESSAGE:
			newMessageCount = count;
			break;
		case TYPE_LIKE_ME:
			newLikeMeCount = count;
			break;
		case TYPE_FLIRT:
			newFlirtMeCount = count;
			break;
		case TYPE_MATCH:
			newMatchCount = count;
			break;
		case TYPE_VIEWED_ME:
			newViewedMeCount = count;
			break;
		case TYPE_FOLLOWER:
			newFollowMeCount = count;
			break;
		case TYPE_NOTIFICATION:
			newNotificationCount = count;
			break;
		default:
			break;
		}
	}

}
