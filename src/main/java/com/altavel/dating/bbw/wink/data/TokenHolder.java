/*
 * Mutable holder for one public token string, assigned at construction.
 */
package com.altavel.dating.bbw.wink.data;

public class TokenHolder {
  public String token;

  public TokenHolder(String token) {
    this.token = token;
  }
}
