package com.altavel.dating.bbw.wink.model;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.tool.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Chat with one contact, holding its messages and unread count. Several methods dereference
 * contact without a check, so it must not be null when they are called.
 */
public class Conversation {
	private Friend contact;
	private boolean isChating;
	private List<ChatMessage> messageList;
	private int unreadMessageNumber;

	public Conversation(String senderId) {
		messageList = new ArrayList<ChatMessage>();
		unreadMessageNumber = 0;
		isChating = false;
		contact = new Friend();
		contact.setId(senderId);
	}

	public Conversation(Friend user) {
		messageList = new ArrayList<ChatMessage>();
		unreadMessageNumber = 0;
		isChating = false;
		this.contact = user;
		if (contact != null) {
			unreadMessageNumber = contact.getUnreadNumber();
		} 
	}

	/**
	 * Existing messages are merged into the caller's list, which gets modified, then deduplicated
	 * through ChatMessage.equals/hashCode and sorted oldest first. Order among equal times is not
	 * preserved.
	 */
	private void setAndSortMessages(final List<ChatMessage> messages) {
		messages.addAll(this.messageList);

		List<ChatMessage> tDistinctMessages = new ArrayList<ChatMessage>(
				new HashSet<ChatMessage>(messages));
		Collections.sort(tDistinctMessages, new Comparator<ChatMessage>() {

			@Override
			public int compare(ChatMessage lhs, ChatMessage rhs) {
				Date date1 = DateUtils.parseDate(lhs.getTime());
				Date date2 = DateUtils.parseDate(rhs.getTime());
				// If a date fails to parse, both times stay 0 or keep only the first value, so
				// unparseable messages compare as equal.
				long startTime = 0;
				long endTime = 0;

				try {
					startTime = date1.getTime();
					endTime = date2.getTime();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (startTime == endTime) {
					return 0;
				} else if (endTime > startTime) {
					return -1;
				}

				return 1;
			}
		});

		this.messageList.clear();
		this.messageList.addAll(tDistinctMessages);
	}

	public void addAllMessages(final List<ChatMessage> messages) {
		if (messages != null) {
			setAndSortMessages(messages);
		}
	}

	public void addMessage(final int index, final ChatMessage message) {
		if (message != null) {
			messageList.add(index, message);
		}
	}

	/**
	 * Appends without sorting and makes this message the contact's last message; the indexed
	 * overload does neither.
	 */
	public void addMessage(final ChatMessage message) {
		if (message != null) {
			messageList.add(message);
			contact.setLastMessage(message);
		}
	}

	public void addUnreadMessageNumber() {
		unreadMessageNumber++;
		contact.setUnreadNumber(unreadMessageNumber);
	}

	public void clearMessages() {
		messageList.clear();
	}

	public Friend getContact() {
		return contact;
	}

	public List<ChatMessage> getMessageList() {
		return messageList;
	}

	public int getUnreadMessageNumber() {
		return unreadMessageNumber;
	}

	public String getUserId() {
		return contact.getId();
	}

	public boolean isChating() {
		return isChating;
	}

	/**
	 * A missing contact counts as locked.
	 */
	public boolean isLocked() {
		if (contact == null) {
			return true;
		}

		return contact.isLocked();
	}

	public void markAllMessagesRead() {
		this.unreadMessageNumber = 0;
		contact.setUnreadNumber(0);
	}

	/**
	 * Never drops below zero, and keeps the contact's stored count in step.
	 */
	public void markSingleMessageRead() {
		if (unreadMessageNumber > 0) {
			this.unreadMessageNumber--;
			contact.setUnreadNumber(unreadMessageNumber);
		}
	}

	public void setChating(final boolean isChating) {
		this.isChating = isChating;
	}

	public void setContact(final Friend contact) {
		this.contact = contact;
		if (contact != null) {
			unreadMessageNumber = contact.getUnreadNumber();
		}
	}

	public void setUnreadMessageNumber(final int unreadMessageNumber) {
		this.unreadMessageNumber = unreadMessageNumber;
		contact.setUnreadNumber(unreadMessageNumber);
	}

	public void unlock() {
		if (contact != null) {
			contact.setLocked(false);
			BBWinkApp.getChatDatabase().unlockFriend(contact.getId());
		}
	}

}
