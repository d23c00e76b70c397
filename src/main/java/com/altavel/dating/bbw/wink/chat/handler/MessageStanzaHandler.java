/*
 * Handles incoming XMPP messages, keyed by the local part of the sender's JID; messages without
 * one are dropped. Chat messages may carry an ext-info element whose unlock child says whether the
 * conversation should be unlocked. Unknown senders are loaded from the server together with the
 * message; known senders have the message delivered at once. Normal messages act as control
 * notices: the name of each extension selects an action (cancel a status task, pin, unpin, count a
 * deletion, unlock), and several of these post EventBus events.
 */
package com.altavel.dating.bbw.wink.chat.handler;

import android.util.Log;

import com.altavel.dating.bbw.wink.BBWinkApp;
import com.altavel.dating.bbw.wink.chat.ChatIqHelper;
import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.chat.MessageStatusManager;
import com.altavel.dating.bbw.wink.data.AliasHolder;
import com.altavel.dating.bbw.wink.data.KeyHolder;
import com.altavel.dating.bbw.wink.data.StringHolder;
import com.altavel.dating.bbw.wink.data.ValueHolder;
import com.altavel.dating.bbw.wink.model.Conversation;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;

public class MessageStanzaHandler implements StanzaListener {

    @Override
    public void processStanza(Stanza packet) {
        // The whole stanza is logged as XML before any type or sender check.
        Log.i("MessageHandler", "Recv Message packet: " + packet.toXML());
        if (packet instanceof Message) {
            Jid jid = null;
            Message message = (Message) packet;
            jid = message.getFrom();
            String uid = null;
            // A JID without a local part, such as a bare domain, leaves uid null, and the stanza
            // is then ignored.
            if (jid != null && jid.getLocalpartOrNull() != null){
                uid = jid.getLocalpartOrNull().toString();
            }
            if (AppHelper.isEmptyValue(uid)){
                return;
            }

            if (message.getType() == Message.Type.chat) {
                StandardExtensionElement ext = null;
                // Defaults to unlocked. Only an unlock child whose text is exactly "0" sets it to
                // false; a missing ext-info, a missing unlock child or any other text counts as
                // unlocked.
                boolean unLocked = true;
                // only the first ext-info element decides the lock state
                for (ExtensionElement element : message.getExtensions()){
                    if ("ext-info".equals(element.getElementName())){
                        if (element instanceof StandardExtensionElement){
                            ext = ((StandardExtensionElement) element).getFirstElement("unlock");
                            if (ext != null && "0".equals(ext.getText())){
                                unLocked = false;
                                break;
                            }
                        }
                        break;
                    }
                }
                // For a sender who is not a friend yet, the message and a locked flag go to
                // loadFriendFromServer, so the unlock result is inverted here.
                if (!BBWinkApp.getChatDatabase().hasFriend(uid)){
                    ChatIqHelper.loadFriendFromServer(uid, message, !unLocked, null, null);
                }else {
                    Conversation conversation = ConversationManager.getInstance().getConversation(uid);
                    // A chat message can only unlock a known conversation, never lock it. An
                    // unlock value of "0" from an existing friend has no effect.
                    if (conversation.isLocked() && unLocked){
                        conversation.unlock();
                        EventBus.getDefault().post(new ValueHolder(uid));
                    }
                    //receive message immediately
                    ChatIqHelper.receiveMessage(uid, message);
                }
            } else if (message.getType() == Message.Type.normal){
                // Every extension is examined, so one normal message can carry several commands,
                // which are handled in element order.
                for (ExtensionElement element : message.getExtensions()){
                    switch (element.getElementName()){
                        case "messageid":
                            Log.i("MsgStatus","remove message status task id=" + message.getStanzaId());
                            // The notice's own stanza id is used as the id of the status task to
                            // cancel.
                            MessageStatusManager.getInstance().cancelTask(message.getStanzaId());
                            break;
                        case "top":
                            ConversationManager.getInstance().pinConversation(uid);
                            // Here the nickname is read only from the urn:xmpp:property namespace,
                            // and KeyHolder is posted only when it is present.
                            StandardExtensionElement e_nick = (StandardExtensionElement) message.getExtension("nickname", "urn:xmpp:property");
                            if(e_nick != null){
                                EventBus.getDefault().post(new KeyHolder(e_nick.getText()));
                            }
                            break;
                        case "untop":
                            ConversationManager.getInstance().unpinConversation(uid);
                            e_nick = (StandardExtensionElement) message.getExtension("nickname", "urn:xmpp:property");
                            // When the property-namespace nickname counts as empty, the
                            // jabber:client one is tried. AliasHolder is posted in every case,
                            // with an empty string when neither lookup yields a nickname.
                            if (AppHelper.isEmptyValue(e_nick)){
                                e_nick = (StandardExtensionElement) message.getExtension("nickname", "jabber:client");
                            }
                            EventBus.getDefault().post(new AliasHolder(AppHelper.isEmptyValue(e_nick)?"":e_nick.getText()));
                            break;
                        case "delete":
                            Log.i("MsgStatus","Be deleted by user " + uid);
                            // Counts deletions per user: the stored int for this uid under
                            // delete_by_users is read and written back plus one, e.g. 2 becomes 3.
                            BBWinkApp.getPreferenceStore().putInt("delete_by_users", uid, BBWinkApp.getPreferenceStore().getInt("delete_by_users", uid) + 1);
                            EventBus.getDefault().post(new StringHolder(uid));
                            break;
                        case "unlock":
                            // Unlike the chat path, this unlock needs no ext-info. ValueHolder is
                            // posted only when the conversation was actually locked.
                            Conversation conversation = ConversationManager.getInstance().getConversation(uid);
                            if (conversation.isLocked() ){
                                conversation.unlock();
                                EventBus.getDefault().post(new ValueHolder(uid));
                            }
                            break;
                    }
                }
            }
        }
    }
}
