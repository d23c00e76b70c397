/*
 * Mutable holder wrapping one public key string, assigned by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

public class KeyHolder {
  public String key;

  public KeyHolder(String key) {
    this.key = key;
  }
}
