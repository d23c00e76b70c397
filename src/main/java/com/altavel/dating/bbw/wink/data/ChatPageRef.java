/*
 * Pairs a ServerConnection.ConnectionState value with an int index; the constructor sets both
 * public fields together.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.chat.ServerConnection.ConnectionState;

public class ChatPageRef {
  public ConnectionState page;
  public int index;

  public ChatPageRef(ConnectionState page, int index) {
    this.page = page;
    this.index = index;
  }
}
