// Stand-in of the station framework's facets: named values that describe a slot.
package javax.baja.sys;

import java.util.Map;

public final class BFacets extends BValue
{
  public static final String MIN = "min";
  public static final BFacets DEFAULT = new BFacets(Map.of());
  public static final Type TYPE = Sys.loadType(BFacets.class);

  public static BFacets make(String name, Object value) { return new BFacets(Map.of(name, value)); }

  private BFacets(Map<String, Object> map) { this.map = map; }

  public Object get(String name) { return map.get(name); }

  @Override
  public Type getType() { return TYPE; }

  @Override
  public String toString() { return map.toString(); }

  private final Map<String, Object> map;
}
