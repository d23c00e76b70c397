package com.altavel.dating.bbw.wink.data;

/**
 * A chat message that just arrived from userId; time is the app's message time string.
 */
public class NewMessageEvent {
  public long id;
  public String userId;
  public String message;
  public String time;
  public int type;
  public int voiceLength;

  public NewMessageEvent(long id, String userId, String message, String time, int type, int voiceLength) {
    this.id = id;
    this.userId = userId;
    this.message = message;
    this.time = time;
    this.type = type;
    this.voiceLength = voiceLength;
  }
}
