/*
 * Mutable holder wrapping one public alias string, assigned at construction.
 */
package com.altavel.dating.bbw.wink.data;

public class AliasHolder {
  public String alias;

  public AliasHolder(String alias) {
    this.alias = alias;
  }
}
