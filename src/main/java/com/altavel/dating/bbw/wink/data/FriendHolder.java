/*
 * Mutable holder wrapping a single Friend reference, assigned by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.model.Friend;

public class FriendHolder {
  public Friend friend;

  public FriendHolder(Friend friend) {
    this.friend = friend;
  }
}
