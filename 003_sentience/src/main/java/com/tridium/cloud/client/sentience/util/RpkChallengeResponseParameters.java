package com.tridium.cloud.client.sentience.util;

/**
 * The system's answer to an RPK challenge: its random bytes and the signature of challenge and
 * random bytes.
 */
public class RpkChallengeResponseParameters extends RpkChallengeParameters
{
  public RpkChallengeResponseParameters(String systemId, String systemType, byte[] clientRandom, byte[] clientRandomSignature)
  {
    super(systemId, systemType);
    this.clientRandom = clientRandom;
    this.clientRandomSignature = clientRandomSignature;
  }

  public byte[] getClientRandom() { return clientRandom; }

  public byte[] getClientRandomSignature() { return clientRandomSignature; }

  private final byte[] clientRandom;
  private final byte[] clientRandomSignature;
}
