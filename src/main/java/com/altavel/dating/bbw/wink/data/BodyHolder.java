/*
 * Mutable holder wrapping one public body string, assigned by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

public class BodyHolder {
  public String body;

  public BodyHolder(String body) {
    this.body = body;
  }
}
