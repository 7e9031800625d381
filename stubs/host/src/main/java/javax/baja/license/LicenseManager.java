// Stand-in of the station framework's licence manager. It holds no licence, so it grants no
// feature, and nothing can add one.
package javax.baja.license;

public final class LicenseManager
{
  public Feature getFeature(String vendor, String feature)
  {
    throw new SecurityException("Feature not licensed: " + vendor + ":" + feature);
  }
}
