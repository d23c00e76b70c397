/*
 * Wraps a single name string in a public, mutable field set at construction.
 */
package com.altavel.dating.bbw.wink.data;

public class NameHolder {
  public String name;

  public NameHolder(String name) {
    this.name = name;
  }
}
