// Stand-in of the station framework's string value.
package javax.baja.sys;

public final class BString extends BValue
{
  public static final BString DEFAULT = new BString("");
  public static final Type TYPE = Sys.loadType(BString.class);

  public static BString make(String s) { return s.isEmpty() ? DEFAULT : new BString(s); }

  private BString(String s) { this.s = s; }

  @Override
  public Type getType() { return TYPE; }

  @Override
  public boolean equals(Object o) { return o instanceof BString && ((BString)o).s.equals(s); }

  @Override
  public int hashCode() { return s.hashCode(); }

  @Override
  public String toString() { return s; }

  private final String s;
}
