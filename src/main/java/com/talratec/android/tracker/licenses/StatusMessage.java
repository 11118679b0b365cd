package com.talratec.android.tracker.licenses;

/**
 * The outcome of a licence server request: the HTTP status code, or -1 when the request failed,
 * with the reply body or the error message.
 */
public class StatusMessage {

  private final int code;
  private final String message;

  public StatusMessage(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "StatusMessage: code: " + code + " message: " + message;
  }
}
