// Stand-in of the station framework's runtime environment.
package com.tridium.sys;

import javax.baja.nre.security.HsmManager;

public final class Nre
{
  public static HsmManager getHsmManager() { return HSM_MANAGER; }

  private static final HsmManager HSM_MANAGER = new HsmManager();

  private Nre() {}
}
