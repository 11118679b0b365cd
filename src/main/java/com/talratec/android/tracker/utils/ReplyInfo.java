package com.talratec.android.tracker.utils;

import java.io.Serializable;

/**
 * Class that contains info about a reply returned from the server.
 *
 */
public final class ReplyInfo implements Serializable {
  public String message = null;

  public String title = null;
  public String subject = null;
  public String detail = null;
  public String error = null;
  public long timestamp = -1;

  // the error code (if any) returned from the server
  public int errorCode = -1;
  public int errorCause = -2;
  public int replyField = -1;

  public int tiles = -1;
  public boolean enabled = false;

  public long ultrapointExpireDate = -1;
  public String ultrapointExpireText = null;
  public long mapProExpireDate = -1;

  public String token;
  public String session;
  public String mapProExpireText = null;

  public ReplyInfo() {
    message = "";
    timestamp = -1;
    errorCode = -1;
    errorCause = -2;
    replyField = -1;
    tiles = -1;
    ultrapointExpireDate = -1;
    ultrapointExpireText = "";
    mapProExpireDate = -1;
    this.token = "";
    this.session = "";
    mapProExpireText = "";
  }

  @Override
	public final java.lang.String toString()
	{
		return "ReplyInfo: replyField: " + replyField + " errcode: " + errorCode + " errcause:" + errorCause + " tiles: " + tiles + " ultrapointExpireDate:" + ultrapointExpireDate + " mapProExpireDate:" + mapProExpireDate;
	}
}
