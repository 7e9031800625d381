// Stand-in of the station framework's slot value type.
package javax.baja.sys;

public abstract class BValue extends BObject
{
}
