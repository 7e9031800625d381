// Stand-in of the station framework's station: the root component that the station program
// starts, brings to steady state and stops.
package javax.baja.sys;

public class BStation extends BComponent
{
  public static final Type TYPE = Sys.loadType(BStation.class);

  @Override
  public Type getType() { return TYPE; }

  public BStation(String stationName) { this.stationName = stationName; }

  public String getStationName() { return stationName; }

  /** Starts the component tree, then reaches steady state. */
  public void run()
  {
    Sys.station = this;
    start();
    Sys.steady = true;
    steadyState();
  }

  public void shutdown()
  {
    stop();
    Sys.steady = false;
    Sys.station = null;
  }

  private final String stationName;
}
