package com.tridium.cloud.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.agent.AgentList;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base of every connector implementation. It is the child of a BCloudConnector, which starts the
 * connect, disconnect and ping that subclasses carry out.
 */
@NiagaraType
public abstract class BConnectorImpl extends BComponent
{
//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConnectorImpl.class);

//endregion Type

  public BCloudConnector getCloudConnector()
  {
    return (BCloudConnector)getParent();
  }

  public List<MessageCallback> getMessageCallbacks()
  {
    return getCloudConnector().getMessageCallbacks();
  }

  /**
   * A connector with a fatal or configuration fault cannot connect.
   */
  public boolean canConnect()
  {
    BCloudConnector connector = getCloudConnector();
    return !connector.isFatalFault() && !connector.isConfigFault();
  }

  /**
   * Connect to the cloud. A failure is reported to the cloud connector and then rethrown.
   */
  public void connect()
    throws Exception
  {
    try
    {
      doConnect();
    }
    catch (Exception e)
    {
      getCloudConnector().connectFail(e.toString());
      throw e;
    }
  }

  public void disconnect()
    throws Exception
  {
    try
    {
      doDisconnect();
    }
    finally
    {
      getCloudConnector().setConnected(false);
    }
  }

  /**
   * Check the cloud connection. A failure is reported to the cloud connector.
   */
  public void ping()
  {
    try
    {
      doPing();
    }
    catch (Exception e)
    {
      getCloudConnector().pingFail(e.toString());
    }
  }

  protected abstract void doConnect()
    throws Exception;

  protected abstract void doDisconnect()
    throws Exception;

  protected abstract void doPing()
    throws Exception;

  protected abstract void registerDevice()
    throws Exception;

  public abstract void sendMessage(byte[] messageBytes, Map<String, String> properties, CompletableFuture<String> completableFuture);

  /**
   * Gives a connector implementation the chance to change the cloud connector's agents.
   */
  public AgentList filterCloudConnectorAgents(AgentList list, Context cx)
  {
    return list;
  }
}
