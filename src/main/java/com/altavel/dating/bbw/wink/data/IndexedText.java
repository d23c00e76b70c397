/*
 * Pairs an int index with a text string, both as public fields.
 */
package com.altavel.dating.bbw.wink.data;

public class IndexedText {
  public int index;
  public String text;

  public IndexedText(int index, String text) {
    this.index = index;
    this.text = text;
  }
}
