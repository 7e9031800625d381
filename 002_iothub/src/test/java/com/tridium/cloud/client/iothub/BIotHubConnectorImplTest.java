/*
 * Runs BIotHubConnectorImpl inside a BCloudConnector inside a running BStation, built before and
 * shut down after each test. It checks connection-string handling, connector state and the
 * fallback message client. Changes that ask for a reconnect are carried out on the connector's
 * executor, so a test calls settle() before asserting on their outcome.
 */
package com.tridium.cloud.client.iothub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.cloud.client.BCloudConnector;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The IoT Hub connector under a cloud connector, started as a station starts it.
 */
class BIotHubConnectorImplTest
{
  @BeforeEach
  void startStation()
  {
    connector.add("IotHubConnector", impl, 0, BFacets.DEFAULT, null);
    station.add("CloudConnector", connector, 0, BFacets.DEFAULT, null);
    station.run();
  }

  @AfterEach
  void stopStation()
  {
    station.shutdown();
  }

  /** Waits until the reconnects asked for so far have run. */
  private void settle() throws Exception
  {
    connector.getExecutor().submit(() -> {}).get();
  }

  @Test
  void setConnectionStringLoadsThenClearsTheString() throws Exception
  {
    // The test expects a non-empty string to be kept as a hidden, read-only property with status
    // loaded, after which connect() must not throw.
    impl.setConnectionString(BString.make("HostName=127.0.0.1;DeviceId=d;SharedAccessSignature=s"));
    assertEquals(Flags.READONLY | Flags.HIDDEN, impl.getProperty("connectionString").getFlags());
    assertEquals(BConnectionStringState.loaded, impl.getConnectionStringStatus());
    impl.connect();

    // An empty string removes the property instead of storing it empty. The reconnect it asks for
    // fails with the no-connection-string cause, and connect() itself then throws IOException.
    impl.setConnectionString(BString.DEFAULT);
    assertNull(impl.getProperty("connectionString"));
    assertEquals(BConnectionStringState.empty, impl.getConnectionStringStatus());
    settle();
    assertFalse(connector.isConnected());
    assertTrue(connector.getFaultCause().contains("No connection string available!"));
    assertThrows(IOException.class, impl::connect);
  }

  @Test
  void startedReadsTheStatusBackFromAStoredString()
  {
    BIotHubConnectorImpl saved = new BIotHubConnectorImpl();
    // A string already present, as in a saved station, is read when the component is added under
    // the started connector, so the status is loaded without setConnectionString.
    saved.add("connectionString", BString.make("HostName=h"), Flags.READONLY | Flags.HIDDEN, BFacets.DEFAULT, null);
    connector.add("Saved", saved, 0, BFacets.DEFAULT, null);
    assertEquals(BConnectionStringState.loaded, saved.getConnectionStringStatus());
  }

  @Test
  void connectorStateFollowsConnectAndConfigurationFaults() throws Exception
  {
    connector.connectOk();
    assertTrue(connector.isConnected());
    connector.connectFail("dropped");
    assertFalse(connector.isConnected());
    assertEquals("dropped", connector.getFaultCause());

    impl.setConnectionString(BString.make("HostName=h"));
    settle();
    // A config fault blocks canConnect until configOk. A fatal one is kept through configOk, so
    // canConnect stays false.
    connector.configFail("bad id");
    settle();
    assertFalse(impl.canConnect());
    assertEquals("bad id", connector.getFaultCause());
    connector.configOk();
    assertTrue(impl.canConnect());

    connector.configFatal("fips");
    connector.configOk();
    assertTrue(connector.isFatalFault());
    assertFalse(impl.canConnect());
  }

  @Test
  void nullMessageClientConnectsButCannotSend() throws Exception
  {
    // With no client set, getMessageClient gives one that accepts connect and disconnect without
    // throwing, while sendMessage throws UnsupportedOperationException.
    BMessageClient client = impl.getMessageClient();
    assertFalse(impl.hasMessageClient());
    client.onConnect("HostName=h");
    client.onDisconnect();
    assertThrows(UnsupportedOperationException.class,
                 () -> impl.sendMessage(new byte[1], Map.of(), new CompletableFuture<>()));
  }

  private final BStation station = new BStation("test");
  private final BCloudConnector connector = new BCloudConnector();
  private final BIotHubConnectorImpl impl = new BIotHubConnectorImpl();
}
