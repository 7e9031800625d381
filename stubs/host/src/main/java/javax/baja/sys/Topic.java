// Stand-in of the station framework's topic slot: an event a component fires.
package javax.baja.sys;

public final class Topic extends Slot
{
  Topic(int flags) { super(flags); }
}
