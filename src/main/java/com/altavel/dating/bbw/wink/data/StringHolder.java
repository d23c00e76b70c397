/*
 * Mutable holder for one public string value, set at construction.
 */
package com.altavel.dating.bbw.wink.data;

public class StringHolder {
  public String value;

  public StringHolder(String value) {
    this.value = value;
  }
}
