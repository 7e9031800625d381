/*
 * Buffers outgoing IoT Hub device messages, each paired with a future that tells the caller how
 * sending ended. Messages wait in a first-in, first-out list. A pulled message moves into a
 * pending map keyed by message id until the sender either dequeues it, which completes its future
 * normally or with an error, or retries it, which puts it back at the head of the list. A running
 * byte total of queued plus pending message bodies is checked against the queueSize property to
 * reject new messages. Enqueue, pull, retry, dequeue and clear synchronize on the list, and
 * stopping cancels every outstanding future.
 */
package com.tridium.cloud.client.iotdep;

import com.microsoft.azure.sdk.iot.device.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Size-bounded queue of messages being sent to the IoT Hub, keeping pulled messages
 * pending until they are dequeued or retried.
 *
 */
@NiagaraType
@NiagaraProperties({
        // queueSize is a byte limit compared with the summed message body lengths; weight is only
        // stored and returned by this class.
        @NiagaraProperty(
                name = "queueSize",
                type = "long",
                defaultValue = "1048576",
                facets = { @Facet(name = "BFacets.MIN",value = "1024"), @Facet(name = "BFacets.MAX",value = "Long.MAX_VALUE")}
        ),
        @NiagaraProperty(
                name = "weight",
                type = "int",
                defaultValue = "1",
                facets = { @Facet(name = "BFacets.MIN",value = "1"), @Facet(name = "BFacets.MAX",value = "Integer.MAX_VALUE") }
        )
})
public class BMessageQueue extends BComponent implements BIMessageQueue {

  /*-----------------------------------------------------------------------------------------------
    queueSize Property
  -----------------------------------------------------------------------------------------------*/
  public static final Property queueSize = newProperty(0, 1048576L, BFacets.make(BFacets.MIN, 1024L));

  /**
   * Get {@link #queueSize} property.
   *
   * @see #queueSize
   */
  public long getQueueSize() {
    return getLong(queueSize);
  }

  /**
   * Set {@link #queueSize} property.
   *
   * @see #queueSize
   */
  @Override
  public void setQueueSize(long v) {
    setLong(queueSize, v, null);
  }

  /*-----------------------------------------------------------------------------------------------
    weight Property
  -----------------------------------------------------------------------------------------------*/
  public static final Property weight = newProperty(0, 1, null);

  /**
   * Get {@link #weight} property.
   *
   * @see #weight
   */
  @Override
  public int getWeight() {
    return getInt(weight);
  }

  /**
   * Set {@link #weight} property.
   *
   * @see #weight
   */
  @Override
  public void setWeight(int v) {
    setInt(weight, v, null);
  }


//region Type

  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BMessageQueue.class);

//endregion Type

  //region Lifecycle
  @Override
  public void started() throws Exception {
    super.started();
    // Starting always begins from an empty list and map and a zero byte count.
    queue.clear();
    pendingSet.clear();
    dataSize = 0;
  }

  @Override
  public void stopped() throws Exception {
    // Cancelling here means callers waiting on futures are not left hanging once the component
    // stops.
    clear();
    super.stopped();
  }
  //endregion Lifecycle

  //region BIMessageQueue Methods
  @Override
  public void enqueueMessage(Message message, CompletableFuture<String> future) {
    log.finer(() -> "entering enqueueMessage for " + message.getMessageId());

    // The limit is tested before adding, so one message can push the total past it. With queueSize
    // 1024 and dataSize 1000, a 500-byte message is accepted (total 1500) and the next one is
    // rejected with an IOException.
    if (getQueueSize() <= dataSize) {
      future.completeExceptionally(new IOException(QUEUE_FULL_MESSAGE));
      log.finer(() -> "exiting enqueueMessage, queue full enqueue failed for " + message.getMessageId());
      return;
    }

    synchronized (queue) {
      // The future is resolved later by dequeueMessage or cancelled by clear, never here.
      queue.add(new MessageInfo(message, future));
      dataSize += message.getBytes().length;
    }

    log.finer(() -> "exiting enqueueMessage for " + message.getMessageId());
  }

  @Override
  public Message pullMessage() {
    log.finer(() -> "entering pullMessage");
    // This unlocked check is a fast path; if another thread empties the list before the lock is
    // taken, remove(0) throws and the catch below returns null instead.
    if (queue.isEmpty()) {
      log.finer(() -> "exiting pullMessage, queue empty");
      return null;
    }

    MessageInfo msgInfo;
    try {
      synchronized (queue) {
        msgInfo = queue.remove(0);
        // The message's bytes stay counted in dataSize while it is pending, so in-flight messages
        // still use up queue capacity.
        pendingSet.put(msgInfo.getMessage().getMessageId(), msgInfo);
      }
    } catch (IndexOutOfBoundsException ex) {
      // queue is empty
      log.finer(() -> "exiting pullMessage, queue empty (out of bounds)");
      return null;
    }

    log.finer(() -> "exiting pullMessage, returning message " + msgInfo.getMessage().getMessageId());
    return msgInfo.getMessage();
  }

  @Override
  public void retryMessage(String messageId) {
    log.finer(() -> "entering retryMessage for " + messageId);

    synchronized (queue) {
      MessageInfo msgInfo = pendingSet.remove(messageId);
      if (msgInfo != null) {
        // Inserting at index 0 makes the retried message the next one pulled, ahead of newer ones.
        // dataSize is unchanged because the bytes were never subtracted. An unknown id is ignored.
        queue.add(0, msgInfo);
        log.finer(() -> "exiting retryMessage, message requeued for " + messageId);
      } else {
        log.finer(() -> "exiting retryMessage, message not found for " + messageId);
      }
    }
  }

  @Override
  public void dequeueMessage(String messageId, Throwable ex) {
    log.finer(() -> "entering dequeueMessage for " + messageId);

    MessageInfo msgInfo;
    synchronized (queue) {
      msgInfo = pendingSet.remove(messageId);

      if (msgInfo != null) {
        // Bytes are released only when a message leaves the pending map for good, not when it is
        // pulled.
        dataSize -= msgInfo.getMessage().getBytes().length;
      }
    }

    if (msgInfo != null) {
      // A size below zero means the accounting went wrong; recalculate it from the queued
      // and pending messages and record the occurrence and time spent in the spy stats.
      if (dataSize < 0) {
        synchronized (queue) {
          queueDataSizeErrorCount++;
          long start = BAbsTime.now().getMillis();
          dataSize = 0;
          for (MessageInfo mi : queue) {
            dataSize += mi.getMessage().getBytes().length;
          }
          for (MessageInfo mi : pendingSet.values()) {
            dataSize += mi.getMessage().getBytes().length;
          }
          long recalcTime = BAbsTime.now().getMillis() - start;
          log.warning(() -> String.format("BMessageQueue, dataSize below zero recalculated queue size in %d ms.", recalcTime));
          totalQueueDataSizeRecalculationTime += recalcTime;
        }
      }

      // A null Throwable marks success, and the future then completes with the message id.
      if (ex == null) {
        msgInfo.getFuture().complete(messageId);
        log.finer(() -> "exiting dequeueMessage, success for " + messageId);
      } else {
        msgInfo.getFuture().completeExceptionally(ex);
        log.finer(() -> "exiting dequeueMessage, exceptionally for " + messageId);
      }
    } else {
      log.finer(() -> "exiting dequeueMessage, message not found for " + messageId);
    }
  }

  @Override
  public void clear() {
    log.finer(() -> "entering clear");
    synchronized (queue) {
      for (MessageInfo mi : queue) {
        // Cancelling a CompletableFuture completes it with a CancellationException; the interrupt
        // flag has no effect on it.
        mi.getFuture().cancel(true);
      }

      for (MessageInfo mi : pendingSet.values()) {
        mi.getFuture().cancel(true);
      }

      queue.clear();
      pendingSet.clear();
      dataSize = 0;
    }
    log.finer(() -> "exiting clear");
  }

  @Override
  public boolean isEmpty() {
    // Pending messages are not counted, so the queue can report empty while sends are still in
    // flight.
    return queue.isEmpty();
  }

  @Override
  public boolean isFull() {
    // Uses the same test that enqueueMessage uses to reject messages.
    return getQueueSize() <= dataSize;
  }

  @Override
  public void spy(SpyWriter out) throws Exception {
    out.startProps("IoT Hub Message Queue");
    out.prop("Queue Data Size Error Count", queueDataSizeErrorCount);
    out.prop("Total Queue Data Size Recalculation time (ms)", totalQueueDataSizeRecalculationTime);
    out.endProps();
    super.spy(out);
  }

  // Keeps each message together with the future that reports its outcome.
  private class MessageInfo {
    private Message message;
    private CompletableFuture<String> future;
    MessageInfo(Message message, CompletableFuture<String> future) {
      this.message = message;
      this.future = future;
    }
    Message getMessage() { return message; }
    CompletableFuture<String> getFuture() { return future; }
  }

  // Holds messages waiting to be pulled, oldest first except for retried ones. It is also the lock
  // object for the map and the byte counters.
  private final ArrayList<MessageInfo> queue = new ArrayList<>();
  // Holds pulled messages keyed by message id until they are dequeued or retried.
  private final Map<String, MessageInfo> pendingSet = new HashMap<>();
  // The sum of body lengths in bytes over both the list and the pending map.
  private long dataSize = 0L;
  // Counts how many times dataSize was found below zero and rebuilt; it is shown by spy.
  private long queueDataSizeErrorCount = 0L;
  private long totalQueueDataSizeRecalculationTime = 0L;

  private static final Logger log = Logger.getLogger("cloud.iotmsg");
  //endregion BIMessageQueue Methods
}
