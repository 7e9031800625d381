package com.tridium.cloud.client.sentience;

/**
 * The system could not authenticate to the cloud.
 */
public class SystemAuthenticationException
  extends Exception
{
  public SystemAuthenticationException(String message)
  {
    super(message);
  }

  private static final long serialVersionUID = 1L;
}
