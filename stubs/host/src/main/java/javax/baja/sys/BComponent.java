// Stand-in of the station framework's component: typed slot values, dynamic slots, change
// callbacks, actions, topics and the station lifecycle (started top-down, descendantsStarted once
// a subtree has started, atSteadyState, stopped on stop).
package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.license.Feature;
import javax.baja.spy.SpyWriter;

public class BComponent extends BValue
{
  public static final Type TYPE = Sys.loadType(BComponent.class);

  @Override
  public Type getType() { return TYPE; }

  public BComponent()
  {
    for (Slot slot : Sys.loadType(getClass()).getSlots())
    {
      if (slot instanceof Property)
      {
        Object def = ((Property)slot).getDefaultValue();
        if (def instanceof BComponent)
        {
          try
          {
            // A fresh instance comes from the no-argument constructor, so values set on the
            // default component are not carried over; the framework gives each instance a copy of
            // the default instead.
            def = def.getClass().getDeclaredConstructor().newInstance();
          }
          catch (ReflectiveOperationException e)
          {
            throw new IllegalStateException(e);
          }
          adopt(slot.getName(), (BComponent)def);
        }
        values.put(slot.getName(), def);
      }
    }
  }

//region Slots

  protected static Property newProperty(int flags, Object defaultValue, BFacets facets)
  {
    return new Property(flags, defaultValue, facets);
  }

  /**
   * Facets are ignored for actions and topics in this stub, whereas the framework keeps them and
   * returns them from the slot's getFacets.
   */
  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets)
  {
    return new Action(flags, parameterDefault);
  }

  protected static Action newAction(int flags, BFacets facets)
  {
    return new Action(flags, null);
  }

  protected static Topic newTopic(int flags, BFacets facets)
  {
    return new Topic(flags);
  }

  public Property getProperty(String name)
  {
    Property p = dynamicProperties.get(name);
    if (p != null) { return p; }
    for (Slot s : getType().getSlots())
    {
      if (s instanceof Property && s.getName().equals(name)) { return (Property)s; }
    }
    return null;
  }

  public Action getAction(String name)
  {
    for (Slot s : getType().getSlots())
    {
      if (s instanceof Action && s.getName().equals(name)) { return (Action)s; }
    }
    return null;
  }

  /** The frozen properties, then the dynamic ones. */
  public Property[] getPropertiesArray()
  {
    List<Property> list = new ArrayList<>();
    for (String name : values.keySet())
    {
      list.add(getProperty(name));
    }
    return list.toArray(new Property[0]);
  }

  public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
  {
    // A taken name throws IllegalArgumentException in this stub, where the framework throws
    // DuplicateSlotException.
    if (values.containsKey(name)) { throw new IllegalArgumentException("Duplicate slot: " + name); }
    Property p = new Property(flags, value, facets);
    p.name = name;
    dynamicProperties.put(name, p);
    putValue(p, value);
    return p;
  }

  public void remove(String name)
  {
    if (dynamicProperties.remove(name) == null) { throw new IllegalArgumentException("No dynamic slot: " + name); }
    stopChild(values.remove(name));
  }

  private static void stopChild(Object value)
  {
    if (value instanceof BComponent && ((BComponent)value).running)
    {
      ((BComponent)value).stop();
    }
  }

//endregion Slots

//region Values

  /** The slot's value, or null when the component has no such property. */
  public BValue get(String name)
  {
    Object v = values.get(name);
    // Int, long and boolean values come back as their text in a BString here, where the framework
    // returns a BInteger, BLong or BBoolean.
    return (v == null || v instanceof BValue) ? (BValue)v : BString.make(v.toString());
  }

  public BValue get(Property p) { return get(p.getName()); }

  public void set(String name, BValue value, Context cx) { set(getProperty(name), value, cx); }

  public void set(Property p, BValue value, Context cx) { setValue(p, value, cx); }

  public int getInt(Property p) { return (Integer)values.get(p.getName()); }

  public void setInt(Property p, int v, Context cx) { setValue(p, v, cx); }

  public long getLong(Property p) { return (Long)values.get(p.getName()); }

  public void setLong(Property p, long v, Context cx) { setValue(p, v, cx); }

  public boolean getBoolean(Property p) { return (Boolean)values.get(p.getName()); }

  public void setBoolean(Property p, boolean v, Context cx) { setValue(p, v, cx); }

  public String getString(Property p) { return values.get(p.getName()).toString(); }

  public void setString(Property p, String v, Context cx) { setValue(p, BString.make(v), cx); }

  private void setValue(Property p, Object value, Context cx)
  {
    Object def = p.getDefaultValue();
    if (!(def instanceof BValue ? BValue.class : def.getClass()).isInstance(value)
        || !values.containsKey(p.getName()))
    {
      throw new IllegalArgumentException("Cannot set " + p + " of " + getType() + " to " + value);
    }
    Object old = values.get(p.getName());
    if (old != value)
    {
      stopChild(old);
    }
    putValue(p, value);
    changed(p, cx);
  }

  private void putValue(Property p, Object value)
  {
    if (value instanceof BComponent)
    {
      BComponent child = (BComponent)value;
      if (!child.isParentLegal(this)) { throw new IllegalArgumentException("Illegal parent for " + child.getType()); }
      adopt(p.getName(), child);
    }
    values.put(p.getName(), value);
    if (value instanceof BComponent && running && !((BComponent)value).running)
    {
      ((BComponent)value).start();
    }
  }

  private void adopt(String slotName, BComponent child)
  {
    child.parent = this;
    child.name = slotName;
  }

  public void changed(Property property, Context context) {}

//endregion Values

//region Tree

  public BComponent getParent() { return parent; }

  public String getName() { return name; }

  public boolean isParentLegal(BComponent parent) { return true; }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (Object v : values.values())
    {
      if (v instanceof BComponent && cls.isInstance(v)) { list.add((T)v); }
    }
    return list.toArray((T[])java.lang.reflect.Array.newInstance(cls, list.size()));
  }

//endregion Tree

//region Actions and Topics

  public BValue invoke(Action action, BValue arg) { return invoke(action, arg, null); }

  /** Calls the public doXxx method of the action, with the argument and context it declares. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    String n = "do" + Character.toUpperCase(action.getName().charAt(0)) + action.getName().substring(1);
    for (Method m : getClass().getMethods())
    {
      if (m.getName().equals(n) && !Modifier.isStatic(m.getModifiers()))
      {
        Object[] args = new Object[m.getParameterCount()];
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++)
        {
          args[i] = Context.class.isAssignableFrom(types[i]) ? cx : arg;
        }
        try
        {
          Object r = m.invoke(this, args);
          return r instanceof String ? BString.make((String)r) : (BValue)r;
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause() : new RuntimeException(e.getCause());
        }
        catch (IllegalAccessException e)
        {
          throw new IllegalStateException(e);
        }
      }
    }
    throw new IllegalArgumentException("No method " + n + " on " + getType());
  }

  public void fire(Topic topic, BValue event, Context cx)
  {
    // Only logs the event; the framework's fire also hands it on to the component's links and
    // subscribers, which this stub does not keep.
    topicLog.info(() -> getName() + "." + topic.getName() + " fired: " + event);
  }

//endregion Actions and Topics

//region Lifecycle

  public void started() throws Exception {}

  public void descendantsStarted() throws Exception {}

  public void atSteadyState() throws Exception {}

  public void stopped() throws Exception {}

  public final boolean isRunning() { return running; }

  /** Starts this component and then its descendants, as a station does. */
  public final void start()
  {
    running = true;
    lifecycle("started", this::started);
    for (BComponent child : getChildren(BComponent.class))
    {
      if (!child.running) { child.start(); }
    }
    lifecycle("descendantsStarted", this::descendantsStarted);
  }

  /** Tells this component and its descendants that the station reached steady state. */
  public final void steadyState()
  {
    lifecycle("atSteadyState", this::atSteadyState);
    for (BComponent child : getChildren(BComponent.class))
    {
      child.steadyState();
    }
  }

  public final void stop()
  {
    for (BComponent child : getChildren(BComponent.class))
    {
      if (child.running) { child.stop(); }
    }
    lifecycle("stopped", this::stopped);
    running = false;
  }

  private interface Callback { void run() throws Exception; }

  private void lifecycle(String what, Callback callback)
  {
    try
    {
      callback.run();
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, getName() + "." + what + "() failed", e);
    }
  }

//endregion Lifecycle

  public AgentList getAgents() { return getAgents(null); }

  public AgentList getAgents(Context cx) { return getType().getAgents(); }

  public Feature getLicenseFeature() { return null; }

  public void spy(SpyWriter out) throws Exception
  {
    out.startProps("Slots");
    for (Map.Entry<String, Object> e : values.entrySet())
    {
      out.prop(e.getKey(), e.getValue());
    }
    out.endProps();
  }

  @Override
  public String toString() { return getType() + " " + name; }

  private final Map<String, Object> values = new LinkedHashMap<>();
  private final Map<String, Property> dynamicProperties = new LinkedHashMap<>();
  private BComponent parent;
  private String name;
  private volatile boolean running;

  private static final Logger log = Logger.getLogger("sys.component");
  private static final Logger topicLog = Logger.getLogger("sys.topic");
}
