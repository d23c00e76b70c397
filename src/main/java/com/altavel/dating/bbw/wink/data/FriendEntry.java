/*
 * Places a Friend at a row and column; the constructor sets all three public fields.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.model.Friend;

public class FriendEntry {
  public int row;
  public int column;
  public Friend friend;

  public FriendEntry(int row, int column, Friend friend) {
    this.row = row;
    this.column = column;
    this.friend = friend;
  }
}
