// Stand-in of the station framework's call context; every caller here passes null.
package javax.baja.sys;

public interface Context
{
}
