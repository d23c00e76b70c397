/*
 * Pairs a ChatMessage with an int position; the constructor sets both public fields together.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.model.ChatMessage;

public class PositionedMessage {
  public ChatMessage message;
  public int position;

  public PositionedMessage(ChatMessage message, int position) {
    this.message = message;
    this.position = position;
  }
}
