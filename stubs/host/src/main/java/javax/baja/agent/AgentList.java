// Stand-in of the station framework's ordered list of a component's agents.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;

public final class AgentList
{
  public AgentInfo get(String agentId)
  {
    return list.stream().filter(a -> a.getAgentId().equals(agentId)).findFirst().orElse(null);
  }

  public void add(AgentInfo info) { list.add(info); }

  public void add(String agentId) { list.add(new AgentInfo(agentId, null)); }

  /** Moves the agent to the front of the list. */
  public void toTop(String agentId)
  {
    AgentInfo a = get(agentId);
    if (a != null)
    {
      list.remove(a);
      list.add(0, a);
    }
  }

  public List<AgentInfo> list() { return list; }

  @Override
  public String toString() { return list.toString(); }

  private final List<AgentInfo> list = new ArrayList<>();
}
