/*
 * Stores chat contacts (rows in the friend table) and chat messages in a local SQLite database,
 * and looks up places from a country table and from child tables named by the caller. Each method
 * that touches the database calls acquire() first and release() in a finally block, both from the
 * parent class, and works through the inherited database handle. Each write runs one insert,
 * replace, update or delete inside a transaction. The chat methods match friend reads to the
 * signed-in account from UserProfileManager and match messages by sender and receiver ids. In the
 * chat methods, failures are mostly logged and turned into null, -1, false or an empty list, while
 * the location lookups let exceptions pass to the caller.
 */
package com.altavel.dating.bbw.wink.cache;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.altavel.dating.bbw.wink.UserProfileManager;
import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.model.Friend;
import com.altavel.dating.bbw.wink.model.LocationNode;
import com.altavel.dating.bbw.wink.tool.AppHelper;
import com.altavel.dating.bbw.wink.tool.ProfileHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 聊天会话数据库
 */
public class ChatDatabase extends DatabaseManager {
    /**
     * 构造函数
     *
     * @param context app context
     */
    public ChatDatabase(Context context) {
        super(context);
    }

    /**
     * 保存匹配信息
     *
     * @param friend 匹配信息
     */
    public void saveFriend(Friend friend) {
        // Writes one friend row with replace, so a row that conflicts on a unique or primary key
        // is removed and inserted again rather than duplicated. Because SQLite's REPLACE deletes
        // the old row, any column not put below takes its default value instead of keeping its
        // earlier one. Failures are only logged; the caller gets no result.
        try {
            acquire();           //获得数据库
            ContentValues values = new ContentValues();
            values.put("uid", friend.getId());
            // The account column ties the row to the signed-in user, and the read methods filter
            // on it, while unlockFriend, updateFriend, setFriendTopTime and deleteFriend match on
            // uid alone.
            values.put("account", UserProfileManager.getInstance().getUserInfo().getId());
            values.put("nickname", friend.getNickname());
            values.put("gender", friend.getGender());
            values.put("vip_status", friend.getVipStatus());
            values.put("verify_status", friend.getVerifyStatus());
            values.put("deal_status", friend.getDeal_status());
            // active is the inverse of locked: a locked friend is stored as 0, and the read
            // methods set locked when active == 0.
            values.put("active", friend.isLocked() ? 0 : 1);

            // Head image and match time are written only when non-empty, and top_time only when
            // positive, so a top time of 0 leaves that column out of the replaced row.
            if (!AppHelper.isEmptyValue(friend.getHeadImage())) {
                values.put("headimg", friend.getHeadImage());
            }

            if (!AppHelper.isEmptyValue(friend.getMatchTime())) {
                values.put("match_time", friend.getMatchTime());
            }

            if (friend.getTopTime() > 0) {
                values.put("top_time", friend.getTopTime());
            }

            // endTransaction in finally commits only if setTransactionSuccessful was reached, so
            // an exception thrown by replace rolls the write back.
            database.beginTransaction();
            database.replace("friend", null, values);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Save contact " + friend.getNickname() + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();     //释放数据库
        }
    }

    /**
     * 保存消息
     *
     * @param message 消息
     * @return 条目ID, -1表示保存失败
     */
    public long insertMessage(ChatMessage message) {
        // Returns -1 for an empty message, for a non-zero id that is already stored, or on any
        // error; otherwise it returns the row id given by replace.
        if (AppHelper.isEmptyValue(message)) {
            return -1;
        }

        // An id of 0 skips the duplicate check, so such messages are always written. For a
        // non-zero id, getMessage runs its own acquire/release before this method acquires the
        // database; for example, if id 42 is already stored, getMessage(42) is non-null and the
        // method returns -1 without writing.
        long messageId = message.getId();
        if ((messageId != 0) && (getMessage(messageId) != null)) {
            return -1;
        }

        try {
            acquire();    //获得数据库
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("msgid", message.getId());
            values.put("sender", message.getSender());
            values.put("receiver", message.getReceiver());
            values.put("message", message.getMessage());
            values.put("time", message.getTime());
            values.put("type", message.getType());
            values.put("deal_status", message.getDeal_status());
            values.put("voice_status", message.getVoice_status());
            // Encodes status into is_read: READED and SENDED become 1, SENDED_FAIL becomes -1, and
            // anything else becomes 0. getChatHistory decodes 1 as READED, so a message saved as
            // SENDED reads back as READED.
            if (message.getStatus() == ChatMessage.Status.READED
                    || message.getStatus() == ChatMessage.Status.SENDED) {  //对方发送的已读消息、自己发送的消息，都是已读
                values.put("is_read", 1);
            } else if (message.getStatus() == ChatMessage.Status.SENDED_FAIL) {  //消息发送失败，记录为-1
                values.put("is_read", -1);
            } else {
                values.put("is_read", 0);   //对方发送的未读消息，都是未读消息
            }

            // extended holds JSON that repeats the type and, for type 3 only, adds voice_length,
            // such as {"type":3,"voice_length":7} for a voice message of length 7.
            JSONObject extendInfo = new JSONObject();
            extendInfo.put("type", message.getType());
            if (message.getType() == 3) {   //语音消息需要记录时长
                extendInfo.put("voice_length", message.getVoiceLength());
            }
            values.put("extended", extendInfo.toString());

            // replace returns the new row id, or -1 when the write fails, and that value goes
            // straight back to the caller.
            long id = database.replace("message", null, values);
            database.setTransactionSuccessful();

            return id;
        } catch (Exception ex) {
            Log.w(TAG, "Insert message failed, message: " + message.getMessage()
                    + "sender: " + message.getSender());
            return -1;
        } finally {
            database.endTransaction();
            release();   //释放数据库
        }
    }

    /**
     * 解锁匹配
     *
     * @param uid 匹配的ID
     */
    public void unlockFriend(String uid) {
        // Sets active to 1 on every friend row with this uid, whatever account it belongs to. A
        // uid with no row changes nothing, and nothing is reported.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("active", 1);
            String[] whereArgs = new String[]{uid};
            database.beginTransaction();
            database.update("friend", values, "uid = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Unlock friend  id#" + uid + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 更新匹配
     *
     * @param friend 匹配信息
     */
    public void updateFriend(Friend friend) {
        // Overwrites the profile columns of existing rows with this uid, writing headimg even when
        // it is empty, and also sets is_match and available, which saveFriend does not write. If
        // no row matches, nothing is inserted.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("nickname", friend.getNickname());
            values.put("headimg", friend.getHeadImage());
            values.put("vip_status", friend.getVipStatus());
            values.put("verify_status", friend.getVerifyStatus());
            values.put("deal_status", friend.getDeal_status());
            values.put("is_match", friend.getIs_match());
            values.put("available", friend.getAvailable());

            String[] whereArgs = new String[]{friend.getId()};
            database.beginTransaction();
            database.update("friend", values, "uid = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "update friend  id#" + friend.getId() + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 解锁全部匹配
     */
    public void unlockAllFriends() {
        // The where clause is empty, so the update has no WHERE and every row in the friend table
        // becomes active, across all accounts.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("active", 1);
            database.beginTransaction();
            database.update("friend", values, "", null);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Unlock all friends failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 更新消息交易状态
     *
     * @param msgId      消息ID
     * @param dealStatus 交易状态
     */
    public void updateMessageDealStatus(String msgId, int dealStatus) {
        // Matches on msgid alone, so every message row with that id changes, whatever its sender.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("deal_status", dealStatus);
            String[] whereArgs = new String[]{msgId};
            database.beginTransaction();
            database.update("message", values, "msgid = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Update DealStatus for message id #" + msgId + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 更新消息语音状态
     *
     * @param sender     发送者ID
     * @param id         消息ID
     * @param dealStatus 语音状态
     */
    public void updateMessageVoiceStatus(String sender, String id, int dealStatus) {
        // The voice status change is limited to rows that match both the sender and the msgid.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("voice_status", dealStatus);
            String[] whereArgs = new String[]{sender, id};
            database.beginTransaction();
            database.update("message", values, "sender = ? AND msgid = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Update VoiceStatus for message msgId #" + id + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 更新消息交易状态
     *
     * @param sender     发送者ID
     * @param type       消息类型
     * @param dealStatus 交易状态
     */
    public void updateMessageDealStatusByType(String sender, String type, int dealStatus) {
        // Sets the deal status on every message of the given type from this sender in one update,
        // not on a single message.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("deal_status", dealStatus);
            String[] whereArgs = new String[]{sender, type};
            database.beginTransaction();
            database.update("message", values, "sender = ? AND type = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Update DealStatus for message type #" + type + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 设置匹配的置顶时间
     *
     * @param uid    匹配的ID
     * @param active 置顶时间
     */
    public void setFriendTopTime(String uid, long active) {
        // The active parameter is the value written to top_time. The read methods return it with
        // getLong, and saveFriend writes it only when it is positive.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("top_time", active);
            String[] whereArgs = new String[]{uid};
            database.beginTransaction();
            database.update("friend", values, "uid = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Make friend  id#" + uid + " top failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 对方是否是我的匹配
     *
     * @param otherSideId 对方的ID
     * @return true表示对方是我的匹配
     */
    public boolean hasFriend(String otherSideId) {
        // Runs a full getFriend lookup limited to the current account; a failed query also gives
        // false, because getFriend returns null on error.
        return getFriend(otherSideId) != null;
    }

    /**
     * 标注消息已读或未读
     *
     * @param id     需要标注的消息
     * @param isRead 是否已读
     */
    public void markMessageRead(String id, int isRead) {
        // isRead uses the same encoding as insertMessage: 1 for read, 0 for unread, -1 for a
        // failed send.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("is_read", isRead);
            String[] whereArgs = new String[]{id};
            database.beginTransaction();
            database.update("message", values, "msgid = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Mark read for message #" + id + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 标注对方消息已读
     *
     * @param withId 需要标注消息的作者
     */
    public void markChatRead(String withId) {
        // Changes only incoming rows from withId to the current user that still have is_read 0.
        // Rows at -1 or already at 1, and messages the current user sent, are left as they are.
        try {
            acquire();
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            String[] whereArgs = new String[]{withId, UserProfileManager.getInstance().getUserInfo().getId()};
            database.beginTransaction();
            database.update("message", values, "sender = ? AND receiver = ? AND is_read = 0", whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Mark read for " + withId + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 获取最后一条消息
     *
     * @param myWithId 对方ID
     * @return 最后一条消息
     */
    public ChatMessage getLastMessage(String myWithId) {
        ChatMessage lastMsg = null;
        Cursor cursor = null;

        try {
            acquire();
            // The arguments pair with the two clauses: the first pair covers messages from the
            // other side to the current user, the second from the current user to them.
            String[] whereArgs = new String[]{myWithId, UserProfileManager.getInstance().getUserInfo().getId(), UserProfileManager.getInstance().getUserInfo().getId(), myWithId};
            // The inner query picks the msgid of the newest message in either direction. The outer
            // query returns the rows with that msgid, and only the first row is read.
            cursor = database.rawQuery("SELECT msgid, sender, receiver, message, time, extended,deal_status "
                            + "FROM message WHERE msgid IN (SELECT msgid FROM message WHERE "
                            + "(sender = ? AND receiver = ?) OR (sender = ? AND receiver = ?) "
                            + "ORDER BY time DESC LIMIT 1)",
                    whereArgs);
            if ((cursor != null) && cursor.moveToNext()) {
                // The message is built from the first five columns, with time kept as a string.
                // The type falls back to 1 when the JSON has no type field, and a JSON parse
                // failure is only logged.
                lastMsg = new ChatMessage(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4));
                try {
                    JSONObject extendInfo = new JSONObject(cursor.getString(5));
                    lastMsg.setType(extendInfo.optInt("type", 1));
                } catch (Exception e) {
                    Log.e(TAG, "Parse extra info of last message failed, msgid:" + lastMsg.getId(), e);
                }
                // deal_status is read after the JSON step, so it is still set when parsing failed.
                lastMsg.setDeal_status(cursor.getInt(6));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed get message for " + myWithId + ": " + ex.getMessage());
            lastMsg = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }

        return lastMsg;
    }

    /**
     * 获取全部匹配信息
     *
     * @return 匹配信息列表
     */
    public List<Friend> getAllFriends() {
        // Returns an empty list, never null, when there are no friends or the query fails. A
        // failure partway through leaves the friends read so far in the list.
        List<Friend> contactsList = new ArrayList<Friend>();
        Cursor cursor = null;
        try {
            acquire();
            String[] selectionArgs = new String[]{UserProfileManager.getInstance().getUserInfo().getId()};
            cursor = database.rawQuery("SELECT uid, nickname, headimg, birthday, gender, match_time, active, vip_status, top_time,deal_status,available FROM friend WHERE account = ?",
                    selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column indexes follow the SELECT list: 0 uid, 1 nickname, 2 headimg, 3
                    // birthday, 4 gender, 5 match_time, 6 active, 7 vip_status, 8 top_time, 9
                    // deal_status, 10 available.
                    Friend contact = new Friend(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(4));
                    contact.setMatchTime(cursor.getString(5));
                    contact.setVipStatus(cursor.getInt(7));
                    contact.setLocked(cursor.getInt(6) == 0);
                    // Age is not stored; ProfileHelper computes it from the birthday string each
                    // time a row is read.
                    int age = ProfileHelper.calculateAge(cursor.getString(3));
                    contact.setAge(age);
                    contact.setTopTime(cursor.getLong(8));
                    contact.setDeal_status(cursor.getInt(9));
                    contact.setAvailable(cursor.getInt(10));
                    contactsList.add(contact);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get all friends failed: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }

        return contactsList;
    }

    /**
     * 获取给定ID的匹配信息
     *
     * @param uid 匹配ID
     * @return 匹配信息
     */
    public Friend getFriend(String uid) {
        // Looks up by uid and the current account, so a friend saved under another account returns
        // null, as does any query error.
        Cursor cursor = null;
        Friend contact = null;
        try {
            acquire();
            String[] selectionArgs = new String[]{uid, UserProfileManager.getInstance().getUserInfo().getId()};
            // uid is not selected here because it comes from the argument, so each index is one
            // lower than in getAllFriends; for example, gender is index 3 here and 4 there.
            cursor = database.rawQuery("SELECT nickname, headimg, birthday, gender, match_time, active, vip_status, top_time,deal_status,available FROM friend WHERE uid = ? AND account = ?",
                    selectionArgs);
            if ((cursor != null) && cursor.moveToNext()) {
                contact = new Friend(uid, cursor.getString(0), cursor.getString(1), cursor.getInt(3));
                contact.setMatchTime(cursor.getString(4));
                contact.setVipStatus(cursor.getInt(6));
                contact.setLocked(cursor.getInt(5) == 0);
                int age = ProfileHelper.calculateAge(cursor.getString(2));
                contact.setAge(age);
                contact.setTopTime(cursor.getLong(7));
                contact.setDeal_status(cursor.getInt(8));
                contact.setAvailable(cursor.getInt(9));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get friend by id " + uid + " failed: " + ex.getMessage());
            contact = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }

        return contact;
    }

    /**
     * 获取给定名字的匹配信息
     *
     * @param nickname 用户昵称
     * @return 匹配信息列表
     */
    public List<Friend> searchFriends(String nickname) {
        List<Friend> contactsList = new ArrayList<Friend>();
        Cursor cursor = null;
        try {
            acquire();

            // Two values are bound in order: the nickname fills the parameter inside the LIKE
            // pattern and the account id fills the final ?. The pattern wraps the nickname in % on
            // both sides, so "ann" matches a nickname such as "Joanna".
            String[] selectionArgs = new String[] { nickname, UserProfileManager.getInstance().getUserInfo().getId() };
            cursor = database.rawQuery("SELECT uid, headimg, birthday, gender, match_time, active, vip_status, top_time,deal_status,available,nickname FROM friend WHERE nickname LIKE '%' || :keyword || '%' AND account = ?",
                selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // nickname is selected last in this query, so it is read from index 10 and
                    // headimg moves to index 1.
                    Friend contact = new Friend(cursor.getString(0), cursor.getString(10), cursor.getString(1), cursor.getInt(3));
                    contact.setMatchTime(cursor.getString(4));
                    contact.setVipStatus(cursor.getInt(6));
                    contact.setLocked(cursor.getInt(5) == 0);
                    int age = ProfileHelper.calculateAge(cursor.getString(2));
                    contact.setAge(age);
                    contact.setTopTime(cursor.getLong(7));
                    contact.setDeal_status(cursor.getInt(8));
                    contact.setAvailable(cursor.getInt(9));
                    contactsList.add(contact);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get friend by name " + nickname + " failed: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }

        return contactsList;
    }

    /**
     * 获取给定ID的消息
     *
     * @param id 消息ID
     * @return 消息
     */
    public ChatMessage getMessage(long id) {
        // Reads only the base columns, so the returned message has no type, read state or deal
        // status set from the row. insertMessage uses it only to check whether an id exists.
        // Returns null when no row matches or the query fails.
        Cursor cursor = null;
        ChatMessage msg = null;
        try {
            acquire();
            String[] selectionArgs = new String[]{Long.valueOf(id).toString()};
            cursor = database.rawQuery("SELECT msgid, sender, receiver, message, time FROM message WHERE msgid = ?",
                    selectionArgs);
            if ((cursor != null) && cursor.moveToNext()) {
                msg = new ChatMessage(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4));
            }
        } catch (Exception ex) {
            Log.e(TAG, "Get message by id " + id + " failed: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }

        return msg;
    }

    /**
     * 查询聊天历史
     *
     * @param myWithId 对方ID
     * @return 聊天历史
     */
    public List<ChatMessage> getChatHistory(String myWithId) {
        // Returns the messages in both directions, oldest first by time, with status, type, voice
        // length, deal status and voice status filled in. Only SQLException is caught; other
        // exceptions pass to the caller after the finally block closes the cursor and releases the
        // database.
        List<ChatMessage> chatHistory = new ArrayList<ChatMessage>();
        Cursor cursor = null;

        try {
            acquire();
            // The arguments are in a different order than in getLastMessage, but the two clauses
            // still cover both directions between the current user and myWithId.
            String[] whereArgs = new String[]{UserProfileManager.getInstance().getUserInfo().getId(), myWithId, UserProfileManager.getInstance().getUserInfo().getId(), myWithId};
            cursor = database.rawQuery("SELECT msgid, sender, receiver, message, time, is_read, extended,deal_status,voice_status "
                            + "FROM message WHERE (sender = ? AND receiver = ?) OR (receiver = ? AND sender = ?) "
                            + "ORDER BY time",
                    whereArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChatMessage message = new ChatMessage(cursor.getLong(0), cursor.getString(1),
                            cursor.getString(2), cursor.getString(3), cursor.getString(4));
                    // Decodes is_read: 1 gives READED, -1 gives SENDED_FAIL, and any other value
                    // gives UNREAD.
                    message.setStatus(cursor.getInt(5) == 1 ? ChatMessage.Status.READED :
                            (cursor.getInt(5) == -1 ? ChatMessage.Status.SENDED_FAIL :
                                    ChatMessage.Status.UNREAD));
                    try {
                        JSONObject extendInfo = new JSONObject(cursor.getString(6));
                        int type = extendInfo.optInt("type", 1);
                        message.setType(type);
                        if (type == 3) {   //语音消息带有时长
                            // A voice message whose JSON has no voice_length gets a length of 1.
                            int length = extendInfo.optInt("voice_length", 1);
                            message.setVoiceLength(length);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Parse extra info of history failed, msgid:" + message.getId(), e);
                    }
                    message.setDeal_status(cursor.getInt(7));
                    message.setVoice_status(cursor.getInt(8));
                    chatHistory.add(message);
                }
            }
        } catch (SQLException ex) {
            Log.e(TAG, "Get chat history with " + myWithId + " failed: " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }

        return chatHistory;
    }

    /**
     * 删除给定用户的会话
     *
     * @param myWithId 对方的ID
     */
    public void clearChatHistory(String myWithId) {
        try {
            acquire();
            // Deletes messages in both directions between the current user and myWithId; the
            // friend row itself is not touched.
            String[] whereArgs = new String[]{UserProfileManager.getInstance().getUserInfo().getId(), myWithId, UserProfileManager.getInstance().getUserInfo().getId(), myWithId};
            database.beginTransaction();
            database.delete("message",
                    "(sender = ? AND receiver = ?) OR (receiver = ? AND sender = ?)",
                    whereArgs);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Clear chat message history with " + myWithId + " failed: " + ex.getMessage());
        } finally {
            database.endTransaction();
            release();
        }
    }

    /**
     * 删除某个匹配
     *
     * @param uid 对方的ID
     */
    public boolean deleteFriend(String uid) {
        // Returns false only when an SQLException is thrown, and true even when no row matched.
        // The delete removes this uid's rows for every account and leaves the messages with that
        // friend in place.
        boolean isOk = true;
        try {
            acquire();
            String[] whereArgs = new String[]{uid};
            database.beginTransaction();
            database.delete("friend", "uid = ?", whereArgs);
            database.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.e(TAG, "Delete friend failed, uid=" + uid + " reason: " + ex.getMessage());
            isOk = false;
        } finally {
            database.endTransaction();
            release();
        }

        return isOk;
    }

    /**
     * 获取国家列表
     *
     * @return 列表
     */
    @SuppressLint("Range")
    public List<LocationNode> getCountries() {
        Cursor cursor = null;
        List<LocationNode> locations = new ArrayList<LocationNode>();
        try {
            acquire();
            // Columns are read by name below, so the country table must have id, name and iso
            // columns. Exceptions are not caught here; the finally block only closes the cursor
            // and releases the database.
            String sql = "SELECT * FROM country ORDER BY name";
            cursor = database.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LocationNode node = new LocationNode();
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = cursor.getString(cursor.getColumnIndex("name"));
                    node.iso = cursor.getString(cursor.getColumnIndex("iso"));
                    locations.add(node);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }
        return locations;
    }

    /**
     * 获取下级地区列表
     *
     * @param parent    上级地区ID
     * @param childType 下级地区的表名
     * @return 列表
     */
    @SuppressLint("Range")
    public List<LocationNode> getLocations(String parent, String childType) {
        Cursor cursor = null;
        List<LocationNode> locations = new ArrayList<LocationNode>();
        // A childType of "state" is filtered by country_id, giving "SELECT * FROM state WHERE
        // country_id = ? ORDER BY name"; any other table name is filtered by state_id.
        String cond = childType.equals("state") ? "country_id" : "state_id";
        String sql = "SELECT * FROM " + childType + " WHERE " + cond + " = ? ORDER BY name";
        try {
            acquire();
            String[] args = new String[]{parent};
            cursor = database.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LocationNode node = new LocationNode();
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = cursor.getString(cursor.getColumnIndex("name"));
                    // parent is copied from the argument rather than read from the row, and iso is
                    // not filled for child locations.
                    node.parent = parent;
                    locations.add(node);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }
        return locations;
    }

    /**
     * Returns the name column of the row with this id in the given table, or "" for a null or
     * empty id or when no row matches; if several rows match, the last one read wins. The
     * annotation silences the lint warning that getColumnIndex may return -1.
     */
    @SuppressLint("Range")
    public String getLocationName(String id, String table) {
        Cursor cursor = null;
        String name = "";
        if (id == null || "".equals(id)) return "";
        try {
            acquire();
            String sql = "SELECT * FROM " + table + " WHERE id = ?";
            String[] args = new String[]{id};
            cursor = database.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex("name"));
                }
                cursor.close();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }
        return name;
    }

    /**
     * 获取国家
     *
     * @param iso 国家ISO代码
     * @return 国家
     */
    @SuppressLint("Range")
    public LocationNode getCountryByIso(String iso) {
        // Returns null for an empty iso, but when no country matches it returns a new LocationNode
        // whose fields were never set, so callers must check the node's id rather than test for
        // null.
        if (AppHelper.isEmptyValue(iso)) {
            return null;
        }
        Cursor cursor = null;
        LocationNode node = new LocationNode();
        try {
            acquire();
            String sql = "SELECT * FROM country WHERE iso = ?";
            String[] args = new String[]{iso};
            cursor = database.rawQuery(sql, args);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = cursor.getString(cursor.getColumnIndex("name"));
                    node.iso = iso;
                }
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }
        return node;
    }

    /**
     * 按名称获取地区
     *
     * @param name        地区名称
     * @param table       地区的表名
     * @param parentField 上级地区ID的列名
     * @param parentId    上级地区ID，同名地区只取这个上级下的
     * @return 地区
     */
    @SuppressLint("Range")
    public LocationNode getLocationByName(String name, String table, String parentField, String parentId) {
        // Returns null for an empty name or parentId. When no row matches, it returns a
        // LocationNode with no fields set, in the same way as getCountryByIso.
        if (AppHelper.isEmptyValue(name) || AppHelper.isEmptyValue(parentId)) {
            return null;
        }
        Cursor cursor = null;
        LocationNode node = new LocationNode();
        try {
            acquire();
            // The table and column names are placed directly into the SQL; the name and parent id
            // values are bound as arguments.
            String sql = "SELECT * FROM " + table + " WHERE name = ? AND " + parentField + " = ?";
            String[] args = new String[]{name, parentId};
            cursor = database.rawQuery(sql, args);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    node.id = cursor.getString(cursor.getColumnIndex("id"));
                    node.name = name;
                    // parent is read from the column named by parentField, which for a match
                    // equals parentId; name is copied from the argument.
                    node.parent = cursor.getString(cursor.getColumnIndex(parentField));
                }
                cursor.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release();
        }
        return node;
    }
}
