/*
 * Pairs a name string with a ChatMessage; the constructor assigns both public fields.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.model.ChatMessage;

public class NamedMessage {
  public String name;
  public ChatMessage message;

  public NamedMessage(String name, ChatMessage message) {
    this.name = name;
    this.message = message;
  }
}
