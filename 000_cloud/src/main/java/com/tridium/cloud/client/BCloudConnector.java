/*
 * Represents one cloud connection inside the station: the first BConnectorImpl child does the
 * actual connecting, while this component keeps the visible state and two private fault flags.
 * started creates a one-thread executor, atSteadyState queues the first reconnect on it, and
 * stopped disconnects and shuts it down, so reconnectAsync does nothing before start or after
 * stop. The implementation reports back through connectOk/connectFail, pingOk/pingFail and
 * configOk/configFail/configFatal. It reads the fault flags through canConnect and the
 * received-message callbacks through getMessageCallbacks.
 */
package com.tridium.cloud.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's connection to a cloud. The connection itself is made by its one BConnectorImpl
 * child; this component shows its state, runs its work on an executor and hands received messages
 * to the registered callbacks.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "id", type = "baja:String", defaultValue = ""),
  @NiagaraProperty(name = "connected", type = "boolean", defaultValue = "false", flags = Flags.READONLY | Flags.TRANSIENT),
  @NiagaraProperty(name = "pingHealthy", type = "boolean", defaultValue = "false", flags = Flags.READONLY | Flags.TRANSIENT),
  @NiagaraProperty(name = "faultCause", type = "baja:String", defaultValue = "", flags = Flags.READONLY | Flags.TRANSIENT)
})
@NiagaraAction(name = "ping")
public class BCloudConnector extends BComponent
{
//region Properties

  public static final Property id = newProperty(0, "", null);
  public String getId() { return getString(id); }
  public void setId(String v) { setString(id, v, null); }

  // Transient, so it is not saved with the station and reads false after each restart; read-only
  // to users and set only from code.
  public static final Property connected = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  public boolean getConnected() { return getBoolean(connected); }
  public void setConnected(boolean v) { setBoolean(connected, v, null); }

  public static final Property pingHealthy = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  public boolean getPingHealthy() { return getBoolean(pingHealthy); }
  public void setPingHealthy(boolean v) { setBoolean(pingHealthy, v, null); }

  // Holds the text of the latest connect or configuration failure, and empty means none; ping
  // failures never write it.
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

//endregion Properties

//region Action "ping"

  public static final Action ping = newAction(0, null);
  // Goes through the framework's action dispatch, which by its do-prefix convention lands in
  // doPing below.
  public void ping() { invoke(ping, null, null); }

//endregion Action "ping"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudConnector.class);

//endregion Type

//region Lifecycle

  @Override
  public void started()
    throws Exception
  {
    super.started();
    // One thread, so tasks run in submission order and one reconnect never overlaps another;
    // daemon, so the thread cannot keep the JVM alive.
    executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "cloud.connector." + getName());
      t.setDaemon(true);
      return t;
    });
  }

  @Override
  public void atSteadyState()
    throws Exception
  {
    super.atSteadyState();
    // The first connect waits for steady state and runs on the executor, off the calling thread.
    reconnectAsync();
  }

  @Override
  public void stopped()
    throws Exception
  {
    super.stopped();
    BConnectorImpl impl = getImpl();
    // A failed disconnect is only logged, so the executor below is still shut down.
    try
    {
      if (impl != null)
      {
        impl.disconnect();
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Disconnect failed", e);
    }
    if (executor != null)
    {
      // shutdownNow interrupts a running task and drops queued ones; nulling the field makes later
      // reconnectAsync calls return at once.
      executor.shutdownNow();
      executor = null;
    }
  }

//endregion Lifecycle

//region State

  public void connectOk()
  {
    setConnected(true);
    // A configuration fault's cause survives a successful connect; only configOk clears it.
    if (!isConfigFault())
    {
      setFaultCause("");
    }
  }

  public void connectFail(String cause)
  {
    log.warning(() -> getName() + " connect failed: " + cause);
    setConnected(false);
    setFaultCause(cause);
  }

  public void pingOk()
  {
    setPingHealthy(true);
  }

  public void pingFail(String cause)
  {
    log.warning(() -> getName() + " ping failed: " + cause);
    setPingHealthy(false);
  }

  public void configOk()
  {
    // Nothing in this class clears fatalFault, so after configFatal this method no longer clears
    // the fault and canConnect stays false.
    if (!fatalFault)
    {
      configFault = false;
      setFaultCause("");
    }
  }

  public void configFail(String cause)
  {
    log.warning(() -> getName() + " configuration fault: " + cause);
    configFault = true;
    setFaultCause(cause);
  }

  /**
   * A fatal fault stays until the station restarts.
   */
  public void configFatal(String cause)
  {
    fatalFault = true;
    configFail(cause);
  }

  public boolean isConnected() { return getConnected(); }

  public boolean isConfigFault() { return configFault; }

  public boolean isFatalFault() { return fatalFault; }

//endregion State

//region Connection

  public ScheduledExecutorService getExecutor() { return executor; }

  public List<MessageCallback> getMessageCallbacks() { return messageCallbacks; }

  public void addMessageCallback(MessageCallback cb) { messageCallbacks.add(cb); }

  public void removeMessageCallback(MessageCallback cb) { messageCallbacks.remove(cb); }

  /**
   * Disconnect and connect again on the executor; the connect is skipped while the
   * implementation cannot connect.
   */
  public void reconnectAsync()
  {
    // Reads the volatile field once, so a stopped running meanwhile cannot null it between the
    // check and the execute.
    ScheduledExecutorService ex = executor;
    if (ex == null)
    {
      return;
    }
    ex.execute(() -> {
      BConnectorImpl impl = getImpl();
      if (impl == null)
      {
        return;
      }
      try
      {
        // Disconnects first even when already down; BConnectorImpl.disconnect clears connected in
        // a finally, so connected is false even if doDisconnect throws.
        impl.disconnect();
        if (impl.canConnect())
        {
          impl.connect();
        }
      }
      catch (Exception e)
      {
        // A connect failure has already gone to connectFail before being rethrown, so it is logged
        // only at FINE here.
        log.log(Level.FINE, "Reconnect failed", e);
      }
    });
  }

  public void doPing()
  {
    BConnectorImpl impl = getImpl();
    if (impl != null)
    {
      impl.ping();
    }
  }

  private BConnectorImpl getImpl()
  {
    // Only the first BConnectorImpl child is used; with none, ping, reconnect and stop leave the
    // connection alone.
    BConnectorImpl[] impls = getChildren(BConnectorImpl.class);
    return impls.length > 0 ? impls[0] : null;
  }

//endregion Connection

  @Override
  public AgentList getAgents(Context cx)
  {
    BConnectorImpl impl = getImpl();
    AgentList list = super.getAgents(cx);
    return impl != null ? impl.filterCloudConnectorAgents(list, cx) : list;
  }

  // Volatile because the station thread and executor tasks both touch these fields.
  private volatile ScheduledExecutorService executor;
  private volatile boolean configFault;
  private volatile boolean fatalFault;
  // Iteration works on a snapshot, so callbacks can be added or removed while a message is being
  // delivered without a ConcurrentModificationException.
  private final List<MessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();

  private static final Logger log = Logger.getLogger("cloud.connector");
}
