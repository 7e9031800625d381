package com.tridium.cloud.util;

import java.io.IOException;

/**
 * An HTTP request was answered with a status other than 2xx.
 */
public class HttpStatusException
  extends IOException
{
  public HttpStatusException(int statusCode, String message)
  {
    super("HTTP " + statusCode + ": " + message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() { return statusCode; }

  private final int statusCode;

  private static final long serialVersionUID = 1L;
}
