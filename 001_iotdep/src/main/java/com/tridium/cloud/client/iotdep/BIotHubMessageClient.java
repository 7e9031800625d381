package com.tridium.cloud.client.iotdep;

import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeReason;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.MessageProperty;
import com.tridium.cloud.client.MessageCallback;
import com.tridium.cloud.client.NiagaraMessageType;
import com.tridium.cloud.client.iothub.BAbstractIotHubConnectorImpl;
import com.tridium.cloud.client.iothub.BMessageClient;
import com.tridium.cloud.util.IResettableOutputMemoryStream;
import com.tridium.cloud.util.ResettableDeflaterOutputMemoryStream;
import com.tridium.cloud.util.ResettableGZIPOutputMemoryStream;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;
import javax.baja.util.Lexicon;

/**
 * BIotHubMessageClient handles sending messages to the IoT Hub.
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "transport",
    type = "cloudIotHubConnector:IotHubTransport",
    defaultValue = "BIotHubTransport.amqps_ws"
  ),
  @NiagaraProperty(
    name = "messageTimeout",
    type = "baja:RelTime",
    defaultValue = "BRelTime.make(300000)",
    facets = {@Facet(name = "BFacets.MIN", value = "BRelTime.make(120000)")}
  ),
  @NiagaraProperty(
    name = "compression",
    type = "BCompressionMode",
    defaultValue = "BCompressionMode.GZip"
  ),
  @NiagaraProperty(
    name = "highPriorityQueue",
    type = "BMessageQueue",
    defaultValue = "new BMessageQueue()"
  ),
  @NiagaraProperty(
    name = "lowPriorityQueue",
    type = "BMessageQueue",
    defaultValue = "new BMessageQueue()"
  ),
  @NiagaraProperty(
    name = "pendingMessageLimit",
    type = "int",
    defaultValue = "50",
    flags = Flags.HIDDEN,
    facets = {@Facet(name = "BFacets.MIN", value = "1")}
  )
})
public class BIotHubMessageClient
  extends BMessageClient
{

//region Properties

public static final Property transport = newProperty(0, BIotHubTransport.amqps_ws, null);

public BIotHubTransport getTransport() { return (BIotHubTransport)get(transport); }

public void setTransport(BIotHubTransport v) { set(transport, v, null); }

// 300000 ms is 5 minutes and the minimum is 2 minutes. The value is both the SDK operation timeout
// and each message's expiry.
public static final Property messageTimeout = newProperty(
  0,
  BRelTime.make(300_000L),
  BFacets.make(BFacets.MIN, BRelTime.make(120_000L))
);

public BRelTime getMessageTimeout() { return (BRelTime)get(messageTimeout); }

public void setMessageTimeout(BRelTime v) { set(messageTimeout, v, null); }

public static final Property compression = newProperty(0, BCompressionMode.GZip, null);

public BCompressionMode getCompression() { return (BCompressionMode)get(compression); }

public void setCompression(BCompressionMode v) { set(compression, v, null); }

public static final Property highPriorityQueue = newProperty(0, new BMessageQueue(), null);

public BMessageQueue getHighPriorityQueue() { return (BMessageQueue)get(highPriorityQueue); }

public void setHighPriorityQueue(BMessageQueue v) { set(highPriorityQueue, v, null); }

public static final Property lowPriorityQueue = newProperty(0, new BMessageQueue(), null);

public BMessageQueue getLowPriorityQueue() { return (BMessageQueue)get(lowPriorityQueue); }

public void setLowPriorityQueue(BMessageQueue v) { set(lowPriorityQueue, v, null); }

// Caps in-flight sends. The minimum of 1 lets the loop send at least one message.
public static final Property pendingMessageLimit = newProperty(
  Flags.HIDDEN,
  50,
  BFacets.make(BFacets.MIN, 1)
);

public int getPendingMessageLimit() { return getInt(pendingMessageLimit); }

public void setPendingMessageLimit(int v) { setInt(pendingMessageLimit, v, null); }

//endregion Properties

//region Type

public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BIotHubMessageClient.class);

//endregion Type

//region Fields

private volatile DeviceClient client;
private long messagesSentOkCount;
private long lastMessageSentOkTime;
private long messagesSendFailureCount;
private long lastMessageSendFailureTime;
private long messagesReceivedCount;
private long lastMessageReceivedTime;
private long messageCompressionFailureCount;
private long lastMessageCompressionFailureTime;
private long clientCreationCount;
private long connectionSuccessCount;
private long connectionDropCount;
private int errorCount;

private long sasTokenExpiryTime;

private IResettableOutputMemoryStream compressor;
private String contentType;
private ConnectionManager connectionManager;

// pendingMessages counts sends handed to the SDK and not yet answered. messageCount drives the
// weighted queue choice. activeMessages is true while a delivery run is scheduled or queued work
// may remain. activeManager is true while the loop is running.
private final AtomicInteger pendingMessages = new AtomicInteger();
private long messageCount;
private boolean activeMessages;
private boolean activeManager = false;

private ExecutorService manager;

// Static, so one lock is shared by every client instance in the VM. It guards the activeMessages
// and activeManager handoff between sendMessage, sendToTransport and onConnect.
private static final ReentrantLock messageControlLock = new ReentrantLock();
// Payloads shorter than 150 bytes are always sent uncompressed as application/json.
private static final int compressionCutoff = 150;
// The tenth consecutive UNAUTHORIZED or HUB_OR_DEVICE_ID_NOT_FOUND response reports a connection
// failure.
private static final int ERROR_COUNT = 10;

private static final Logger log = Logger.getLogger("cloud.iotmsg");
private static final Lexicon lex = Lexicon.make(BIotHubMessageClient.class);

//endregion Fields

//region Lifecycle

/**
 * Lifecycle callback which allocates temporary resources associated by
 * overriding this method.  The started() method is called on only
 * initialized components during Station startup.
 *
 * @see #started
 */
public void started() throws Exception
{
  super.started();

  // Read at every start with a default of 3600 and passed to the SDK option SetSASTokenExpiryTime.
  // A non-numeric value makes started() throw.
  sasTokenExpiryTime = Long.parseLong(System.getProperty("niagara.cloud.sasTokenExpiryTime", "3600"));
  setupCompression();
  // A single thread, so delivery runs execute one at a time.
  manager = ExecutorUtil.newSingleThreadBackgroundExecutor("iotdep.messageDeliveryManager", 1, TimeUnit.MINUTES);

}

/**
 * Lifecycle callback which frees resources allocated in started().
 * The stopped() method is called on only running components during
 * Station shutdown.
 *
 * @see #started
 */
public void stopped() throws Exception
{
  super.stopped();

  if (compressor != null)
  {
    compressor.close();
    compressor = null;
  }
  if (manager != null)
  {
    // shutdown lets already-submitted runs finish; they are not interrupted.
    manager.shutdown();
    manager = null;
  }
}

//endregion Lifecycle

//region Property Change

/**
 * Callback when a property was set via a setXX() method
 * or some other programmatic access.
 *
 * @see #changed
 */
public void changed(Property property, Context context)
{
  super.changed(property, context);
  // Changes made while stopped are picked up by started() and the next onConnect.
  if (!isRunning()) { return; }

  // The protocol is read only when onConnect builds the DeviceClient, so a reconnect is required.
  if (property.equals(transport))
  {
    // Reconnect to pick up new transport protocol.
    getImpl().getCloudConnector().reconnectAsync();
  }

  // The compressor is swapped at once, and the next message uses the new mode.
  if (compression.equals(property))
  {
    setupCompression();
  }
}

//endregion Property Change

//region Impl Access

/**
 * Get the parent IoT Hub connector implementation.
 *
 * @return the connector implementation
 */
public BAbstractIotHubConnectorImpl getImpl()
{
  // The parent must be a BAbstractIotHubConnectorImpl, otherwise this cast throws
  // ClassCastException.
  return (BAbstractIotHubConnectorImpl)getParent();
}

//endregion Impl Access

//region Connection Callbacks

/**
 * Handle the connection success message from the SDK.
 *
 * @param callbackContext
 *    the callback context from the SDK
 */
void connectionSuccess(Object callbackContext)
{
  connectionSuccessCount++;

  // Only the current client counts as a success. Callbacks tagged with an earlier client are just
  // logged.
  if (callbackContext == client)
  {
    getImpl().getCloudConnector().connectOk();
  }
  else
  {
    log.fine("BIotHubMessageClient received CONNECTION_SUCCESS from unknown source: " + callbackContext);
  }
}

/**
 * Handle the connection dropped and retrying message from the SDK.
 *
 * @param callbackContext
 *    the callback context from the SDK
 */
void connectionDroppedRetrying(
  Object callbackContext,
  IotHubConnectionStatusChangeReason iotHubConnectionStatusChangeReason)
{
  connectionDropCount++;
  // An expired token forces a reconnect whichever client reported it.
  if (iotHubConnectionStatusChangeReason == IotHubConnectionStatusChangeReason.EXPIRED_SAS_TOKEN)
  {
    log.warning("Received SAS Token Expiration message from IoT Hub Device Client");
    getImpl().getCloudConnector().reconnectAsync();
  }
  else if (callbackContext == client)
  {
    getImpl().getCloudConnector().connectFail(lex.getText("connectionDropped"));
  }
  else
  {
    log.fine("BIotHubMessageClient received CONNECTION_DROPPED from unknown source: " + callbackContext);
  }
}

/**
 * Handle the connection drop message from the SDK.
 *
 * @param callbackContext
 *    the callback context from the SDK
 */
void connectionDropped(
  Object callbackContext,
  IotHubConnectionStatusChangeReason iotHubConnectionStatusChangeReason)
{
  connectionDropCount++;
  log.fine("BIotHubMessageClient received CONNECTION_DROPPED from: " + callbackContext
                                                                      +
                                                                      " Status change reason: "
                                                                      +
                                                                      iotHubConnectionStatusChangeReason);
  // CLIENT_CLOSE follows this class's own closeNow calls. Reconnecting on it would undo a
  // deliberate close.
  if (iotHubConnectionStatusChangeReason != IotHubConnectionStatusChangeReason.CLIENT_CLOSE)
  {
    getImpl().getCloudConnector().reconnectAsync();
  }
}

//endregion Connection Callbacks

//region Connect

/**
 * Connect to the IoT Hub with the given connection string.
 *
 * @param connectionString
 *    the connection string
 */
public void onConnect(String connectionString)
  throws Exception
{
  try
  {
    if (client != null)
    {
      client.closeNow();
    }

    AccessController.doPrivileged(
      (PrivilegedExceptionAction<Object>)() -> {
        // The client is assigned before callbacks are registered, so the context passed at
        // registration is this client and the identity checks match.
        client = new DeviceClient(connectionString, getTransport().getProtocol());
        clientCreationCount++;
        connectionManager = new ConnectionManager(this);
        client.registerConnectionStatusChangeCallback(connectionManager, client);
        client.setOperationTimeout(getMessageTimeout().getMillis());
        client.setMessageCallback(
          (msg, context) -> {
            MessageProperty[] properties = msg.getProperties();
            Map<String, String> propMap = new HashMap<>(properties.length);
            for (MessageProperty p : properties)
            {
              // Received property names are lowercased. CorrelationId is added afterwards in mixed
              // case, so it cannot collide with a lowercased key.
              propMap.put(p.getName().toLowerCase(), p.getValue());
            }
            propMap.put("CorrelationId", msg.getCorrelationId());
            messagesReceivedCount++;
            lastMessageReceivedTime = System.currentTimeMillis();
            getImpl().getCloudConnector().pingOk();

            log.finer(() -> String.format("Received message[%s]: %s -> %s -> %s", client,
                                          msg.getMessageId(), propMap, new String(msg.getBytes())));

            // A failing callback is logged and does not stop the others. The message is always
            // COMPLETEd, so the hub does not redeliver it.
            for (MessageCallback cb : getImpl().getMessageCallbacks())
            {
              try
              {
                cb.onMessage(msg.getMessageId(), msg.getBytes(), propMap);
              }
              catch (Exception err)
              {
                log.log(Level.WARNING, "Processing Received Cloud Connector Message", err);
              }
            }
            return IotHubMessageResult.COMPLETE;
          },
        "receivedMessage"
        );

        client.setOption("SetSASTokenExpiryTime", sasTokenExpiryTime);
        client.open();

        // Messages queued before the reconnect are still held. The in-flight and round-robin
        // counters restart at zero for the new client.
        messageControlLock.lock();
        activeMessages = !getHighPriorityQueue().isEmpty() || !getLowPriorityQueue().isEmpty();
        pendingMessages.set(0);
        messageCount = 0;
        messageControlLock.unlock();

        if (activeMessages)
        {
          manager.execute(this::sendToTransport);
        }

        return null;
      }
    );
  }
  catch (PrivilegedActionException err)
  {
    // Unwrapped so callers see the original exception.
    throw err.getException();
  }
}

/**
 * Disconnect from the IoT Hub.
 */
public void onDisconnect()
  throws Exception
{
  try
  {
    // The client is read once so the same instance is checked and closed.
    DeviceClient dc = client;
    if (dc != null)
    {
      try
      {
        AccessController.doPrivileged(
          (PrivilegedExceptionAction<Object>)() -> {
            dc.closeNow();
            return null;
          }
        );
      }
      catch (PrivilegedActionException err)
      {
        throw err.getException();
      }
    }
  }
  finally
  {
    // Cleared even if closing throws, so sendMessage fails fast with "Not connected".
    client = null;
  }
}

//endregion Connect

//region Send

/**
 * Send a message to the IoT Hub.
 *
 * @param payload
 *    the payload of the message
 * @param props
 *    the message properties
 * @param cf
 *    a completable future for the result of sending the message
 */
public void sendMessage(byte[] payload, Map<String, String> props, CompletableFuture<String> cf)
{
  // A snapshot, so logging and the null check use the same client even if a reconnect replaces it.
  DeviceClient dc = client;
  String messageId = UUID.randomUUID().toString();

  log.finest(() -> String.format("MsgClient[%s].sendMessage() called for msgId %s: %s -> %s", dc,
                                 messageId, props, new String(payload)));
  // This is registered before any completion path, so not-connected and queue-full rejections are
  // also counted as failures.
  cf.whenComplete(
    (resp, err) -> {
      if (err != null)
      {
        messagesSendFailureCount++;
        lastMessageSendFailureTime = System.currentTimeMillis();
        log.fine(() -> String.format("MsgClient[%s].sendMessage() failed for msgId %s", dc, messageId));
      }
      else
      {
        messagesSentOkCount++;
        lastMessageSentOkTime = System.currentTimeMillis();
        getImpl().getCloudConnector().pingOk();
        log.finer(() -> String.format("MsgClient[%s].sendMessage() succeeded for msgId %s", dc, messageId));
      }
    }
  );

  if (dc == null)
  {
    cf.completeExceptionally(new IOException("Not connected to IoT Hub"));
    return;
  }

  BIMessageQueue queue = getLowPriorityQueue();
  // valueOf throws IllegalArgumentException for an unknown type name. cmdResp, alarm and covPoint
  // go to the high-priority queue.
  if (props.containsKey("NiagaraMessageType"))
  {
    NiagaraMessageType msgType = NiagaraMessageType.valueOf(props.get("NiagaraMessageType"));
    if ((msgType == NiagaraMessageType.cmdResp) ||
        (msgType == NiagaraMessageType.alarm) ||
        (msgType == NiagaraMessageType.covPoint))
    {
      queue = getHighPriorityQueue();
    }
  }

  // A full queue rejects the send before any compression work is done.
  if (queue.isFull())
  {
    cf.completeExceptionally(new IOException(BIMessageQueue.QUEUE_FULL_MESSAGE));
    return;
  }

  Message msg;
  // Read once, so a compression change while sending cannot swap them between the uses below.
  IResettableOutputMemoryStream comp = compressor;
  String compType = contentType;
  if ((comp != null) && (payload.length >= compressionCutoff))
  {
    try
    {
      byte[] compressedPayload;
      // One compressor is shared by all callers. The reset gives the next message an empty stream.
      synchronized (comp)
      {
        comp.write(payload);
        comp.finish();
        compressedPayload = comp.toCompressedByteArray();
        comp.reset();
      }

      // The compressed form is used only if it is smaller. For example, a 200-byte payload that
      // compresses to 210 bytes is sent raw.
      if (compressedPayload.length < payload.length)
      {
        msg = new Message(compressedPayload);
        msg.setProperty("MessageContentType", compType);
      }
      else
      {
        msg = new Message(payload);
      }
    }
    catch (IOException ex)
    {
      log.log(Level.WARNING, lex.getText("compress.error"), ex);
      messageCompressionFailureCount++;
      lastMessageCompressionFailureTime = System.currentTimeMillis();
      msg = new Message(payload);
    }
  }
  else
  {
    msg = new Message(payload);
    msg.setProperty("MessageContentType", "application/json");
  }

  Message message = msg;
  // NiagaraMessageType only selects the queue and is not sent to the hub.
  props.entrySet()
       .stream()
       .filter(p -> !p.getKey().equals("NiagaraMessageType"))
       .forEach(p -> message.setProperty(p.getKey(), p.getValue()));
  // The queues use this id to retry or dequeue the message, and it matches the id in the log lines
  // above.
  msg.setMessageId(messageId);
  if (props.containsKey("CorrelationId"))
  {
    msg.setCorrelationId(props.get("CorrelationId"));
  }
  // The message is queued before the flag is checked, so any run that gets scheduled can already
  // pull it.
  queue.enqueueMessage(msg, cf);

  messageControlLock.lock();
  // The flag flips under the lock, so only the first sender after an idle period schedules a run,
  // and concurrent senders schedule at most one task.
  if (!activeMessages)
  {
    activeMessages = true;
    messageControlLock.unlock();
    manager.execute(this::sendToTransport);
  }
  else
  {
    messageControlLock.unlock();
  }
}

/**
 * Send messages to the client if possible.
 */
private void sendToTransport()
{
  // Messages stay queued while disconnected; onConnect schedules a run once connected.
  if (client == null)
  {
    log.info("sendToTransport called while not connected.");
    return;
  }

  messageControlLock.lock();
  activeManager = true;
  messageControlLock.unlock();

  DeviceClient dc = client;
  BIMessageQueue hpQueue = getHighPriorityQueue();
  BIMessageQueue lpQueue = getLowPriorityQueue();
  int highPriorityWeight = hpQueue.getWeight();
  // Weighted round robin: with high weight 3 and low weight 1, totalWeight is 4, and messageCount
  // % 4 values 0 to 2 prefer high while 3 prefers low. The sum is a long so two large int weights
  // cannot overflow.
  long totalWeight = (long)lpQueue.getWeight() + highPriorityWeight;

  while (pendingMessages.get() < getPendingMessageLimit())
  {
    // A replaced or cleared client ends the run and leaves the remaining messages queued.
    if (dc != client)
    {
      log.info("sendToTransport lost connection.");
      messageControlLock.lock();
      activeManager = false;
      messageControlLock.unlock();
      return;
    }

    Message msg;
    BIMessageQueue msgQueue;
    // An empty preferred queue falls back to the other one, so a weight never leaves messages
    // waiting while a queue is idle.
    if ((messageCount % totalWeight) < highPriorityWeight)
    {
      msg = hpQueue.pullMessage();
      msgQueue = hpQueue;
      if (msg == null)
      {
        msg = lpQueue.pullMessage();
        msgQueue = lpQueue;
      }
    }
    else
    {
      msg = lpQueue.pullMessage();
      msgQueue = lpQueue;
      if (msg == null)
      {
        msg = hpQueue.pullMessage();
        msgQueue = hpQueue;
      }
    }

    // Both queues are empty, so the run goes idle and the next sendMessage schedules a new one. A
    // sender that queued a message after the pulls above saw the flag still set, so this run goes on.
    if (msg == null)
    {
      messageControlLock.lock();
      if (!hpQueue.isEmpty() || !lpQueue.isEmpty())
      {
        messageControlLock.unlock();
        continue;
      }
      activeMessages = false;
      activeManager = false;
      messageControlLock.unlock();
      return;
    }

    messageCount++;
    pendingMessages.incrementAndGet();

    Message message = msg;
    BIMessageQueue queue = msgQueue;

    try
    {
      AccessController.doPrivileged(
        (PrivilegedExceptionAction<Object>)() -> {
          log.finer(() -> String.format("MsgClient[%s]: Sending message id %s", dc, message.getMessageId()));
          message.setExpiryTime(getMessageTimeout().getMillis());
          try
          {
            dc.sendEventAsync(
              message,
              (responseStatus, contextObj) -> {
                // Runs on an SDK thread, not on the manager thread.
                pendingMessages.decrementAndGet();
                if ((responseStatus != IotHubStatusCode.OK) &&
                    (responseStatus != IotHubStatusCode.OK_EMPTY))
                {
                  this.handleIoTHubErrorCodes(responseStatus);
                  // Failed high-priority messages are kept for retry, except when the entity is
                  // too large, since a resend would fail the same way. Low-priority failures
                  // complete their future with the status code.
                  if ((queue == hpQueue) &&
                      (responseStatus != IotHubStatusCode.REQUEST_ENTITY_TOO_LARGE))
                  {
                    queue.retryMessage(message.getMessageId());
                  }
                  else
                  {
                    queue.dequeueMessage(message.getMessageId(), new IotHubMessageException(responseStatus));
                  }
                }
                else
                {
                  queue.dequeueMessage(message.getMessageId(), null);
                }
                // Any response, failed or not, may schedule a new run. With the default limit of 50,
                // that happens once at most 25 sends are in flight and no loop is running.
                if (!activeManager && activeMessages &&
                    (pendingMessages.get() <= (getPendingMessageLimit() / 2)))
                {
                  manager.execute(this::sendToTransport);
                }
              },
              null
            ); // End sendEventAsync
          }
          catch (Exception ex)
          {
            log.warning(() -> String.format("Error passing message to IoT Client, %s", ex));
            pendingMessages.decrementAndGet();
            queue.dequeueMessage(message.getMessageId(), ex);
          }

          return null;
        }
      ); // End doPrivileged
    }
    catch (PrivilegedActionException err)
    {
      // Unwrapped so the future fails with the original exception.
      queue.dequeueMessage(message.getMessageId(), err.getException());
    }
  }
  // Reached only when the pending limit stops the loop; activeMessages stays true so a later
  // response callback restarts delivery.
  messageControlLock.lock();
  activeManager = false;
  messageControlLock.unlock();
}

/**
 * Handles any IoT hub error codes that are returned via the messageSentCallback.
 */
public void handleIoTHubErrorCodes(IotHubStatusCode responseStatus)
{
  switch (responseStatus)
  {
    case HUB_OR_DEVICE_ID_NOT_FOUND:
    case UNAUTHORIZED:
      // Only report a connection failure after the error count is reached
      this.errorCount++;
      // The count is reset only after a failure is reported, so errors accumulate across
      // successful sends.
      if (this.getErrorCount() == ERROR_COUNT)
      {
        try
        {
          this.getImpl().getCloudConnector().connectFail(String.format(lex.get("iothub.failure"), responseStatus));
          this.errorCount = 0;
        }
        catch (Exception e)
        {
          log.severe("Something went wrong while trying to sending the message: " + responseStatus);
        }
      }
      break;

    case REQUEST_ENTITY_TOO_LARGE:
      log.warning("Request entity is too large, please decrease the batch size for outgoing messages and try sending the messages again");
      break;

    case TOO_MANY_DEVICES:
      log.severe("Too many devices connected to the IoT Hub, please contact support: " + responseStatus);
      break;

    default:
      log.severe("Something went wrong while trying to sending the message: " + responseStatus);
      break;
  }
}

//endregion Send

//region Spy

/**
 * Emit spy diagnostics for this client.
 *
 * @see #spy
 */
@Override
public void spy(SpyWriter out)
  throws Exception
{
  out.startProps("Messaging");

  out.prop("client", client);

  out.prop("Client Creation Count", clientCreationCount);
  out.prop("Connection Success Count", connectionSuccessCount);
  out.prop("Connection Drop Count", connectionDropCount);

  out.prop("Messages Sent OK Count", messagesSentOkCount);
  out.prop("Last Message Sent OK Time", toDateTimeString(lastMessageSentOkTime));

  out.prop("Messages Send Failure Count", messagesSendFailureCount);
  out.prop("Last Message Send Failure Time", toDateTimeString(lastMessageSendFailureTime));

  out.prop("Messages Received Count", messagesReceivedCount);
  out.prop("Last Message Received Time", toDateTimeString(lastMessageReceivedTime));

  out.prop("Messages Compression Failure Count", messageCompressionFailureCount);
  out.prop("Last Message Compression Failure Time", toDateTimeString(lastMessageCompressionFailureTime));

  out.startProps("Options");

  out.prop("SAS Token Expiry Time", sasTokenExpiryTime);

  out.endProps();

  super.spy(out);
}

/**
 * Convert a time value to a day and time string.
 *
 * @param value
 *    the value to convert.
 *
 * @return the time string.
 */
private static String toDateTimeString(long value)
{
  // Zero means the event never happened and is shown as n/a.
  return (value > 0) ? BAbsTime.make(value).toString() : "n/a";
}

//endregion Spy

//region Compressor

/**
 * Setup the compressor to use or get rid of it.
 */
private void setupCompression()
{
  try
  {
    if (compressor != null)
    {
      compressor.close();
      compressor = null;
    }

    // With None the compressor stays null, so every message is sent uncompressed.
    if (getCompression() == BCompressionMode.None)
    {
      return;
    }

    if (getCompression() == BCompressionMode.GZip)
    {
      compressor = new ResettableGZIPOutputMemoryStream();
      contentType = "application/json+gzip";
    }
    else
    {
      compressor = new ResettableDeflaterOutputMemoryStream();
      contentType = "application/json+deflate";
    }
  }
  catch (IOException ex)
  {
    // If setup fails, sending continues uncompressed.
    log.log(Level.WARNING, lex.getText("compress.error"), ex);
    compressor = null;
  }
}

//endregion Compressor

//region ErrorCount

public int getErrorCount()
{
  return this.errorCount;
}

//endregion

//region Internal Classes

/**
 * Exception indicating an issue sending a message to the hub.
 *
 */
public static final class IotHubMessageException
  extends IOException
{

  /**
   * Create the exception
   *
   * @param code
   *    the IoT Hub status code indicating the problem
   */
  private IotHubMessageException(IotHubStatusCode code)
  {
    super("IoT Hub Message Exception: " + code);
    this.code = code;
  }

  /**
   * The IoT Hub status code indicating the problem.
   *
   * @return the status code
   */
  public IotHubStatusCode getStatusCode() { return code; }

  private final IotHubStatusCode code;

  private static final long serialVersionUID = 4344449008092008254L;
}

//endregion Internal Classes

}
