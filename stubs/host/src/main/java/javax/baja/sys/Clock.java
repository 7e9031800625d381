// Stand-in of the station framework's clock.
package javax.baja.sys;

public final class Clock
{
  /** Milliseconds from a monotonic clock. */
  public static long ticks() { return System.nanoTime() / 1_000_000L; }

  private Clock() {}
}
