/*
 * Collects the last messages parsed from a last-message IQ reply. The list is created only on the
 * first non-null addMessage call, so getMessages returns null for a reply without messages. Its
 * child element builder returns null.
 */
package com.altavel.dating.bbw.wink.chat.iq;

import com.altavel.dating.bbw.wink.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class LastMessageIq extends IQ{
    private List<ChatMessage> messages;
    /**
     * Creates a new IQ with the specified root element name and namespace.
     */
    public LastMessageIq(String rootElement, String namespace) {
        super(rootElement, namespace);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        return null;
    }

    public void addMessage(ChatMessage message){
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
}
