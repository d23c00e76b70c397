/*
 * Wraps a List of Friend; the constructor stores the given list reference itself.
 */
package com.altavel.dating.bbw.wink.data;

import com.altavel.dating.bbw.wink.model.Friend;

import java.util.List;

public class FriendList {
  public List<Friend> friends;

  public FriendList(List<Friend> friends) {
    this.friends = friends;
  }
}
