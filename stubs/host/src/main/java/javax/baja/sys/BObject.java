// Stand-in of the station framework's root object type.
package javax.baja.sys;

public abstract class BObject
{
  public abstract Type getType();

  public <T> T as(Class<T> cls) { return cls.cast(this); }

  public BComponent asComponent() { return (BComponent)this; }
}
