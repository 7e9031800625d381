// Stand-in of the station framework's property slot. Its value type is that of its default; a
// String default is held as a BString.
package javax.baja.sys;

public final class Property extends Slot
{
  Property(int flags, Object defaultValue, BFacets facets)
  {
    super(flags);
    this.defaultValue = defaultValue instanceof String ? BString.make((String)defaultValue) : defaultValue;
    this.facets = facets == null ? BFacets.DEFAULT : facets;
  }

  public Object getDefaultValue() { return defaultValue; }

  public BFacets getFacets() { return facets; }

  public Type getType() { return Sys.loadType(defaultValue.getClass()); }

  private final Object defaultValue;
  private final BFacets facets;
}
