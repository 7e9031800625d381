// Stand-in of the station framework's absolute time, encoded as ISO 8601.
package javax.baja.sys;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

public final class BAbsTime extends BValue
{
  public static final BAbsTime DEFAULT = new BAbsTime(0L);
  public static final Type TYPE = Sys.loadType(BAbsTime.class);

  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  public static BAbsTime now() { return new BAbsTime(System.currentTimeMillis()); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public boolean isBefore(BAbsTime t) { return millis < t.millis; }

  public String encodeToString() { return Instant.ofEpochMilli(millis).toString(); }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      return new BAbsTime(OffsetDateTime.parse(s).toInstant().toEpochMilli());
    }
    catch (DateTimeParseException e)
    {
      throw new IOException("Invalid time: " + s, e);
    }
  }

  @Override
  public Type getType() { return TYPE; }

  @Override
  public String toString() { return encodeToString(); }

  /**
   * Only the instant is kept; the framework's BAbsTime also carries a time zone, which this stub
   * lacks.
   */
  private final long millis;
}
