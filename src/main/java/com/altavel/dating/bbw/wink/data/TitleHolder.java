/*
 * Wraps one title string in a public field set by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

public class TitleHolder {
  public String title;

  public TitleHolder(String title) {
    this.title = title;
  }
}
