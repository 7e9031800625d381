// Stand-in of the station framework's hardware security module manager. This host has no HSM.
package javax.baja.nre.security;

public final class HsmManager
{
  public boolean hasHsmEngine() { return false; }
}
