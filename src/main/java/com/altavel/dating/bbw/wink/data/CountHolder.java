/*
 * Mutable holder for one public int count, assigned by the constructor.
 */
package com.altavel.dating.bbw.wink.data;

public class CountHolder {
  public int count;

  public CountHolder(int count) {
    this.count = count;
  }
}
