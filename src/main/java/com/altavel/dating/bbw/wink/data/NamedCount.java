/*
 * Pairs a name string with an int count in two public fields.
 */
package com.altavel.dating.bbw.wink.data;

public class NamedCount {
  public String name;
  public int count;

  public NamedCount(String name, int count) {
    this.name = name;
    this.count = count;
  }
}
