// Stand-in of the station framework's slot: a property, action or topic of a component type.
package javax.baja.sys;

public abstract class Slot
{
  Slot(int flags) { this.flags = flags; }

  public String getName() { return name; }

  public int getFlags() { return flags; }

  @Override
  public String toString() { return name; }

  String name;
  private final int flags;
}
