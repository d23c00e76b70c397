/*
 * Pairs a boolean flag with a text string in two public fields.
 */
package com.altavel.dating.bbw.wink.data;

public class FlaggedText {
  public boolean flag;
  public String text;

  public FlaggedText(boolean flag, String text) {
    this.flag = flag;
    this.text = text;
  }
}
