// Stand-in of the station framework's marker for component interfaces.
package javax.baja.sys;

public interface BInterface
{
  Type getType();
}
