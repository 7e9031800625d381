/*
 * Implements the SDK's connection status callback and forwards three statuses to
 * BIotHubMessageClient. CONNECTED goes to connectionSuccess, DISCONNECTED_RETRYING to
 * connectionDroppedRetrying and DISCONNECTED to connectionDropped, each with the callback context
 * and, for the drops, the reason.
 */
package com.tridium.cloud.client.iotdep;

import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback;
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeReason;
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus;

import java.util.logging.Logger;

/**
 * Hands the device client's connection status changes to the message client.
 */
class ConnectionManager
  implements IotHubConnectionStatusChangeCallback
{
  ConnectionManager(BIotHubMessageClient client)
  {
    this.client = client;
  }

  @Override
  public void execute(IotHubConnectionStatus status, IotHubConnectionStatusChangeReason reason,
                      Throwable throwable, Object callbackContext)
  {
    // The supplier builds the text only when FINE logging is on, and the throwable is appended
    // only if present.
    log.fine(() -> "Connection status " + status + ": " + reason + (throwable != null ? " " + throwable : ""));
    switch (status)
    {
      case CONNECTED:
        client.connectionSuccess(callbackContext);
        break;
      case DISCONNECTED_RETRYING:
        client.connectionDroppedRetrying(callbackContext, reason);
        break;
      case DISCONNECTED:
        client.connectionDropped(callbackContext, reason);
        break;
      // Any other status is only logged.
      default:
        break;
    }
  }

  private final BIotHubMessageClient client;

  private static final Logger log = Logger.getLogger("cloud.iotmsg");
}
