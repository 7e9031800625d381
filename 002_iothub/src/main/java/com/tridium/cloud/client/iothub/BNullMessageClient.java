/*
 * Placeholder message client used as the default value of the connector's messageClient property.
 * Connecting and disconnecting do nothing, and the connector's hasMessageClient recognises it by
 * its type.
 */
package com.tridium.cloud.client.iothub;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BNullMessageClient extends BMessageClient
{
/*-
class BNullMessageClient
{
-*/

/*+ ------------------------------------------------------------
  |  BEGIN BDocWeaver GENERATED CODE
  ------------------------------------------------------------ */
//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullMessageClient.class);

//endregion Type

//endregion AUTO_GENERATED code

  @Override
  public void onConnect(String connStr)
  {
    // Nothing to connect
  }

  @Override
  public void onDisconnect()
  {
    // Nothing to disconnect
  }

  @Override
  public void sendMessage(byte[] messageBytes, Map<String, String> properties, CompletableFuture<String> completableFuture)
  {
    // Throws instead of completing the future, so a connector without a real client fails each
    // send immediately at the caller.
    throw new UnsupportedOperationException("NullMessageClient cannot send messages");
  }
}
