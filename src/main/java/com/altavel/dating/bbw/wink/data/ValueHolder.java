/*
 * Mutable holder for one public string value, assigned by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

public class ValueHolder {
  public String value;

  public ValueHolder(String value) {
    this.value = value;
  }
}
