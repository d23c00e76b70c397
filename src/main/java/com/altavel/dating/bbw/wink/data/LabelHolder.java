/*
 * Wraps one label string in a public field set at construction.
 */
package com.altavel.dating.bbw.wink.data;

public class LabelHolder {
  public String label;

  public LabelHolder(String label) {
    this.label = label;
  }
}
