/*
 * Mutable holder wrapping a single public text string, set at construction.
 */
package com.altavel.dating.bbw.wink.data;

public class TextHolder {
  public String text;

  public TextHolder(String text) {
    this.text = text;
  }
}
