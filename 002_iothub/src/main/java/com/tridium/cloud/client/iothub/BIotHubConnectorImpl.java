/*
 * Concrete IoT hub connector that keeps its connection string in a hidden, read-only dynamic slot
 * named connectionString and reports whether one exists through the transient
 * connectionStringStatus property. The setConnectionString action writes, replaces or removes that
 * slot, updates the status and asks the cloud connector to reconnect. The new value then reaches
 * the parent's doConnect through getConnectionString. Because the status is transient, started
 * recomputes it from the stored slot.
 */
package com.tridium.cloud.client.iothub;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
   name = "connectionStringStatus",
   type = "cloudIoTHubConnector:ConnectionStringState",
   defaultValue = "BConnectionStringState.empty",
   flags = Flags.TRANSIENT | Flags.READONLY
)
@NiagaraAction(
   name = "setConnectionString",
   parameterType = "baja:String",
   defaultValue = "BString.DEFAULT"
)

public final class BIotHubConnectorImpl extends BAbstractIotHubConnectorImpl
{

/*-
class BIotHubConnectorImpl
{
-*/

/*+ ------------------------------------------------------------
  |  BEGIN BDocWeaver GENERATED CODE
  ------------------------------------------------------------ */
//region Property "connectionStringStatus"

  /** Slot for the {@code connectionStringStatus} property. */
  public static final Property connectionStringStatus = newProperty(Flags.TRANSIENT | Flags.READONLY, BConnectionStringState.empty, null);

  /** Get the {@code connectionStringStatus} property. */
  public BConnectionStringState getConnectionStringStatus() { return (BConnectionStringState)get(connectionStringStatus); }

  /** Set the {@code connectionStringStatus} property. */
  public void setConnectionStringStatus(BConnectionStringState v) { set(connectionStringStatus, v, null); }

//endregion Property "connectionStringStatus"

//region Action "setConnectionString"

  /** Slot for the {@code setConnectionString} action. */
  public static final Action setConnectionString = newAction(0, BString.DEFAULT, null);

  /** Invoke the {@code setConnectionString} action. */
  public void setConnectionString(BString parameter) { invoke(setConnectionString, parameter, null); }

//endregion Action "setConnectionString"

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIotHubConnectorImpl.class);

//endregion Type

//endregion AUTO_GENERATED code

  public void started()
          throws Exception
  {
    super.started();

    // connectionStringStatus is transient, so it starts as empty. It is set to loaded only when
    // the stored dynamic slot holds text.
    if (!getConnectionString().isEmpty())
    {
      setConnectionStringStatus(BConnectionStringState.loaded);
    }
  }

  @Override
  protected void doPing()
          throws Exception
  {
    // Nothing to ping
  }

  @Override
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "cloudIoTHubConnector");
  }

  @Override
  protected String getConnectionString()
  {
    BString connectionString = (BString)get(connectionStringPropName);
    // A missing slot yields an empty string, which doConnect in the parent rejects with an
    // IOException.
    return connectionString != null ? connectionString.toString() : "";
  }

  /**
   * Handles the setConnectionString action. An empty argument clears the credential: invoking it
   * with "" removes an existing slot, or does nothing if there is none, and in both cases sets the
   * status to empty.
   */
  public void doSetConnectionString(BString connectionString, Context cx)
  {
    if (connectionString.toString().isEmpty())
    {
      if (get(connectionStringPropName) != null)
      {
        remove(connectionStringPropName);
      }
      setConnectionStringStatus(BConnectionStringState.empty);
    }
    else
    {
      // Update the existing slot in place; otherwise create it on first use.
      if (get(connectionStringPropName) != null)
      {
        set(connectionStringPropName, connectionString, cx);
      }
      else
      {
        // The new slot is flagged hidden and read-only, so users change it through this action
        // rather than by editing the slot.
        add(connectionStringPropName, connectionString, Flags.READONLY | Flags.HIDDEN, BFacets.DEFAULT, cx);
      }
      setConnectionStringStatus(BConnectionStringState.loaded);
    }

    if (log.isLoggable(Level.FINE))
    {
      log.fine("Connection String has been updated");
    }

    // The reconnect runs on both branches, so clearing the string also triggers a reconnect
    // attempt, which then fails in doConnect because there is no string.
    getCloudConnector().reconnectAsync();
  }

  private static final String connectionStringPropName = "connectionString";
  private static final Logger log = Logger.getLogger("cloud.iothub");
}
