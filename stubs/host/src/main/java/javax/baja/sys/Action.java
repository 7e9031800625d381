// Stand-in of the station framework's action slot; invoking it calls the component's doXxx method.
package javax.baja.sys;

public final class Action extends Slot
{
  Action(int flags, BValue parameterDefault)
  {
    super(flags);
    this.parameterDefault = parameterDefault;
  }

  /** The default argument, or null for an action that takes none. */
  public BValue getParameterDefault() { return parameterDefault; }

  private final BValue parameterDefault;
}
