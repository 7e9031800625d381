/*
 * Connects a cloud connector to an IoT hub by handing each connection operation to a pluggable
 * message client child, held in the messageClient property. doConnect gets the connection string
 * from the subclass through getConnectionString, refuses to go on when it is empty, and passes it
 * to the client's onConnect. doDisconnect and sendMessage forward straight to the same client.
 * Until a real client is installed, the default BNullMessageClient is used, and hasMessageClient
 * tells the two apart.
 */
package com.tridium.cloud.client.iothub;

import com.tridium.cloud.client.BConnectorImpl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(
  name = "messageClient",
  type = "cloudIotHubConnector:MessageClient",
  defaultValue = "new BNullMessageClient()"
)
public abstract class BAbstractIotHubConnectorImpl extends BConnectorImpl
{
/*-
 class BAbstractIotHubConnectorImpl
{
-*/

/*+ ------------------------------------------------------------
  |  BEGIN BDocWeaver GENERATED CODE
  ------------------------------------------------------------ */
//region Property "messageClient"
   
   /**
    * Slot for the {@code messageClient} property.
    * @see #getMessageClient
    * @see #setMessageClient
    */
   public static final Property messageClient = newProperty(0, new BNullMessageClient(), null);
   
   /**
    * Get the {@code messageClient} property.
    * @see #messageClient
    */
   public BMessageClient getMessageClient() { return (BMessageClient)get(messageClient); }
   
   /**
    * Set the {@code messageClient} property.
    * @see #messageClient
    */
   public void setMessageClient(BMessageClient v) { set(messageClient, v, null); }
//endregion Property "messageClient"

//region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BAbstractIotHubConnectorImpl.class);

//endregion Type
   
   //endregion AUTO_GENERATED code

   @Override
   protected void doConnect()
      throws Exception
   {
      String connStr = getConnectionString();
      // An empty string fails the connect with an IOException before the client is touched, so
      // onConnect here is only called with a non-empty string.
      if (connStr.isEmpty())
      {
         throw new IOException("No connection string available!");
      }


      getMessageClient().onConnect(connStr);
   }

   @Override
   protected void registerDevice()
      throws Exception
   {
      // Nothing to register
   }

   @Override
   protected void doDisconnect()
      throws Exception
   {
      getMessageClient().onDisconnect();
   }

   @Override
   public void sendMessage(byte[] messageBytes, Map<String, String> properties, CompletableFuture<String> completableFuture)
   {
      // The client reached here may be the default null client, whose sendMessage throws
      // UnsupportedOperationException instead of completing the future.
      getMessageClient().sendMessage(messageBytes, properties, completableFuture);
   }

   protected boolean hasMessageClient()
   {
      // This is a type test rather than a null check because the property's default value is a
      // BNullMessageClient instance, not null.
      return !(getMessageClient() instanceof BNullMessageClient);
   }

   protected abstract String getConnectionString();
}
