/*
 * Models one comment on a moment, filled from a server JSON object by initData. Missing string
 * keys become "" and a missing time becomes 0. Null or empty input leaves every field as it was.
 */
package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class BlogComment implements Serializable {

	private static final long serialVersionUID = 320427545629L;

	public static final String CONTENT = "content";
	public static final String CREATE_TIME = "create_time";
	/**
	 * The id key is "id" here, not the "moment_id"/"_id" pair that Blog uses.
	 */
	public static final String ID = "id";
	public static final String SENDER_AVATAR = "headimg";
	public static final String SENDER_ID = "by";
	public static final String SENDER_NICK = "nickname";

	private String commentId;
	private String content;
	private long createTime;
	private String replyAt;
	private String senderAvatar;
	private String senderId;
	private String senderNick;

	public String getCommentId() {
		return commentId;
	}

	public String getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getReplyAt() {
		return replyAt;
	}

	public String getSenderAvatar() {
		return senderAvatar;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getSenderNick() {
		return senderNick;
	}

	public void initData(final JSONObject obj) {
		if (AppHelper.isEmptyValue(obj)) {
			return;
		}

		setCommentId(obj.optString(ID));
		setSenderId(obj.optString(SENDER_ID));
		setSenderNick(obj.optString(SENDER_NICK));
		setContent(obj.optString(CONTENT));
		setCreateTime(obj.optLong(CREATE_TIME));

		// get reply at nickname
		final JSONObject atObj = obj.optJSONObject("at_user");
		// replyAt is set only when "at_user" is a non-empty object; otherwise it keeps its
		// previous value, null on a new instance.
		if (!AppHelper.isEmptyValue(atObj)) {
			setReplyAt(atObj.optString(SENDER_NICK));
		}

		// Unlike the other fields, the avatar stays null rather than "" when its key is absent.
		if (obj.has(SENDER_AVATAR)) {
			setSenderAvatar(obj.optString(SENDER_AVATAR));
		}
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setReplyAt(String replyAt) {
		this.replyAt = replyAt;
	}

	public void setSenderAvatar(String senderAvatar) {
		this.senderAvatar = senderAvatar;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void setSenderNick(String senderNick) {
		this.senderNick = senderNick;
	}
}
