/*
 * Drives BIotHubMessageClient as a station wires it: each test gets a new station whose
 * BCloudConnector has a BIotHubConnectorImpl child using the client under test. One local hub,
 * started for the whole class, receives and sends messages. Helpers drain the connector's
 * executor, wait for a connection, read the client creation count from the spy page, and send
 * while waiting on the result future. The tests check reconnects, message properties and
 * compression, queue order, send failures, receipt, transport changes and the authorization error
 * limit.
 */
package com.tridium.cloud.client.iotdep;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeReason;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus;
import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.iothub.BIotHubConnectorImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.StandInCloud;
import standin.cloud.TrustProvider;

/**
 * The message client under an IoT Hub connector, as the station joins them, against the stand-in
 * hub.
 */
class BIotHubMessageClientTest
{
  @BeforeAll
  static void startCloud(@TempDir Path dir) throws Exception
  {
    cloud = StandInCloud.start(dir);
    // Points the JVM's default trust store, which StandardHttpUtils relies on, at the local hub's.
    System.setProperty("javax.net.ssl.trustStore", cloud.getTrustStore().toString());
    TrustProvider.install();
  }

  @AfterAll
  static void stopCloud()
  {
    cloud.stop();
  }

  @BeforeEach
  void startStation()
  {
    // Set before station.run, so the reconnect queued at steady state already sees mqtt.
    client.setTransport(BIotHubTransport.mqtt);
    impl.setMessageClient(client);
    connector.add("IotHubConnector", impl, 0, BFacets.DEFAULT, null);
    station.add("CloudConnector", connector, 0, BFacets.DEFAULT, null);
    station.run();
    connector.addMessageCallback((id, payload, props) -> received.add(props));
    // cloud is shared by the class, so messages left over from earlier tests are dropped.
    cloud.received.clear();
  }

  @AfterEach
  void stopStation()
  {
    station.shutdown();
  }

  /** Waits until the reconnects asked for so far have run. */
  private void settle() throws Exception
  {
    // The executor has one thread, so this empty task completes only after every task queued
    // before it, such as the steady-state reconnect.
    connector.getExecutor().submit(() -> {}).get();
  }

  private void connect() throws Exception
  {
    // Drains the startup reconnect first so it cannot race the connection made for the new
    // connection string.
    settle();
    impl.setConnectionString(BString.make(cloud.deviceConnectionString("dev1")));
    await(connector::isConnected);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    // At most 300 polls 100 ms apart, about 30 s, then the last check is asserted.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  private int creations()
  {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("Client Creation Count: (\\d+)").matcher(spy());
    // Returns -1 when the spy page has no count line, which fails the comparisons instead of
    // throwing.
    return m.find() ? Integer.parseInt(m.group(1)) : -1;
  }

  private String spy()
  {
    StringWriter out = new StringWriter();
    try
    {
      client.spy(new SpyWriter(out));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    return out.toString();
  }

  private String send(byte[] payload, Map<String, String> props) throws Exception
  {
    CompletableFuture<String> future = new CompletableFuture<>();
    client.sendMessage(payload, new HashMap<>(props), future);
    return future.get(30, TimeUnit.SECONDS);
  }

  private StandInCloud.Received arrived() throws InterruptedException
  {
    return cloud.received.poll(30, TimeUnit.SECONDS);
  }

  @Test
  void connectsThroughTheHubAndReconnectsOnlyAfterADrop() throws Exception
  {
    connect();
    assertEquals(1, creations());

    ConnectionManager manager = new ConnectionManager(client);
    // A drop with no retry is expected to create a second client and reconnect.
    manager.execute(IotHubConnectionStatus.DISCONNECTED, IotHubConnectionStatusChangeReason.COMMUNICATION_ERROR, null, "old");
    await(() -> creations() >= 2 && connector.isConnected());
    int count = creations();
    // A retrying drop is expected to create yet another client, counted from the total after the
    // first drop.
    manager.execute(IotHubConnectionStatus.DISCONNECTED_RETRYING, IotHubConnectionStatusChangeReason.EXPIRED_SAS_TOKEN, null, "old");
    await(() -> creations() > count && connector.isConnected());

    settle();
    // After an explicit disconnect, a second of waiting must bring neither a connection nor a new
    // client.
    impl.disconnect();
    int closed = creations();
    Thread.sleep(1000);
    assertFalse(connector.isConnected());
    assertEquals(closed, creations());
  }

  @Test
  void sendsThroughTheQueuesWithCompressionWhenItIsSmaller() throws Exception
  {
    connect();
    byte[] small = "{\"alarm\":\"high\"}".getBytes(StandardCharsets.UTF_8);
    // The returned id must come back as $.mid and CorrelationId as $.cid; Foo passes through
    // unchanged while NiagaraMessageType is not forwarded.
    String id = send(small, Map.of("NiagaraMessageType", "alarm", "CorrelationId", "c1", "Foo", "bar"));
    StandInCloud.Received r = arrived();
    assertEquals(id, r.properties.get("$.mid"));
    assertEquals("c1", r.properties.get("$.cid"));
    assertEquals("bar", r.properties.get("Foo"));
    assertEquals("application/json", r.properties.get("MessageContentType"));
    assertNull(r.properties.get("NiagaraMessageType"));
    // The 16 bytes stay plain: gzip alone adds at least 18 bytes of header and trailer, so
    // compression could not make them smaller.
    assertArrayEquals(small, r.payload);

    // The 29-byte record repeated 10 times gives 290 highly repetitive bytes, which gzip shrinks,
    // so the content type gains +gzip.
    byte[] large = "{\"point\":\"temp\",\"value\":21.5}".repeat(10).getBytes(StandardCharsets.UTF_8);
    send(large, Map.of());
    r = arrived();
    assertEquals("application/json+gzip", r.properties.get("MessageContentType"));
    assertArrayEquals(large, r.payload);

    client.setCompression(BCompressionMode.Deflate);
    send(large, Map.of());
    assertEquals("application/json+deflate", arrived().properties.get("MessageContentType"));

    // Seeded random bytes barely compress, so they are expected to go uncompressed and carry no
    // MessageContentType at all.
    byte[] random = new byte[200];
    new Random(1).nextBytes(random);
    send(random, Map.of());
    r = arrived();
    assertNull(r.properties.get("MessageContentType"));
    assertArrayEquals(random, r.payload);
    assertTrue(spy().contains("Messages Sent OK Count: 4"));
  }

  @Test
  void deliveryTakesTheQueuesByWeight() throws Exception
  {
    connect();
    // With weight 2, the high queue gives two messages for each low one.
    client.getHighPriorityQueue().setWeight(2);
    // One send in flight at a time, so the hub sees the order of the queue choice.
    client.setPendingMessageLimit(1);
    for (String name : new String[] { "H1", "H2", "H3" })
    {
      client.getHighPriorityQueue().enqueueMessage(new Message(name), new CompletableFuture<>());
    }
    client.getLowPriorityQueue().enqueueMessage(new Message("L1"), new CompletableFuture<>());
    client.getLowPriorityQueue().enqueueMessage(new Message("L2"), new CompletableFuture<>());
    send("L3".getBytes(StandardCharsets.UTF_8), Map.of());
    StringBuilder order = new StringBuilder();
    for (int i = 0; i < 6; i++)
    {
      order.append(new String(arrived().payload, StandardCharsets.UTF_8));
    }
    // Trace: high gives H1 H2, low gives L1, high gives H3, low gives L2, and then only the low
    // queue has L3 left.
    assertEquals("H1H2L1H3L2L3", order.toString());
  }

  @Test
  void failedSendsAtThePendingLimitLetDeliveryGoOn() throws Exception
  {
    connect();
    client.setPendingMessageLimit(1);
    // A timeout that has already passed makes the SDK answer each send with MESSAGE_EXPIRED.
    client.setMessageTimeout(BRelTime.make(-1));
    CompletableFuture<String> first = new CompletableFuture<>();
    CompletableFuture<String> second = new CompletableFuture<>();
    // With a pending limit of 1 the second send waits for the first; it can fail in time only if
    // the first failure frees the pending slot, otherwise get times out after 30 s.
    client.sendMessage(new byte[1], new HashMap<>(), first);
    client.sendMessage(new byte[1], new HashMap<>(), second);
    for (CompletableFuture<String> future : java.util.List.of(first, second))
    {
      ExecutionException e = assertThrows(ExecutionException.class, () -> future.get(30, TimeUnit.SECONDS));
      assertTrue(e.getCause() instanceof BIotHubMessageClient.IotHubMessageException);
    }
  }

  @Test
  void sendFailsWhenNotConnectedOrTheQueueIsFull() throws Exception
  {
    // Before connect, the send is expected to fail with an IOException.
    ExecutionException e = assertThrows(ExecutionException.class,
      () -> send(new byte[1], Map.of()));
    assertTrue(e.getCause() instanceof IOException);

    connect();
    // A 1 MiB (1_048_576 byte) message in the high queue fills it for the following cmdResp send.
    client.getHighPriorityQueue().enqueueMessage(new Message(new byte[1_048_576]), new CompletableFuture<>());
    e = assertThrows(ExecutionException.class,
      () -> send(new byte[1], Map.of("NiagaraMessageType", "cmdResp")));
    assertEquals(BIMessageQueue.QUEUE_FULL_MESSAGE, e.getCause().getMessage());
    client.getHighPriorityQueue().clear();
  }

  @Test
  void receivesCloudMessagesWithLowerCasedProperties() throws Exception
  {
    connect();
    // Cleared first, so the assertion below shows that receipt sets it again.
    connector.setPingHealthy(false);
    cloud.sendToDevice("dev1", Map.of("Key", "value"), "c9", "hello".getBytes(StandardCharsets.UTF_8));
    Map<String, String> props = received.poll(30, TimeUnit.SECONDS);
    // The hub's Key arrives lower-cased as key, while the correlation id comes as CorrelationId.
    assertEquals("value", props.get("key"));
    assertEquals("c9", props.get("CorrelationId"));
    assertTrue(connector.getPingHealthy());
  }

  @Test
  void transportChangeReconnectsWithTheNewProtocol() throws Exception
  {
    connect();
    client.setTransport(BIotHubTransport.amqps);
    // Switching to amqps is expected to create one new client and leave the connector down;
    // switching back to mqtt brings it up again.
    await(() -> creations() == 2 && !connector.isConnected());
    client.setTransport(BIotHubTransport.mqtt);
    await(connector::isConnected);
    assertEquals(com.microsoft.azure.sdk.iot.device.IotHubClientProtocol.AMQPS_WS, BIotHubTransport.DEFAULT.getProtocol());
  }

  @Test
  void tenthAuthorizationErrorReportsAConnectFailure() throws Exception
  {
    settle();
    connector.connectOk();
    for (int i = 0; i < 9; i++)
    {
      // Nine errors: i = 0, 2, 4, 6, 8 give five UNAUTHORIZED, and the odd values give four
      // HUB_OR_DEVICE_ID_NOT_FOUND.
      client.handleIoTHubErrorCodes(i % 2 == 0 ? IotHubStatusCode.UNAUTHORIZED : IotHubStatusCode.HUB_OR_DEVICE_ID_NOT_FOUND);
    }
    client.handleIoTHubErrorCodes(IotHubStatusCode.THROTTLED);
    // THROTTLED neither counts as the tenth error nor resets the count, so the connector stays up.
    assertTrue(connector.isConnected());
    client.handleIoTHubErrorCodes(IotHubStatusCode.UNAUTHORIZED);
    assertFalse(connector.isConnected());
    assertEquals("The IoT Hub refused the device's messages: UNAUTHORIZED", connector.getFaultCause());
    // The tenth authorization error drops the connection with the status name in the fault cause
    // and resets the count to 0.
    assertEquals(0, client.getErrorCount());
  }

  private static StandInCloud cloud;
  private final BStation station = new BStation("test");
  private final BCloudConnector connector = new BCloudConnector();
  private final BIotHubConnectorImpl impl = new BIotHubConnectorImpl();
  private final BIotHubMessageClient client = new BIotHubMessageClient();
  /**
   * JUnit makes a new test instance per test, so these components are fresh each time while the
   * static cloud is shared.
   */
  private final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
}
