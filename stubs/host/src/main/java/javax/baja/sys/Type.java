// Stand-in of the station framework's type: a class, its slots (the public static Property, Action
// and Topic fields of the class and its superclasses, named after the field) and its agents.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;

public final class Type
{
  Type(Class<?> cls) { this.cls = cls; }

  public Class<?> getTypeClass() { return cls; }

  public boolean is(Type type) { return type.cls.isAssignableFrom(cls); }

  public synchronized List<Slot> getSlots()
  {
    if (slots == null)
    {
      List<Slot> list = new ArrayList<>();
      if (cls.getSuperclass() != null)
      {
        list.addAll(Sys.loadType(cls.getSuperclass()).getSlots());
      }
      for (Field f : cls.getDeclaredFields())
      {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) && Modifier.isPublic(m) && Slot.class.isAssignableFrom(f.getType()))
        {
          try
          {
            Slot slot = (Slot)f.get(null);
            slot.name = f.getName();
            list.add(slot);
          }
          catch (IllegalAccessException e)
          {
            throw new IllegalStateException(e);
          }
        }
      }
      slots = list;
    }
    return slots;
  }

  /** Registers an agent (a view or helper) on this type, as a module's registry would. */
  public synchronized void registerAgent(String agentId, BObject instance)
  {
    agents.add(new AgentInfo(agentId, instance));
  }

  public synchronized void unregisterAgent(String agentId)
  {
    agents.removeIf(a -> a.getAgentId().equals(agentId));
  }

  /** The agents registered on this type and its supertypes. */
  public AgentList getAgents()
  {
    AgentList list = new AgentList();
    for (Class<?> c = cls; c != null; c = c.getSuperclass())
    {
      Type t = Sys.loadType(c);
      synchronized (t)
      {
        t.agents.forEach(list::add);
      }
    }
    return list;
  }

  @Override
  public String toString() { return cls.getSimpleName(); }

  private final Class<?> cls;
  private final List<AgentInfo> agents = new ArrayList<>();
  private List<Slot> slots;
}
