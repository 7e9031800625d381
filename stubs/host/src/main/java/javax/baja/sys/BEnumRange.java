// Stand-in of the station framework's enum range: the instances of one frozen enum.
package javax.baja.sys;

import java.util.List;

public final class BEnumRange
{
  BEnumRange(List<BFrozenEnum> values) { this.values = values; }

  public BFrozenEnum get(int ordinal, boolean unused)
  {
    for (BFrozenEnum e : values)
    {
      if (e.getOrdinal() == ordinal) { return e; }
    }
    throw new IllegalArgumentException("Invalid ordinal: " + ordinal);
  }

  public BFrozenEnum get(String tag)
  {
    for (BFrozenEnum e : values)
    {
      if (e.getTag().equals(tag)) { return e; }
    }
    throw new IllegalArgumentException("Invalid tag: " + tag);
  }

  public List<BFrozenEnum> getValues() { return values; }

  private final List<BFrozenEnum> values;
}
