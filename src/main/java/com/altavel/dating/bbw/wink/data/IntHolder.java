/*
 * Mutable holder for a single public int value, set on construction.
 */
package com.altavel.dating.bbw.wink.data;

public class IntHolder {
  public int value;

  public IntHolder(int value) {
    this.value = value;
  }
}
