// Stand-in of the station framework's licensed feature.
package javax.baja.license;

public interface Feature
{
  String get(String attribute, String defaultValue);
}
