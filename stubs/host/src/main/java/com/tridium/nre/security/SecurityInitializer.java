// Stand-in of the station framework's security set-up. FIPS mode is off unless the setting
// station.fips is true; the crypto provider is BouncyCastle.
package com.tridium.nre.security;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecurityInitializer
{
  public static SecurityInitializer getInstance() { return INSTANCE; }

  public boolean isFips() { return Boolean.getBoolean("station.fips"); }

  public CryptoProvider getCryptoProvider() { return cryptoProvider; }

  public static final class CryptoProvider
  {
    public Provider getProvider() { return provider; }

    private final Provider provider = new BouncyCastleProvider();
  }

  private final CryptoProvider cryptoProvider = new CryptoProvider();
  private static final SecurityInitializer INSTANCE = new SecurityInitializer();
}
