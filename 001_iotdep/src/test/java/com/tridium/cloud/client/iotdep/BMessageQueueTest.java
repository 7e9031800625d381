/*
 * Exercises BMessageQueue's byte limit, retry order, completion of callers' futures and start/stop
 * life cycle. JUnit builds a fresh queue for each test method. The limit counts payload bytes. A
 * message handed out by pullMessage still counts until dequeueMessage ends it, so isEmpty and
 * isFull can both be true at once.
 */
package com.tridium.cloud.client.iotdep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.azure.sdk.iot.device.Message;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.baja.spy.SpyWriter;

import org.junit.jupiter.api.Test;

class BMessageQueueTest
{
  @Test
  void queueSizeCountsTheBytesAlreadyQueued() throws Exception
  {
    queue.start();
    queue.setQueueSize(1024);
    CompletableFuture<String> rejected = new CompletableFuture<>();
    // 1000 bytes stay under the 1024-byte limit. The next 500 are still taken although the total
    // becomes 1500, so only bytes already queued are checked. The 1-byte message after that is
    // refused through its future rather than by a throw.
    queue.enqueueMessage(new Message(new byte[1000]), new CompletableFuture<>());
    assertFalse(queue.isFull());
    queue.enqueueMessage(new Message(new byte[500]), new CompletableFuture<>());
    assertTrue(queue.isFull());
    queue.enqueueMessage(new Message(new byte[1]), rejected);
    ExecutionException e = assertThrows(ExecutionException.class, rejected::get);
    assertTrue(e.getCause() instanceof IOException);
    assertEquals(BIMessageQueue.QUEUE_FULL_MESSAGE, e.getCause().getMessage());
  }

  @Test
  void retriedMessageGoesFirstAndDequeueEndsItsFuture() throws Exception
  {
    queue.start();
    Message a = new Message(new byte[600]);
    Message b = new Message(new byte[600]);
    CompletableFuture<String> fa = new CompletableFuture<>();
    CompletableFuture<String> fb = new CompletableFuture<>();
    queue.enqueueMessage(a, fa);
    queue.enqueueMessage(b, fb);
    queue.setQueueSize(1024);
    assertSame(a, queue.pullMessage());
    // retryMessage puts the pulled message back ahead of b, which was enqueued after it.
    queue.retryMessage(a.getMessageId());
    assertSame(a, queue.pullMessage());
    assertSame(b, queue.pullMessage());
    assertTrue(queue.isEmpty());
    assertTrue(queue.isFull());

    // A null error completes the future with the message id, and an exception completes it
    // exceptionally; either way the 1200 bytes are released.
    queue.dequeueMessage(a.getMessageId(), null);
    queue.dequeueMessage(b.getMessageId(), new IOException("refused"));
    assertEquals(a.getMessageId(), fa.get());
    assertThrows(ExecutionException.class, fb::get);
    assertFalse(queue.isFull());
  }

  @Test
  void stopCancelsFuturesButStartDiscardsLeftovers()
  {
    queue.start();
    CompletableFuture<String> waiting = new CompletableFuture<>();
    CompletableFuture<String> pending = new CompletableFuture<>();
    queue.enqueueMessage(new Message(new byte[1]), pending);
    queue.pullMessage();
    queue.enqueueMessage(new Message(new byte[1]), waiting);
    // stop() cancels the futures of the pulled and the waiting message alike.
    queue.stop();
    assertTrue(waiting.isCancelled());
    assertTrue(pending.isCancelled());

    CompletableFuture<String> leftover = new CompletableFuture<>();
    queue.enqueueMessage(new Message(new byte[1]), leftover);
    // A message added while stopped is dropped by start(), and its future is left incomplete.
    queue.start();
    assertTrue(queue.isEmpty());
    assertFalse(leftover.isDone());
  }

  @Test
  void spyShowsTheQueueStatistics() throws Exception
  {
    StringWriter out = new StringWriter();
    queue.spy(new SpyWriter(out));
    assertTrue(out.toString().contains("Queue Data Size Error Count: 0"));
    assertTrue(out.toString().contains("queueSize: 1048576"));
  }

  private final BMessageQueue queue = new BMessageQueue();
}
