// Stand-in of the station framework's agent info: an agent's id and, where it has one, its instance.
package javax.baja.agent;

import javax.baja.sys.BObject;

public final class AgentInfo
{
  public AgentInfo(String agentId, BObject instance)
  {
    this.agentId = agentId;
    this.instance = instance;
  }

  public String getAgentId() { return agentId; }

  public BObject getInstance() { return instance; }

  @Override
  public String toString() { return agentId; }

  private final String agentId;
  private final BObject instance;
}
