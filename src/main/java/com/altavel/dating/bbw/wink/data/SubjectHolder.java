/*
 * Wraps one subject string in a public field set by its constructor.
 */
package com.altavel.dating.bbw.wink.data;

public class SubjectHolder {
  public String subject;

  public SubjectHolder(String subject) {
    this.subject = subject;
  }
}
