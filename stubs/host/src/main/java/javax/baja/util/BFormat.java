// Stand-in of the station framework's text format; the text is used as it is.
package javax.baja.util;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat extends BValue
{
  public static final Type TYPE = Sys.loadType(BFormat.class);

  public static BFormat make(String pattern) { return new BFormat(pattern); }

  private BFormat(String pattern) { this.pattern = pattern; }

  @Override
  public Type getType() { return TYPE; }

  @Override
  public String toString() { return pattern; }

  private final String pattern;
}
