package com.android.vending.billing;

/**
 * Stand-in for the in-app billing helper's IabResult (from Google's billing sample, reworked by
 * the app), which is not served here: the outcome of one billing operation, a response code and
 * a message.
 */
public final class IabResult {
  /** Response code of a successful operation. */
  static final int OK = 0;

  private final int response;
  private final String message;

  IabResult(int response, String message) {
    this.response = response;
    this.message = message;
  }

  public boolean isSuccess() {
    return response == OK;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "IabResult(" + response + "): " + message;
  }
}
