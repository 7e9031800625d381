/*
 * Runs BSentienceConnectorImpl under a BCloudConnector in a BStation against one StandInCloud
 * started for the whole class. It covers identity and keys, config and fatal faults, registration,
 * certificate pinning, heartbeat, token caching, renewal and the verification alarm. Some state
 * outlives each test: system properties, the TrustProvider, the CertObject agent on the connector
 * type, the cloud's token lifetimes and the static events list. Tests that change any of these put
 * them back.
 */
package com.tridium.cloud.client.sentience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.iotdep.BIotHubMessageClient;
import com.tridium.cloud.client.iotdep.BIotHubTransport;
import com.tridium.cloudconfig.BCertObject;

import java.io.StringWriter;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.X509CertificateFactory;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.cloud.StandInCloud;
import standin.cloud.TrustProvider;

/**
 * The connector under a cloud connector, as the station joins them, against the stand-in cloud.
 */
class BSentienceConnectorImplTest
{
  @BeforeAll
  static void startCloud(@TempDir Path dir) throws Exception
  {
    cloud = StandInCloud.start(dir.resolve("cloud"));
    System.setProperty("javax.net.ssl.trustStore", cloud.getTrustStore().toString());
    System.setProperty("station.home", dir.resolve("station").toString());
    TrustProvider.install();
    // Pins the cloud's own certificate through the CertObject agent; the pinning test swaps it and
    // restores it in finally.
    registerCertObject(cloud.getCertificate().getEncoded());
    // Collects alarm and topic log messages by text so tests can check fired topics and alarm
    // transitions; tests that read events clear it first.
    Handler handler = new Handler()
    {
      public void publish(LogRecord r) { events.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    alarmLog.addHandler(handler);
    topicLog.addHandler(handler);
  }

  @AfterAll
  static void stopCloud()
  {
    cloud.stop();
  }

  @AfterEach
  void stopStation()
  {
    station.shutdown();
    System.clearProperty("station.hostId");
  }

  private static void registerCertObject(byte[] cert)
  {
    BSentienceConnectorImpl.TYPE.unregisterAgent("cloudConfig:CertObject");
    BCertObject certObject = new BCertObject();
    certObject.setCertificate(java.util.Base64.getEncoder().encodeToString(cert));
    BSentienceConnectorImpl.TYPE.registerAgent("cloudConfig:CertObject", certObject);
  }

  private void start(String stationName) throws Exception
  {
    // Only impl survives between calls, so a test can replace impl, as the restart steps do,
    // before starting again.
    client = new BIotHubMessageClient();
    connector = new BCloudConnector();
    client.setTransport(BIotHubTransport.mqtt);
    impl.setMessageClient(client);
    impl.setSystemType("StandIn");
    impl.setDeviceAuthenticationUrl("https://localhost");
    impl.setRegistrationUrl("https://localhost");
    connector.add("SentienceConnector", impl, 0, BFacets.DEFAULT, null);
    station = new BStation(stationName);
    station.add("CloudConnector", connector, 0, BFacets.DEFAULT, null);
    station.run();
    settle();
  }

  private void settle() throws Exception
  {
    connector.getExecutor().submit(() -> {}).get();
  }

  private void registerAndConnect() throws Exception
  {
    // Until the system id and public key are registered, the cloud answers the RPK challenge with
    // 404, so connects fail and the state stays unregistered.
    cloud.registerSystem(impl.getSystemId(), impl.getSystemPublicKey());
    connector.reconnectAsync();
    settle();
    await(() -> connector.isConnected() && impl.getRegistrationState() == BSystemRegistrationState.registered);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException
  {
    // Polls every 100 ms up to 900 times, about 90 seconds, and the final assert fails the test if
    // the condition never held.
    for (int i = 0; i < 900 && !condition.getAsBoolean(); i++)
    {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  private static String spy(BComponent c) throws Exception
  {
    StringWriter out = new StringWriter();
    c.spy(new SpyWriter(out));
    return out.toString();
  }

  private int creations()
  {
    try
    {
      // (?s) lets .* span lines, so the whole spy page is replaced by the digits after the count
      // label. Without that label, parseInt throws and the error is rethrown unchecked for use in
      // lambdas.
      return Integer.parseInt(spy(client).replaceAll("(?s).*Client Creation Count: (\\d+).*", "$1"));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void startMakesTheIdentityAndKeepsItsKeys() throws Exception
  {
    start("first_station");
    // first_station becomes first-station, with underscores turned into hyphens, and the id takes
    // the form N4:safeName:hostId.
    assertEquals("N4:first-station:" + Sys.getHostId(), impl.getSystemId());
    assertTrue(impl.getSystemOwnershipCode().matches("[0-9a-f]{48}"));
    // The key pair is kept in the station key store under the safe name followed by pub.
    assertTrue(CertManagerFactory.getInstance().getKeyStore().isKeyEntry("first-stationpub"));
    String key = impl.getSystemPublicKey();
    station.shutdown();

    // A new connector given the same id reuses the stored key. One whose id names another host
    // gets an id for this host and a new key.
    BSentienceConnectorImpl restarted = new BSentienceConnectorImpl();
    restarted.setSystemId(impl.getSystemId());
    impl = restarted;
    start("first_station");
    assertEquals(key, impl.getSystemPublicKey());
    station.shutdown();

    BSentienceConnectorImpl moved = new BSentienceConnectorImpl();
    moved.setSystemId("N4:first-station:otherHost");
    impl = moved;
    start("first_station");
    assertEquals("N4:first-station:" + Sys.getHostId(), impl.getSystemId());
    assertNotEquals(key, impl.getSystemPublicKey());
  }

  @Test
  void malformedSystemIdIsAConfigFault() throws Exception
  {
    // An id with no ':' parts gives the config fault Invalid system id and blocks canConnect.
    impl.setSystemId("malformed");
    start("bad");
    assertEquals("Invalid system id", connector.getFaultCause());
    assertFalse(impl.canConnect());
  }

  @Test
  void fipsModeIsFatal() throws Exception
  {
    // Cleared in finally even if start throws; in FIPS mode the connector reports a fatal fault.
    System.setProperty("station.fips", "true");
    try
    {
      start("fips");
    }
    finally
    {
      System.clearProperty("station.fips");
    }
    assertTrue(connector.isFatalFault());
    assertEquals("The connector cannot run in FIPS mode", connector.getFaultCause());
  }

  @Test
  void safeStationNameIsShortenedAgainstKeyStoreAliases() throws Exception
  {
    // The safe name is cut to 21 characters plus a counter, giving a-very-long-station-n1, 22
    // characters. Asking again yields n2 because the n1 name is already taken in the key store.
    start("a_very_long_station_name_of_many_parts");
    assertEquals("N4:a-very-long-station-n1:" + Sys.getHostId(), impl.getSystemId());
    assertEquals("a-very-long-station-n2", impl.getSafeStationName());
    // With station.hostId set to TITAN-0001, the limit drops to 16: 15 characters plus the
    // counter.
    System.setProperty("station.hostId", "TITAN-0001");
    assertEquals("a-very-long-sta1", impl.getSafeStationName());
    System.clearProperty("station.hostId");

    // The dev component with jace8000 set gives the same 16-character limit, and its hostId
    // replaces the platform's once resetConnectorInfo rebuilds the id.
    BSentienceDevTestComponent dev = new BSentienceDevTestComponent();
    dev.setHostId("fakeHost");
    dev.setJace8000(true);
    impl.add("dev", dev, 0, BFacets.DEFAULT, null);
    assertEquals("a-very-long-sta1", impl.getSafeStationName());
    impl.resetConnectorInfo();
    assertEquals("N4:a-very-long-sta1:fakeHost", impl.getSystemId());
  }

  @Test
  void unregisteredSystemFailsThenConnectsOnceRegistered() throws Exception
  {
    events.clear();
    start("connect_station");
    // The first connect of an unregistered system fails: the state stays unregistered and
    // registrationFailed is fired with an empty argument.
    assertEquals(BSystemRegistrationState.unregistered, impl.getRegistrationState());
    assertTrue(events.contains("SentienceConnector.registrationFailed fired: "));
    assertFalse(connector.isConnected());

    registerAndConnect();
    assertTrue(impl.getCertIsValid());
    // The connector id is the name-based UUID of the system id's UTF-8 bytes, which the cloud also
    // uses as the IoT Hub device id.
    assertEquals(java.util.UUID.nameUUIDFromBytes(impl.getSystemId().getBytes(StandardCharsets.UTF_8)).toString(),
                 connector.getId());
    String page = spy(impl);
    assertTrue(page.contains("== Connection Information: IoTHub"));
    assertTrue(page.contains("sr: 127.0.0.1/devices/" + connector.getId()));
    assertTrue(page.contains("algorithm: HS256"));
    assertTrue(page.contains("Public Key: " + impl.getSystemPublicKey()));
    assertEquals(Sys.getBajaVersion(), impl.getBajaVersion(null));
    assertEquals("cloudSentienceConnector:DeviceRegistrationWidget", connector.getAgents().list().get(0).getAgentId());

    impl.setSystemType("");
    assertFalse(impl.canConnect());
  }

  @Test
  void pinnedCertificateMustMatchTheCloud() throws Exception
  {
    start("pinned_station");
    cloud.registerSystem(impl.getSystemId(), impl.getSystemPublicKey());
    try
    {
      BSentienceConnectorImpl.TYPE.unregisterAgent("cloudConfig:CertObject");
      // Without any CertObject, and again with a certificate the cloud does not use, connect()
      // fails with SSLPeerUnverifiedException although the trust store accepts the cloud, and the
      // certificate is reported invalid.
      assertThrows(SSLPeerUnverifiedException.class, impl::connect);

      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      registerCertObject(X509CertificateFactory.getInstance().generateSelfSignedCert(
        generator.generateKeyPair(), "other", "CN=other", "CN=other", new Date(),
        new Date(System.currentTimeMillis() + 86_400_000L), null, null, null).getCertificates()[0].getEncoded());
      assertThrows(SSLPeerUnverifiedException.class, impl::connect);
      assertFalse(impl.getCertIsValid());
      assertFalse(connector.isConnected());
    }
    finally
    {
      registerCertObject(cloud.getCertificate().getEncoded());
    }
  }

  @Test
  void heartbeatIsAnsweredByTheCloud() throws Exception
  {
    start("heartbeat_station");
    registerAndConnect();
    List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    connector.addMessageCallback((id, payload, props) -> received.add(props));
    cloud.received.clear();
    connector.ping();
    StandInCloud.Received request = cloud.received.poll(30, TimeUnit.SECONDS);
    assertEquals("HeartbeatRequest", request.properties.get("ObjectType"));
    assertEquals(connector.getId(), request.properties.get("SystemGuid"));
    await(() -> !received.isEmpty());
    // The cloud answers with the property ObjectType, which the callback is expected to see under
    // the key objecttype.
    assertEquals("HeartbeatResponse", received.get(0).get("objecttype"));

    connector.setPingHealthy(false);
    // A CloudTime that cannot be parsed leaves ping health false; an ISO-8601 instant sets it
    // true.
    impl.onMessage("1", "{\"CloudTime\":\"not a time\"}".getBytes(), Map.of("objecttype", "HeartbeatResponse"));
    assertFalse(connector.getPingHealthy());
    impl.onMessage("2", "{\"CloudTime\":\"2026-01-01T00:00:00Z\"}".getBytes(), Map.of("objecttype", "HeartbeatResponse"));
    assertTrue(connector.getPingHealthy());
  }

  @Test
  void bearerTokenIsCachedUntilItsExpiryLessTheSkew() throws Exception
  {
    cloud.bearerTokenSeconds = 1000;
    start("token_station");
    registerAndConnect();
    cloud.bearerTokenSeconds = 9000;
    // The 1000 s token from connecting falls inside the expiry skew, so this call fetches a new
    // 9000 s token, which the next call takes from cache. An unknown server type gives an empty
    // string.
    String refreshed = impl.getBearerToken("SentienceApi");
    assertTrue(refreshed.startsWith("ey"));
    assertEquals(refreshed, impl.getBearerToken("SentienceApi"));
    assertEquals("", impl.getBearerToken("unknown"));

    cloud.bearerTokenSeconds = 1000;
    connector.reconnectAsync();
    settle();
    await(connector::isConnected);
    impl.setDeviceAuthenticationUrl("https://localhost:1");
    // The fresh 1000 s token is already stale and the authentication URL now points at port 1, so
    // the refresh fails and an empty string is returned.
    assertEquals("", impl.getBearerToken("SentienceApi"));
    cloud.bearerTokenSeconds = 7200;
  }

  @Test
  void renewalFollowsTheSasTokenOrTheRenewalIntervalSlot() throws Exception
  {
    start("renewal_station");
    registerAndConnect();
    long minutes = impl.getRenewalInterval().getMinutes();
    // With the default 3600 s SAS token the interval is 30 minutes, or 29 depending on timing; a
    // 1000 s token gives 0.
    assertTrue(minutes == 29 || minutes == 30);
    cloud.sasTokenSeconds = 1000;
    connector.reconnectAsync();
    settle();
    await(connector::isConnected);
    assertEquals(0, impl.getRenewalInterval().getMillis());
    cloud.sasTokenSeconds = 3600;

    // A renewalInterval property of one minute on the connector makes the client be recreated,
    // seen as the creation count rising within the await window.
    impl.add("renewalInterval", BRelTime.make(60_000L), 0, BFacets.DEFAULT, null);
    connector.reconnectAsync();
    settle();
    await(connector::isConnected);
    int before = creations();
    await(() -> creations() > before);
  }

  @Test
  void turningCertificateVerificationOffRaisesAnAlarm() throws Exception
  {
    events.clear();
    impl.setCloudCertVerification(false);
    start("alarm_station");
    // Turning verification off before start raises an offnormal alarm on the cloud connector;
    // turning it on while running returns the alarm to normal.
    assertTrue(events.contains("Alarm offnormal: CloudConnector (CloudConnector): Cloud certificate verification is disabled"));
    impl.setCloudCertVerification(true);
    assertTrue(events.contains("Alarm normal: CloudConnector (CloudConnector): Cloud certificate verification is enabled"));
  }

  @Test
  void licenceManagerGrantsNoFeature()
  {
    assertThrows(SecurityException.class, impl::getLicenseFeature);
  }

  private static StandInCloud cloud;
  private static final List<String> events = new CopyOnWriteArrayList<>();
  private static final Logger alarmLog = Logger.getLogger("alarm");
  private static final Logger topicLog = Logger.getLogger("sys.topic");
  private BStation station = new BStation("unused");
  private BCloudConnector connector = new BCloudConnector();
  private BSentienceConnectorImpl impl = new BSentienceConnectorImpl();
  private BIotHubMessageClient client;
}
