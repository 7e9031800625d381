// Stand-in of the station framework's relative time (a duration in milliseconds).
package javax.baja.sys;

public final class BRelTime extends BValue
{
  public static final BRelTime HOUR = new BRelTime(3_600_000L);
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  public static BRelTime make(long millis) { return new BRelTime(millis); }

  public static BRelTime makeSeconds(int seconds) { return new BRelTime(seconds * 1000L); }

  private BRelTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public long getSeconds() { return millis / 1000L; }

  public int getMinutes() { return (int)(millis / 60_000L); }

  @Override
  public Type getType() { return TYPE; }

  @Override
  public String toString() { return java.time.Duration.ofMillis(millis).toString(); }

  private final long millis;
}
