package com.tridium.cloud.client.iotdep;

import com.microsoft.azure.sdk.iot.device.Message;

import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface to message queues used in the deployed IoT service.
 *
 */
@NiagaraType
public interface BIMessageQueue
  extends BInterface
{

//region Type Identifiers

Type TYPE = Sys.loadType(BIMessageQueue.class);

/**
 * Message of the IOException a future completes with when sendMessage finds the chosen queue full;
 * the message is never enqueued, so the caller must resend it.
 */
String QUEUE_FULL_MESSAGE = "Queue full, try again later.";
/**
 * Interface fields are implicitly public static final, so every implementation shares this one
 * value.
 */
int QUEUE_FULL_SLEEP_DELAY = 1000;

/**
 * Enqueue a message to be delivered to the hub. The response future will be completed
 * when the message has been successfully sent or dequeued.
 *
 * @param msg
 *    the message to send
 * @param completableFuture
 *    the future to be notified when the send is complete
 */
void enqueueMessage(Message msg, CompletableFuture<String> completableFuture);

/**
 * Pull a message from the queue to be sent to the hub.
 *
 * @return the message to send or <code>null</code>
 */
Message pullMessage();

/**
 * Reset the send time of a message to allow retry.
 *
 * @param messageId
 *    the id of the message
 */
void retryMessage(String messageId);

/**
 * Remove a message from tracking and complete the future for the message.
 *
 * @param messageId
 *    the id of the message
 * @param err
 *    the error that caused the removal or <code>null</code>
 */
void dequeueMessage(String messageId, Throwable err);

/**
 * Set the size of the queue.
 *
 * @param size
 *    the size of the queue
 */
void setQueueSize(long size);

/**
 * Get the relative weight of this queue when processing messages.
 *
 * @return the weight
 */
int getWeight();

/**
 * Set the relative weight of this queue when processing messages.
 *
 * @param weight
 *    the weight
 */
void setWeight(int weight);

/**
 * Clear all messages.
 */
void clear();

/**
 * Indicates that the queue is empty.
 *
 * @return <code>true</code> if the queue is empty.
 */
boolean isEmpty();

/**
 * Indicates that the queue is full.
 *
 * @return <code>true</code> if the queue is full.
 */
boolean isFull();

}
