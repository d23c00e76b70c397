/*
 * Holds one chat message: its participants, text, timestamp string, type code and send or read
 * state. The constructors set every string to "" so that equals and hashCode can dereference them.
 * When both messages carry a positive id, equality compares ids only. Otherwise it compares
 * sender, receiver, text and whether the parsed times lie within three seconds. This lets a
 * message with no id yet match a stored copy of itself.
 */
package com.altavel.dating.bbw.wink.model;


import java.io.Serializable;
import java.util.Date;

import com.altavel.dating.bbw.wink.tool.DateTimeUtils;
public class ChatMessage implements Serializable {
	public enum Status {
		WILL_SEND, SENDED, SENDED_FAIL, UNREAD, READED;
	}

	public static final String DEAL_STATUS = "deal_status";
	public static final String EXTENDED = "extended";
	public static final String ID = "msgid";
	public static final String IS_READ = "is_read";
	public static final String MESSAGE = "message";
	public static final String RECEIVER = "receiver";
	public static final String SENDER = "sender";
	public static final String TIME = "time";
	public static final String TYPE = "type";
	/**
	 * Values for the type field. The no-argument constructor starts every message as TYPE_TEXT.
	 */
	public static final int TYPE_APPROVE = 5;
	public static final int TYPE_PHOTO = 2;
	public static final int TYPE_REJECT = 6;
	public static final int TYPE_REQUEST = 4;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_VOICE = 3;
	public static final String VOICE_STATUS = "voice_status";

	private static final long serialVersionUID = 266224596893L;
	private int deal_status;
	private long id;
	private String message;
	private String receiver;
	private String sender;
	private String stanzaId;
	/**
	 * Not set by either constructor, so it stays null until setStatus is called.
	 */
	private Status status;
	private String time;
	private int type;
	private int voice_status;
	private int voiceLength;

	public ChatMessage() {
		sender = "";
		receiver = "";
		message = "";
		time = "";
		type = TYPE_TEXT;
		voiceLength = 1;
		voice_status = 0;
		deal_status = 1;
		stanzaId = "";
		id = 0;
	}

	/**
	 * Calls this() first so the defaults for type, voice length and deal status apply before the
	 * given fields are set.
	 */
	public ChatMessage(long id, String sender, String receiver,
			String message, String time) {
		this();
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.message = message;
		this.time = time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChatMessage)) {
			return false;
		}

		ChatMessage tCurMsg = (ChatMessage) o;
		// For example, ids 5 and 5 are equal even if their text differs. Ids 5 and 0 fall through
		// to the field comparison below.
		if (id > 0 && tCurMsg.id > 0) {
			return id == tCurMsg.id;
		}

		boolean timeResult = false;
		try {
			// If either time fails to parse, for example the default "", the exception is
			// swallowed and timeResult stays false, so the messages are unequal. Times 12:00:00
			// and 12:00:02 differ by 2000 ms and pass; a gap of exactly 3000 ms fails.
			Date date1 = DateTimeUtils.dateTimeFormat.parse(time);
			Date date2 = DateTimeUtils.dateTimeFormat.parse(tCurMsg.getTime());
			long timeDifferent = Math.abs(date1.getTime() - date2.getTime());
			timeResult = timeDifferent < 3 * 1000;

		} catch (Exception e) {

		}

		return sender.equals(tCurMsg.getSender())
				&& receiver.equals(tCurMsg.getReceiver())
				&& message.equals(tCurMsg.getMessage()) && timeResult;
	}

	public int getDeal_status() {
		return deal_status;
	}

	public long getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getSender() {
		return sender;
	}

	public String getStanzaId() {
		return stanzaId;
	}

	public Status getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}

	public int getType() {
		return type;
	}

	public int getVoiceLength() {
		return voiceLength;
	}

	public int getVoice_status() {
		return voice_status;
	}

	@Override
	public int hashCode() {
		// Ignores id and time, so messages with the same three strings share a hash bucket.
		return sender.hashCode() + receiver.hashCode() + message.hashCode();
	}

	public void setDeal_status(int deal_status) {
		this.deal_status = deal_status;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setStanzaId(String stanzaId) {
		this.stanzaId = stanzaId;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVoiceLength(int voiceLength) {
		this.voiceLength = voiceLength;
	}

	public void setVoice_status(int voice_status) {
		this.voice_status = voice_status;
	}
}
