/*
 * Models one moment post: its author, text, counters, location, photo URLs and liker list, built
 * from a server JSON object by initData. initData reads author fields either from a nested
 * "author" object or from flat top-level keys. When the main id key is empty it falls back to
 * "_id". The constructor creates empty lists and initData only appends to them, so calling it
 * twice on one instance piles up duplicate photos and likers.
 */
package com.altavel.dating.bbw.wink.model;

import android.util.Log;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Blog implements Serializable {

	/**
	 * A fixed id keeps earlier serialized Blog objects readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1204795426945L;

	// json key fields
	public static final String AUTHOR = "author";
	public static final String COMMENT_COUNT = "comment_count";
	public static final String CONTENT = "text";
	public static final String CREATE_TIME = "create_time";
	public static final String DISTANCE = "distance";

	public static final String ID = "moment_id";

	public static final String IS_FOLLOWED = "is_followed";
	public static final String LIKED = "is_liked";
	public static final String LIKE_COUNT = "likes";
	public static final String LIKE_DETAIL = "liked_list";

	public static final String LOCATION = "location";
	public static final String PHOTO = "photo_new";

	public static final String SENDER_AVATAR = "headimg";

	/**
	 * Read only in the nested-author branch of initData; flat payloads leave gender at 0.
	 */
	public static final String SENDER_GENDER = "author_gender";
	public static final String SENDER_ID = "by";

	public static final String SENDER_NICK = "nickname";
	public static final String SENDER_VIP = "is_vip";
	public static final String TITLE = "title";

	private int commentCount;
	private String content;
	private long createTime;
	private double distance;
	private boolean isLiked;
	private int likeCount;
	private List<User> likerList;
	private String location;

	private String momentId;
	private List<String> momentImageList;

	private String senderAvatar;
	private int senderGender;
	private String senderId;
	private String senderNick;
	private boolean isSenderVip = false;
	/**
	 * Set by initData only when "verify_status" equals 4; any other value or a missing key gives
	 * false.
	 */
	private boolean isSenderVerified = false;
	public boolean isSenderVerified() {
		return isSenderVerified;
	}

	public void setSenderVerified(boolean isSenderVerified) {
		this.isSenderVerified = isSenderVerified;
	}

	private String title;
	private boolean isFollowed = false;
	/**
	 * Stays true when "is_processed" is absent, because initData uses 1 as the fallback.
	 */
	private boolean isProcessed = true;
	/**
	 * initData never touches this; only setFollowShow changes it from its true default.
	 */
	private boolean isFollowShow = true;

	public Blog() {
		likerList = new ArrayList<User>();
		momentImageList = new ArrayList<String>();
	}

	public void addLiker(final User user) {
		likerList.add(user);
	}

	public void addMomentImage(final String url) {
		momentImageList.add(url);
	}

	public int getCommentCount() {
		return commentCount;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public double getDistance() {
		return distance;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public List<User> getLikerList() {
		return likerList;
	}

	public String getLocation() {
		return location;
	}

	public String getMomentId() {
		return momentId;
	}

	/**
	 * If the field is null, this creates and stores a new empty list, so callers always get a list
	 * they can add to. getLikerList has no such guard and returns null after setLikerList(null).
	 */
	public List<String> getMomentImageList() {
		if (momentImageList == null) {
			momentImageList = new ArrayList<String>();
		}
		return momentImageList;
	}

	public String getSenderAvatar() {
		return senderAvatar;
	}

	public int getSenderGender() {
		return senderGender;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getSenderNick() {
		return senderNick;
	}

	public String getTitle() {
		return title;
	}

	public void initData(final JSONObject obj) {
		if (AppHelper.isEmptyValue(obj)) {
			return;
		}

		// optString returns "" for a missing key, which is what makes the "_id" fallback below
		// trigger.
		setMomentId(obj.optString(ID));
		if (AppHelper.isEmptyValue(momentId)) {
			setMomentId(obj.optString("_id"));
		}

		// get sender object
		final JSONObject authorObj = obj.optJSONObject(AUTHOR);
		// In this branch the avatar is overwritten only when its key exists, so an earlier value
		// survives. Gender and the followed flag are read only here.
		if (!AppHelper.isEmptyValue(authorObj)) {
			setSenderId(authorObj.optString("user_id"));
			if (AppHelper.isEmptyValue(senderId)) {
				setSenderId(authorObj.optString("_id"));
			}
			setSenderGender(authorObj.optInt(SENDER_GENDER));
			setSenderNick(authorObj.optString(SENDER_NICK));
			// Any positive integer counts as VIP; 0 or a missing key means not VIP.
			setSenderVip(authorObj.optInt(SENDER_VIP, 0) > 0);
			setSenderVerified(authorObj.optInt("verify_status", 0)==4); 
			if (authorObj.has(SENDER_AVATAR)) {
				setSenderAvatar(authorObj.optString(SENDER_AVATAR));
			}
			setFollowed(authorObj.optInt(IS_FOLLOWED, 0) > 0);
		} else {
			// Flat layout: the sender id comes from "by", and avatar is always set, "" if absent.
			// Gender and followed are not read.
			setSenderId(obj.optString(SENDER_ID));
			setSenderNick(obj.optString(SENDER_NICK));
			setSenderAvatar(obj.optString(SENDER_AVATAR));
			setSenderVip(obj.optInt(SENDER_VIP, 0) > 0);
			setSenderVerified(obj.optInt("verify_status", 0)==4);
		}

		// get other info
		setContent(obj.optString(CONTENT));
		setLikeCount(obj.optInt(LIKE_COUNT, 0));
		setLiked(obj.optInt(LIKED, 0) > 0);
		setCommentCount(obj.optInt(COMMENT_COUNT, 0));
		setCreateTime(obj.optLong(CREATE_TIME));
		setIsProcessed(obj.optInt("is_processed", 1) > 0);
		
		setLocation(obj.optString(LOCATION));
		// A missing distance becomes 0.
		setDistance(obj.optDouble(DISTANCE, 0));

		// get photo list
		final JSONArray photoArray = obj.optJSONArray(PHOTO);
		if (!AppHelper.isEmptyValue(photoArray)) {
			for (int i = 0; i < photoArray.length(); i++) {
				addMomentImage(photoArray.optString(i));
			}
		}

		// get liker list
		final JSONArray likerArray = obj.optJSONArray(LIKE_DETAIL);
		if (!AppHelper.isEmptyValue(likerArray)) {
			// optJSONObject returns null for a non-object entry, so the next optString call
			// throws. The catch logs it; likers added before the bad entry stay, and the rest are
			// skipped. Gender falls back to 1 when absent.
			try {
				for (int i = 0; i < likerArray.length(); i++) {
					final JSONObject information = likerArray.optJSONObject(i);
					addLiker(new User(information.optString("_id"),
							information.optString("nickname"), information
									.optString("headimg"), information
									.optInt("gender", 1)));
				}
			} catch (Exception e) {
				Log.e("MomentObj", "Init liker array failed", e);
			}
		}
	}

	public boolean isFollowShow() {
		return isFollowShow;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public boolean isProcessed() {
		return isProcessed;
	}

	public boolean isSenderVip() {
		return isSenderVip;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setFollowShow(boolean isFollowShow) {
		this.isFollowShow = isFollowShow;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public void setIsProcessed(boolean isProcessed) {
		this.isProcessed = isProcessed;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public void setLikerList(List<User> likerList) {
		this.likerList = likerList;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setMomentId(String momentId) {
		this.momentId = momentId;
	}

	public void setSenderAvatar(String senderAvatar) {
		this.senderAvatar = senderAvatar;
	}

	public void setSenderGender(int senderGender) {
		this.senderGender = senderGender;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void setSenderNick(String senderNick) {
		this.senderNick = senderNick;
	}

	public void setSenderVip(boolean isSenderVip) {
		this.isSenderVip = isSenderVip;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
