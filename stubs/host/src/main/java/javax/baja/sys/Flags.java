// Stand-in of the station framework's slot flags.
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY = 1;
  public static final int TRANSIENT = 2;
  public static final int HIDDEN = 4;

  private Flags() {}
}
