package com.tridium.cloud.client.sentience.util;

/**
 * What the system sends to ask for an RPK challenge.
 */
public class RpkChallengeParameters
{
  public RpkChallengeParameters(String systemId, String systemType)
  {
    this.systemId = systemId;
    this.systemType = systemType;
  }

  public String getSystemId() { return systemId; }

  public String getSystemType() { return systemType; }

  private final String systemId;
  private final String systemType;
}
