/*
 * Mutable holder wrapping a single ChatMessage reference, assigned by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.model.ChatMessage;

public class MessageHolder {
  public ChatMessage message;

  public MessageHolder(ChatMessage message) {
    this.message = message;
  }
}
