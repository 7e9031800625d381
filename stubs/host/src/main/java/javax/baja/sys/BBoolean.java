// Stand-in of the station framework's boolean value.
package javax.baja.sys;

public final class BBoolean extends BValue
{
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  public static BBoolean make(boolean b) { return b ? TRUE : FALSE; }

  private BBoolean(boolean b) { this.b = b; }

  public boolean getBoolean() { return b; }

  @Override
  public Type getType() { return TYPE; }

  @Override
  public String toString() { return String.valueOf(b); }

  private final boolean b;
}
