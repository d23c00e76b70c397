/*
 * Holds a chat history reply for one peer: the messages the provider parsed, in document order,
 * and the peer id from the with attribute. The message list is created on the first non-null
 * addMessage call, so getMessages returns null when no message was added.
 */
package com.altavel.dating.bbw.wink.chat.iq;

import com.altavel.dating.bbw.wink.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class HistoryIq extends IQ{
    private List<ChatMessage> messages;
    /**
     * Copied from the history element's with attribute. It is null when that attribute is absent.
     */
    private String with;
    /**
     * Creates a new IQ with the specified root element name and namespace.
     */
    public HistoryIq(String rootElement, String namespace) {
        super(rootElement, namespace);
    }

    public void addMessage(ChatMessage message){
        // Null messages are skipped, which also keeps the list from being created for them.
        if (message == null){
            return;
        }
        if (messages == null){
            messages = new ArrayList<>();
        }
        messages.add(message);
    }

    public List<ChatMessage> getMessages(){
        return messages;
    }

    public String getWith(){
        return with;
    }

    public void setWith(String with){
        this.with = with;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }
}
