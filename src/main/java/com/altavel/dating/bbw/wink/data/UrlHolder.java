/*
 * Wraps one url string in a public field set by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

public class UrlHolder {
  public String url;

  public UrlHolder(String url) {
    this.url = url;
  }
}
