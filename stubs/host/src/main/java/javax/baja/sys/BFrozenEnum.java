// Stand-in of the station framework's frozen enum: the range is the subclass's static instances,
// and each tag is the name of its field.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class BFrozenEnum extends BValue
{
  protected BFrozenEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }

  public String getTag()
  {
    getRange();
    return tag;
  }

  public synchronized BEnumRange getRange()
  {
    if (range == null)
    {
      List<BFrozenEnum> list = new ArrayList<>();
      for (Field f : getClass().getDeclaredFields())
      {
        if (Modifier.isStatic(f.getModifiers()) && f.getType() == getClass() && !f.getName().equals("DEFAULT"))
        {
          try
          {
            BFrozenEnum e = (BFrozenEnum)f.get(null);
            e.tag = f.getName();
            list.add(e);
          }
          catch (IllegalAccessException ex)
          {
            throw new IllegalStateException(ex);
          }
        }
      }
      BEnumRange r = new BEnumRange(list);
      list.forEach(e -> e.range = r);
    }
    return range;
  }

  @Override
  public String toString() { return getTag(); }

  private final int ordinal;
  private String tag;
  private BEnumRange range;
}
