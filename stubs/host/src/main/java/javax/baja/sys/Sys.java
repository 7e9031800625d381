// Stand-in of the station framework's system class: type loading and the facts of the running
// station. Settings (system properties): station.hostId, station.bajaVersion.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.license.LicenseManager;

public final class Sys
{
  public static Type loadType(Class<?> cls) { return types.computeIfAbsent(cls, Type::new); }

  public static LicenseManager getLicenseManager() { return licenseManager; }

  public static String getHostId() { return System.getProperty("station.hostId", "Linux-x86-standin"); }

  public static boolean isStation() { return station != null; }

  public static BStation getStation() { return station; }

  public static boolean atSteadyState() { return steady; }

  public static String getBajaVersion() { return System.getProperty("station.bajaVersion", "4.14.0"); }

  static volatile BStation station;
  static volatile boolean steady;

  private static final Map<Class<?>, Type> types = new ConcurrentHashMap<>();
  private static final LicenseManager licenseManager = new LicenseManager();

  private Sys() {}
}
