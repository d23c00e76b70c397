/*
 * Pairs a name string with an enabled boolean, both public and constructor-assigned.
 */
package com.altavel.dating.bbw.wink.data;

public class FlaggedName {
  public String name;
  public boolean enabled;

  public FlaggedName(String name, boolean enabled) {
    this.name = name;
    this.enabled = enabled;
  }
}
