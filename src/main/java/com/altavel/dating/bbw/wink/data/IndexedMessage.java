/*
 * Pairs a ChatMessage with an int index in two public, mutable fields.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.model.ChatMessage;

public class IndexedMessage {
  public ChatMessage message;
  public int index;

  public IndexedMessage(ChatMessage message, int index) {
    this.message = message;
    this.index = index;
  }
}
