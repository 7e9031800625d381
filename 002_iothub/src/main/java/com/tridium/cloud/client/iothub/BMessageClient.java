/*
 * Abstract component that carries the actual hub traffic for a connector. The parent connector
 * calls onConnect with its connection string, onDisconnect on teardown, and sendMessage for each
 * outgoing payload.
 */
package com.tridium.cloud.client.iothub;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType  // <type name="MessageClient" kind="component"/>
public abstract class BMessageClient extends BComponent
{
/*-
class BMessageClient
{
-*/

/*+ ------------------------------------------------------------
  |  BEGIN BDocWeaver GENERATED CODE
  ------------------------------------------------------------ */
//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMessageClient.class);

//endregion Type

//endregion AUTO_GENERATED code

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // Restricting the parent to an IoT hub connector is what lets getImpl cast without a check.
    return parent instanceof BAbstractIotHubConnectorImpl;
  }

  protected BAbstractIotHubConnectorImpl getImpl()
  {
    return (BAbstractIotHubConnectorImpl)getParent();
  }

  /**
   * connStr has already been checked as non-empty by the parent's doConnect.
   */
  public abstract void onConnect(String connStr)
    throws Exception;

  public abstract void onDisconnect()
    throws Exception;

  public abstract void sendMessage(byte[] messageBytes, Map<String, String> properties, CompletableFuture<String> completableFuture);
}
