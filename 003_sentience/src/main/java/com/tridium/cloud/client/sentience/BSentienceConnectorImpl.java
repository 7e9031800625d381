/*
 * Authenticates the station to a cloud service and keeps an IoT Hub connection and its tokens
 * current for the cloud connector. On start it checks or generates the system ID and ownership
 * code, then loads or creates an EC key pair from the local keystore, or reads the public key from
 * an HSM. Each connect first optionally pins the cloud TLS certificate. It then runs an RPK
 * challenge whose signed answer yields an identity JWT, and posts that JWT to fetch connection
 * info for each server type. The IoT Hub entry becomes the connector ID and connection string, the
 * map is cached for bearer-token callers and renewal timing, and heartbeats leave through doPing
 * and are confirmed in onMessage.
 */
package com.tridium.cloud.client.sentience;

import com.tridium.cloud.client.BCloudConnector;
import com.tridium.cloud.client.BIBearerTokenProvider;
import com.tridium.cloud.client.MessageCallback;
import com.tridium.cloud.client.iothub.BAbstractIotHubConnectorImpl;
import com.tridium.cloud.client.sentience.util.BearerTokenInfo;
import com.tridium.cloud.client.sentience.util.RpkChallengeParameters;
import com.tridium.cloud.client.sentience.util.RpkChallengeResponseParameters;
import com.tridium.cloud.util.HttpStatusException;
import com.tridium.cloud.util.HttpUtils;
import com.tridium.cloud.util.StandardHttpUtils;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;
import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.HsmManager;
import javax.baja.nre.security.IKeyPurpose;
import javax.baja.nre.security.IX509CertificateEntry;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.X509CertificateFactory;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.net.SocketFactory;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connects the station to the Honeywell Sentience cloud through an IoT Hub.
 * <p>
 * Handles the device's system identity and keys, RPK challenge authentication,
 * retrieval of the system connection information, and bearer tokens.
 */
@NiagaraType
@NiagaraProperties({
  // Annotation entries mirror the slot definitions further down; flags and defaults here must
  // match them.
  @NiagaraProperty(
    name = "systemId",
    type = "baja:String",
    flags = Flags.READONLY,
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "systemType",
    type = "baja:String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "systemOwnershipCode",
    type = "String",
    flags = Flags.READONLY,
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "systemPublicKey",
    type = "baja:String",
    flags = Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN,
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "deviceRegistrationUrl",
    type = "baja:String",
    defaultValue = "BString.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "deviceAuthenticationUrl",
    type = "baja:String",
    defaultValue = "BString.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "registrationUrl",
    type = "baja:String",
    defaultValue = "BString.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "cloudCertVerification",
    type = "baja:Boolean",
    defaultValue = "BBoolean.TRUE",
    flags = 128
  ),
  @NiagaraProperty(
    name = "certIsValid",
    type = "baja:Boolean",
    defaultValue = "BBoolean.FALSE",
    flags = Flags.READONLY | Flags.HIDDEN
  ),
  @NiagaraProperty(
    name = "registrationState",
    type = "cloudSentienceConnector:SystemRegistrationState",
    defaultValue = "BSystemRegistrationState.DEFAULT",
    flags = Flags.READONLY
  )
})
@NiagaraTopic(
  name = "registrationFailed",
  eventType = "baja:String",
  flags = Flags.HIDDEN
)
public final class BSentienceConnectorImpl extends BAbstractIotHubConnectorImpl
  implements BIBearerTokenProvider, MessageCallback
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  /*
   * systemId
   * Defaults to "N4:[StationName]:[HostId]".
   */
  /**
   * Slot for the {@code systemId} property.
   * @see #getSystemId
   * @see #setSystemId
   */
  public static final Property systemId = newProperty(Flags.READONLY, BString.DEFAULT, null);
  // Format is 'N4:<safe station name>:<host id>' unless a DevTestComponent child builds it; key
  // aliases and the host check both parse this value.
  public String getSystemId() { return getString(systemId); }
  public void setSystemId(String v) { setString(systemId, v, null); }

  /**
   * Slot for the {@code systemType} property.
   * @see #getSystemType
   * @see #setSystemType
   */
  public static final Property systemType = newProperty(0, "", null);
  // Must be non-empty before canConnect allows a connection; it is also sent in both RPK challenge
  // requests.
  public String getSystemType() { return getString(systemType); }
  public void setSystemType(String v) { setString(systemType, v, null); }

  /**
   * Slot for the {@code systemOwnershipCode} property. This is auto-generated
   * together with the system ID.
   * @see #getSystemOwnershipCode
   * @see #setSystemOwnershipCode
   */
  public static final Property systemOwnershipCode = newProperty(Flags.READONLY, "", null);
  // Written only by initConnectorInfo as 48 lowercase hex characters; nothing else in this class
  // reads it.
  public String getSystemOwnershipCode() { return getString(systemOwnershipCode); }
  public void setSystemOwnershipCode(String v) { setString(systemOwnershipCode, v, null); }

  /**
   * Slot for the {@code systemPublicKey} property. This is the Base64-encoded
   * public key of the device's authentication key pair.
   * @see #getSystemPublicKey
   * @see #setSystemPublicKey
   */
  public static final Property systemPublicKey = newProperty(Flags.READONLY | Flags.TRANSIENT | Flags.HIDDEN, "", null);
  // Refilled on every start by initializeKeys, since it is transient and not persisted.
  public String getSystemPublicKey() { return getString(systemPublicKey); }
  public void setSystemPublicKey(String v) { setString(systemPublicKey, v, null); }

  // Read-only and filled outside the code shown here; nothing in this class reads it.
  public static final Property deviceRegistrationUrl = newProperty(Flags.READONLY, BString.DEFAULT, null);
  public String getDeviceRegistrationUrl() { return getString(deviceRegistrationUrl); }
  public void setDeviceRegistrationUrl(String v) { setString(deviceRegistrationUrl, v, null); }

  // Base URL to which the two '/api/authentication/...' paths are appended; validateCertificate
  // also strips its scheme prefix to get the host it probes.
  public static final Property deviceAuthenticationUrl = newProperty(Flags.READONLY, BString.DEFAULT, null);
  public String getDeviceAuthenticationUrl() { return getString(deviceAuthenticationUrl); }
  public void setDeviceAuthenticationUrl(String v) { setString(deviceAuthenticationUrl, v, null); }

  // Base URL to which '/api/system/connections' is appended when connection info is fetched with
  // the identity JWT.
  public static final Property registrationUrl = newProperty(Flags.READONLY, BString.DEFAULT, null);
  public String getRegistrationUrl() { return getString(registrationUrl); }
  public void setRegistrationUrl(String v) { setString(registrationUrl, v, null); }

  // When true, each connect compares the cloud server's certificate public key with the one from
  // the cloudConfig:CertObject agent; changing it while running raises or clears the cert
  // verification alarm.
  public static final Property cloudCertVerification = newProperty(128, true, null);
  public boolean getCloudCertVerification() { return getBoolean(cloudCertVerification); }
  public void setCloudCertVerification(boolean v) { setBoolean(cloudCertVerification, v, null); }

  // Set only by validateCertificate: true after a key match, or when there is no message client;
  // false when pinning fails.
  public static final Property certIsValid = newProperty(Flags.READONLY | Flags.HIDDEN, false, null);
  public boolean getCertIsValid() { return getBoolean(certIsValid); }
  public void setCertIsValid(boolean v) { setBoolean(certIsValid, v, null); }

  // Goes from unregistered to needsProvisioning after a successful challenge, and to registered
  // after a full connect; a 404 from the challenge and resetConnectorInfo set it back to
  // unregistered.
  public static final Property registrationState = newProperty(Flags.READONLY, BSystemRegistrationState.DEFAULT, null);
  public BSystemRegistrationState getRegistrationState() { return (BSystemRegistrationState) get(registrationState); }
  public void setRegistrationState(BSystemRegistrationState v) { set(registrationState, v, null); }
//endregion Property "registrationState"

//region Topic "registrationFailed"
  /**
   * Slot for the {@code registrationFailed} topic.
   * @see #fireRegistrationFailed
   */
  public static final Topic registrationFailed = newTopic(Flags.HIDDEN, null);

  /**
   * Fire an event for the {@code registrationFailed} topic.
   * <p>
   * NB! this method does not have to be used to fire the event.
   * Alternately you can send the event using:
   * <pre>
   *   send(registrationFailed, event);
   * </pre>
   * @see #registrationFailed
   */
  public void fireRegistrationFailed(BString event) { fire(registrationFailed, event, null); }
//endregion Topic "registrationFailed"

  public Type getType() { return TYPE; }
  // Type registration must stay after the slot definitions so that every slot is known when the
  // type loads.
  public static final Type TYPE = Sys.loadType(BSentienceConnectorImpl.class);

//endregion Type

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  @Override
  public void started() throws Exception {
    // The base class starts first; the steps below then read and write slots on the started
    // component.
    super.started();

    // Seconds taken off a JWT's exp claim so tokens count as expired early; the default is one
    // hour (3600) unless the system property niagara.cloud.jwt.expiration.skew overrides it.
    jwtExpirationClockSkew = Long.getLong("niagara.cloud.jwt.expiration.skew", BRelTime.HOUR.getSeconds());

    // Runs before initializeKeys because the key aliases come from the station-name part of the
    // system ID; an empty ID is generated here.
    validateSystemInfo();

    // Loads or creates the key pair and publishes the public key into systemPublicKey.
    initializeKeys(getSafeStationNameFromSystemId());

    // Register this instance as MessageCallback to Cloud Connector
    getCloudConnector().addMessageCallback(this);
  }

//region Steady State

  @Override
  public void descendantsStarted() throws Exception {
    // The base class's descendantsStarted runs before the alarm check.
    super.descendantsStarted();

    // Only acts when the station is already at steady state; during station boot the alarm is left
    // to atSteadyState.
    if (Sys.atSteadyState() && !getCloudCertVerification()) {
      generateCertVerificationAlarm();
    }
  }

  // Raises the offnormal alarm when verification is off; when it is on nothing is sent, so boot
  // produces no normal transition.
  public void atSteadyState(){
    if (!getCloudCertVerification()) {
      generateCertVerificationAlarm();
    }
  }

//endregion Steady State

  @Override
  public void stopped() throws Exception {
    // Base stop runs first; this object is then taken off the connector's callback list so later
    // messages no longer reach onMessage.
    super.stopped();

    // Remove this instance as MessageCallback from Cloud Connector
    getCloudConnector().removeMessageCallback(this);

    // Cancels any pending token renewal with interrupt; the field is cleared even if cancel
    // throws, so a later start begins with nothing scheduled.
    try {
      if (reconnectFuture != null) {
        reconnectFuture.cancel(true);
      }
    } finally {
      reconnectFuture = null;
    }
  }

  // Ignored while the component is not running; otherwise a change of cloudCertVerification raises
  // or clears the alarm at once.
  @Override
  public void changed(Property property, Context context) {
    super.changed(property, context);

    // If service is not running, leave the method.
    if (!isRunning()) return;

    // On cloudCertVerification property change
    if (property.equals(cloudCertVerification)) {
      // Clears or generates an alarm based on the property's new value.
      generateCertVerificationAlarm();
    }
  }

  // Builds a new AlarmSupport for the cloud connector on each call. It sends offnormal when
  // verification is disabled and a return to normal when it is enabled. Failures are logged, not
  // thrown, so startup and property changes carry on.
  private void generateCertVerificationAlarm() {
    try {
      BAlarmSourceInfo info = new BAlarmSourceInfo();
      // The source name is set only when both the connector and its name exist; otherwise the
      // alarm source info keeps its default.
      if (getCloudConnector() != null && getCloudConnector().getName() != null) {
        info.setSourceName(BFormat.make(getCloudConnector().getName()));
      }
      // Offnormal and normal texts come from the lexicon keys certVerificationDisabled and
      // certVerificationEnabled.
      info.setToOffnormalText(BFormat.make(lex.get("certVerificationDisabled")));
      info.setToNormalText(BFormat.make(lex.get("certVerificationEnabled")));

      alarmSupport = new AlarmSupport(getCloudConnector(), info);

      if (!getCloudCertVerification()) {
        log.warning(lex.get("certVerificationDisabled"));

        alarmSupport.newOffnormalAlarm(BFacets.DEFAULT);
      } else {
        log.warning(lex.get("certVerificationEnabled"));

        alarmSupport.toNormal((Context) null);
      }
    } catch (Exception e) {
      log.log(Level.SEVERE, lex.get("certAlarmError"), e);

    }
  }

  // Adds the device registration widget to the connector's agent list and moves it to the first
  // position.
  public AgentList filterCloudConnectorAgents(AgentList list, Context cx)
  {
    String ts = "cloudSentienceConnector:DeviceRegistrationWidget";
    list.add(ts);
    list.toTop(ts);
    return list;
  }

  // Looked up by vendor and feature name on each call; generateSystemType reads its systemType
  // attribute.
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "cloudSentienceConnector");
  }

////////////////////////////////////////////////////////////////
// Service
////////////////////////////////////////////////////////////////

  @Override
  public boolean canConnect()
  {
    // Connecting needs a non-empty system type as well as the base class's conditions; the null
    // check comes first so isEmpty is never called on null.
    return (this.getSystemType() != null && !this.getSystemType().isEmpty()) && super.canConnect();
  }

  // The steps run in order. The certificate check can abort before any credentials go out.
  // registerDevice fills the cached connection info and the connection string returned by
  // getConnectionString. The renewal is scheduled last so it is computed from the freshly cached
  // SAS expiry.
  @Override
  protected void doConnect() throws Exception
  {
    // Start tick used only for the elapsed time in the log line below.
    long connectTicks = Clock.ticks();

    validateCertificate();

    registerDevice();

    super.doConnect();

    getCloudConnector().connectOk();

    // Set only after the base connect and connectOk return without error.
    setRegistrationState(BSystemRegistrationState.registered);

    log.config(() -> String.format("Connected to Sentience: %s - %s ms", getCloudConnector().getId(), Clock.ticks() - connectTicks));

    // A zero interval, for example when the expiry could not be read, schedules nothing.
    scheduleRenewal(getRenewalInterval().getMinutes());
  }

  // Cloud Connector, for a 1 HOUR duration token, has a renewal interval of 30 minutes.
  // This generates a recurring connection token renewal at that interval.
  private void scheduleRenewal(int minutes)
  {
    // Zero or negative minutes leave no renewal pending.
    if (minutes <= 0)
    {
      return;
    }

    // Runs on the connector's executor, and the handle is kept so stop and disconnect can cancel
    // it; a failed connect reschedules with getRenewalFailureInterval instead.
    reconnectFuture = getCloudConnector().getExecutor().schedule(() ->
    {
      try
      {

        log.config(() -> "Renewing Cloud Connector tokens.");

        connect();
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Cloud Connector token renewal failed.", e);

        scheduleRenewal(getRenewalFailureInterval().getMinutes());
      }
    }, minutes, TimeUnit.MINUTES);

    // The logged time is the local clock at scheduling plus the delay, formatted with
    // SAS_DATE_FORMATTER.
    log.config(() -> "Next Cloud Connector token renewal scheduled for: "
        + ZonedDateTime.now().plusMinutes(minutes).format(SAS_DATE_FORMATTER));
  }

  /*
    This provides a "renewal interval" slot that enables the cloud connector renewal interval to be "hard-coded"
    to a specific time duration.
   */
  public BRelTime getRenewalInterval()
  {
    // An optional slot named renewalInterval of type RelTime overrides the computed value; a slot
    // of any other type is ignored.
    Property p = getProperty("renewalInterval");
    BRelTime interval;

    // Check if the relTime property "renewalInterval" exists, if not, we calculate the renewal based on the expiration of the token.
    // If present, use this time for the cloud connector renewal.
    if (p != null && p.getType().is(BRelTime.TYPE))
    {
      interval = get(p).as(BRelTime.class);
    }
    else
    {
      interval = calculateRenewal();
    }

    return interval;
  }

  /*
    This provides a "renewal failure interval" slot that enables the cloud connector renewal failure interval to be
    "hard-coded" to a specific time duration.
   */
  public BRelTime getRenewalFailureInterval()
  {
    // Without the override slot, a failed renewal retries after the same
    // half-of-remaining-lifetime value as a normal renewal, recomputed from the still-cached
    // token.
    Property p = getProperty("renewalFailureInterval");
    BRelTime interval;

    // Check if the relTime property "renewalFailureInterval" exists, if not, we calculate the renewal failure based on the expiration of the token.
    // If present, use this time for the cloud connector renewal.
    if (p != null && p.getType().is(BRelTime.TYPE))
    {
      interval = get(p).as(BRelTime.class);
    }
    else
    {
      interval = calculateRenewal();
    }

    return interval;
  }

  /*
  Use the IoT Hub Connection Token expiration to calculate an interval for Cloud Connector renewal.
   */
  private BRelTime calculateRenewal(){
    // Zero means 'no renewal' and is returned when the IoT Hub entry or its expiry is missing,
    // unreadable or too close.
    BRelTime interval = BRelTime.make(0L);
    // Reads the map cached by registerDevice; after disconnect or reset the map is empty, so the
    // result is zero.
    ConnectionInfo iotHubInfo = getIotHubConnectionInfo(cachedConnectionInfo);

    // Something has gone wrong when iotHubInfo is null...
    if (iotHubInfo == null ){
      return interval;
    }

    try
    {
      // The IoT Hub password holds the SAS token whose query-style fields carry the expiry.
      Map<String, String> sasParams = parseSasToken(iotHubInfo.getPassword());

      // "se" is the key for the expiration date of the token, which is how many seconds have passed since "epoch"
      // (EPOCH on this server is January 1, 1970 00:00:00 UTC)
      String expEpochSecStr = sasParams.get("se");
      if (expEpochSecStr != null)
      {
        long expEpochSec = Long.parseLong(expEpochSecStr);

        // Example: an expiry 3600 s from now passes the 1200 s test, so the renewal is set to 1800
        // s, that is 30 minutes; 1000 s left logs a warning and leaves zero.
        long intervalSec = expEpochSec - Instant.now().getEpochSecond();

        // Only schedule a renewal when the token is valid for more than 20 minutes;
        // otherwise log a warning that the token expires too soon for renewal.
        if (intervalSec > 1200)
        {
          // Use Half the duration as renewal time, which will be at least 10 minutes.
          interval = BRelTime.makeSeconds(Math.toIntExact(intervalSec / 2));
        }
        else
        {
          // Expiry shown in the server's default time zone, followed by the raw seconds.
          ZonedDateTime expDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(expEpochSec), ZoneId.systemDefault());
          log.log(Level.WARNING,"The Iot Hub connection token expires too soon for renewal: " + expDateTime.format(SAS_DATE_FORMATTER) + "  (" + expEpochSecStr + ")");
        }
      }
    }
    catch (Exception e)
    {
      // Parse errors are logged at CONFIG and yield zero, so no renewal is scheduled.
      log.log(Level.CONFIG, "An error occured while calculating the IoT Hub token renewal interval: ", e);
    }

    return interval;
  }

//region "registerDevice()" and authentication
  protected void registerDevice() throws Exception
  {
    // Obtains an identity JWT by RPK challenge, fetches the connection map with it, takes the IoT
    // Hub entry as the connector ID and credentials, caches the map and builds the connection
    // string.
    BCloudConnector connector = getCloudConnector();

    // A connector already in fatal fault stops registration before any key or network work.
    if (connector.isFatalFault())
    {
      throw new IllegalStateException();
    }

    if (log.isLoggable(Level.CONFIG))
    {
      log.config("Connecting to Sentience");
    }

    // Reloads or regenerates keys for the current system ID so the challenge is signed with the
    // private key matching the published public key.
    initializeKeys(getSafeStationNameFromSystemId());

    String provisioningSrvToken;

    try
    {
      // Returns the IdentityJwt string used as the bearer token for the connections request.
      provisioningSrvToken = rpkChallenge(getSystemId(), getSystemType(), getDeviceAuthenticationUrl());
    }
    catch (HttpStatusException e)
    { // It's possible for this exception to occur if the station is not currently registered
      // A 404 means the system is not registered: the state becomes unregistered,
      // registrationFailed fires with an empty string and the connect fails with an IOException;
      // other HTTP errors propagate unchanged.
      if (e.getStatusCode() == 404)
      {
        setRegistrationState(BSystemRegistrationState.unregistered);
        fireRegistrationFailed(BString.DEFAULT);
        throw new IOException("Device not registered");
      }
      else
      {
        throw e;
      }
    }

    // A successful challenge moves an unregistered state to needsProvisioning; registered is set
    // later, by doConnect.
    if (getRegistrationState() == BSystemRegistrationState.unregistered)
    {
      setRegistrationState(BSystemRegistrationState.needsProvisioning);
    }

    Map<String, ConnectionInfo> connectionInfo = systemConnections(provisioningSrvToken, getRegistrationUrl());
    // An empty map means the response held no entry with all four required fields.
    if (connectionInfo.isEmpty())
    {
      throw new RuntimeException("Could not find any system connection information");
    }

    // IoTHub2 is preferred over IoTHub when both server types are present.
    ConnectionInfo iotHubInfo = getIotHubConnectionInfo(connectionInfo);
    // The IoT Hub user name becomes the connector ID, which the connection string and heartbeat
    // messages then use.
    connector.setId(iotHubInfo.getUserName());

    // The whole map is swapped in one assignment to the volatile field, so getBearerToken and
    // calculateRenewal see either the old map or the new one.
    cachedConnectionInfo = connectionInfo;

    String sasToken = iotHubInfo.getPassword();
    String path = iotHubInfo.getPath();

    // Example: path 'h1' and ID 'd1' give
    // 'HostName=h1;DeviceId=d1;SharedAccessSignature=<token>;X509Cert=False'.
    connectionString = String.format("HostName=%s;DeviceId=%s;SharedAccessSignature=%s;X509Cert=False",
                                      path, getCloudConnector().getId(), sasToken);
  }

  // Returns the current connection string set from the most recent connect operation.
  protected String getConnectionString()
  {
    // Empty until the first successful registerDevice and again after doDisconnect.
    return connectionString;
  }

  // Returns null for a null map or when neither IoT Hub key exists.
  private ConnectionInfo getIotHubConnectionInfo(Map<String, ConnectionInfo> connections) {
    if (connections == null) return null;

    ConnectionInfo iotHubInfo = connections.get("IoTHub2");

    if (iotHubInfo == null) {
      iotHubInfo = connections.get("IoTHub");
    }
    return iotHubInfo;
  }

  // Leading whitespace is ignored; null or empty input is not treated as a SAS token.
  private boolean isSasToken(String sasToken) {
    if (sasToken != null && !sasToken.isEmpty()) {
      return sasToken.trim().startsWith("SharedAccessSignature");
    }
    return false;
  }

  // Collects key=value pairs separated by '&', with values trimmed and URL-decoded. Example:
  // 'SharedAccessSignature sr=a%2Fb&se=1700' gives sr → a/b and se → 1700; the leading word has no
  // '=' and so is skipped.
  private Map<String, String> parseSasToken(String sasToken) {
    Map<String, String> sasParams = new HashMap<>();

    if (sasToken == null || sasToken.isEmpty()) return sasParams;

    try {
      Matcher matcher = SAS_PATTERN.matcher(sasToken);

      while (matcher.find()) {
        String key = matcher.group(1);
        String value = matcher.group(2);
        if (key == null || key.isEmpty()) continue;

        value = value == null ? "unavailable" : URLDecoder.decode(value.trim(), "UTF-8");

        sasParams.put(key, value);
      }
    } catch (Exception e) {
      // A decoding error ends parsing, and the pairs read before it are still returned.
      log.log(Level.CONFIG, "An error occured while parsing the SAS Token.", e);
    }

    return sasParams;
  }

  @Override
  protected void doDisconnect() throws Exception {
    // Renewal, cached connection info and connection string are cleared even if the base
    // disconnect throws, so getBearerToken returns empty strings afterwards.
    try {
      super.doDisconnect();

      if (reconnectFuture != null) {
        reconnectFuture.cancel(true);
      }
    } finally {
      reconnectFuture = null;
      cachedConnectionInfo = Collections.emptyMap();
      connectionString = "";
    }
  }

//endregion

//region "BIBearerTokenProvider" overrides

  public String getBearerToken(String id)
  {
    // Callers need this permission when a security manager is installed; without one the check is
    // skipped.
    NiagaraBasicPermission getBearerTokenPermission = new NiagaraBasicPermission("CLOUD_SENTIENCE_GET_BEARER_TOKEN");
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(getBearerTokenPermission);
    }
    // The id is a ServerType key from the connections response; an unknown id returns an empty
    // string.
    ConnectionInfo info = cachedConnectionInfo.get(id);
    String bearerToken = "";

    if (info != null)
    {
      bearerToken = info.getPassword();
      JSONObject claims = null;
      // Only three non-empty dot-separated segments count as a JWT; anything else, such as a SAS
      // token, is returned as cached with no expiry check.
      Matcher matcher = JWT_PATTERN.matcher(bearerToken);
      if (matcher.matches())
      {
        try
        {
          // JWT segments are base64url encoded
          String claimsStr = new String(Base64.getUrlDecoder().decode(matcher.group(2)));
          claims = new JSONObject(claimsStr);
        }
        catch (Exception exception)
        {
          if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, exception.getMessage());
          }
        }
      }

      if (claims != null && claims.has("exp"))
      {
        if (log.isLoggable(Level.CONFIG))
        {
          log.config("Testing bearer token for refresh: " + id);
        }

        // exp is in epoch seconds and the skew is subtracted before converting to milliseconds.
        // Example: exp 10000 with a 3600 s skew gives 6400 s, that is 6,400,000 ms, so the token
        // counts as expired an hour early.
        BAbsTime expirationTime = BAbsTime.make((claims.getLong("exp") - jwtExpirationClockSkew) * 1000L);
        BAbsTime now = BAbsTime.now();

        if (log.isLoggable(Level.CONFIG))
        {
          log.config("Bearer token calculated expiration time: " + expirationTime);
        }

        // Refreshing needs a live connector; when disconnected, the old token is still returned
        // with a warning.
        if (expirationTime.isBefore(now))
        {
          if (!getCloudConnector().isConnected())
          {
            log.warning("Could not refresh Cloud Bearer token - not connected: " + id);
          }
          else
          {
            if (log.isLoggable(Level.CONFIG))
            {
              log.config("Refreshing bearer token: " + id);
            }

            try
            {
              // Runs the full challenge and connection fetch again, so every cached entry is
              // refreshed, not only the one requested.
              String provisioningSrvToken = rpkChallenge(getSystemId(), getSystemType(), getDeviceAuthenticationUrl());
              Map<String, ConnectionInfo> connectionInfo = systemConnections(provisioningSrvToken, getRegistrationUrl());

              ConnectionInfo refreshedInfo = connectionInfo.get(id);
              if (refreshedInfo != null)
              {
                bearerToken = refreshedInfo.getPassword();
                if (log.isLoggable(Level.CONFIG))
                {
                  log.config("Refreshed bearer token: " + id);
                }
              }
              // The cache is replaced even when the requested id is missing from the new response;
              // in that case the old token is returned this time.
              cachedConnectionInfo = connectionInfo;
            }
            catch (Exception err)
            {
              // A failed refresh returns an empty string rather than the expired token.
              bearerToken = "";
              log.log(Level.WARNING, "Could not refresh Cloud Bearer token: " + id, err);
            }
          }
        }
      }
    }
    return bearerToken;
  }

//endregion

//region "BAbstractIotHubConnectorImpl" overrides
  protected void doPing() throws Exception
  {
    // Sends a heartbeat request. Success is only reported when onMessage receives a
    // HeartbeatResponse, while a send failure reports pingFail at once.
    BCloudConnector connector = getCloudConnector();

    try
    {
      JSONObject heartbeatPayload = new JSONObject();
      // SystemTime is the current BAbsTime in its string encoding.
      heartbeatPayload.put("SystemTime", BAbsTime.now().encodeToString());

      // The connector ID set by registerDevice is used as both SystemGuid and From.
      String systemGuid = connector.getId();
      Map<String, String> props = new HashMap<>();

      props.put("ObjectType", "HeartbeatRequest");
      props.put("ObjectVersion", "1");
      props.put("SystemGuid", systemGuid);
      props.put("From", systemGuid);
      // A new random EventId is sent with every heartbeat.
      props.put("EventId", UUID.randomUUID().toString());

      // The future is handed to sendMessage but not waited on here, so this method returns without
      // waiting for delivery.
      CompletableFuture<String> future = new CompletableFuture<>();

      sendMessage(heartbeatPayload.toString().getBytes("UTF-8"), props, future);

      if (log.isLoggable(Level.FINE))
      {
        log.fine("Heartbeat request sent");
      }
    }
    catch (Exception err)
    {
      log.log(Level.SEVERE, "Could not send Cloud Connector heartbeat message", err);
      // The failure text names this method and the exception so the connector's ping fault shows
      // where it came from.
      connector.pingFail("SentienceConnectorImpl.doPing():" + Objects.toString(err));
    }
  }

  // Property keys are compared in lower case ('objecttype'); other message types are ignored.
  public void onMessage(String messageId, byte[] payload, Map<String, String> props)
  {
    if ("HeartbeatResponse".equals(props.get("objecttype")))
    {
      // The payload is turned into text with the platform default charset before JSON parsing.
      JSONObject obj = new JSONObject(new String(payload));
      try
      {

        // CloudTime is decoded only for the log line; pingOk is called once it decodes, and an
        // IOException from decoding is only logged.
        BAbsTime cloudTime = (BAbsTime) BAbsTime.DEFAULT.decodeFromString(obj.getString("CloudTime"));

        if (log.isLoggable(Level.FINE))
        {
          log.fine("Heartbeat response received: " + cloudTime);
        }

        BCloudConnector connector = getCloudConnector();

        connector.pingOk();
      }
      catch (IOException err)
      {
        log.log(Level.SEVERE, "Could not decode Cloud Connector Heartbeat time", err);
      }
    }
  }
//endregion

//region "Admin and configuration-related operations"
  void resetConnectorInfo(){

    // Discards the cloud identity. It clears the cache, the state and the connector ID, deletes
    // the old key entries, then generates a new system ID, ownership code and key pair and
    // reconnects asynchronously. Keystore errors are logged and the later steps still run.
    if (log.isLoggable(Level.CONFIG)) {
      log.config("Starting resetConnectorInfo");
    }

    cachedConnectionInfo = Collections.emptyMap();
    setRegistrationState(BSystemRegistrationState.unregistered);

    this.getCloudConnector().setId("");

    this.myPublicKey = null;
    this.myPrivateKey = null;

    try {
      IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();

      // Aliases come from the current system ID, before it is replaced: '<name>pub' holds the
      // public key and '<name>' the private key.
      keyStore.deleteEntry(getSafeStationNameFromSystemId() + "pub");
      keyStore.deleteEntry(getSafeStationNameFromSystemId());

      // The new system ID must be set before initializeKeys, which stores the keys under the new
      // name and puts the ID in the certificate subject.
      String safeStationName = initConnectorInfo();
      initializeKeys(safeStationName);

      if (log.isLoggable(Level.CONFIG)) {
        log.config("Completed resetConnectorInfo");
      }
    } catch (Exception e) {
      log.log(Level.WARNING, "Error clearing or setting Sentience keys from local keystore", e);
    }

    // Rechecks the new ID and reports configOk or configFail.
    validateSystemInfo();

    this.getCloudConnector().reconnectAsync();
  }

  /**
   * Initializes the connector ID info: systemId and systemOwnershipCode
   */
  private String initConnectorInfo() throws Exception {
    // The safe name is computed once and returned so the caller can use the same alias for the
    // keys.
    String safeStationName = getSafeStationName();
    this.setSystemId(generateSystemId(safeStationName));
    // 24 random bytes, giving 48 hex characters.
    this.setSystemOwnershipCode(makeSystemOwnershipCode(24));

    return safeStationName;
  }

  private String generateSystemId(String stationName) {
    String systemId;

    //Get instances of DevTestComponent; JACE-8000 allows maximum of 17 chars
    BSentienceDevTestComponent[] dtcs = getChildren(BSentienceDevTestComponent.class);

    //If there are 0 DevTestComponents, use normal naming format; otherwise, use DevTestComponent format
    if (dtcs == null || (dtcs.length <  1)) {
      // Example: station 'Main-1' on host 'H1' gives 'N4:Main-1:H1'; the third field is what
      // validateSystemInfo compares with the host ID.
      systemId = "N4:" + stationName + ":" + Sys.getHostId();
    } else {
      // With a DevTestComponent child, the first one builds the ID in its own format.
      systemId = dtcs[0].makeSystemId(stationName);
    }

    return systemId;
  }

  private String getSafeStationNameFromSystemId(){
    String sysId = this.getSystemId();

    BSentienceDevTestComponent[] dtcs = getChildren(BSentienceDevTestComponent.class);

    // Without a DevTestComponent the second colon field is the station name, for example 'Main-1'
    // from 'N4:Main-1:H1'.
    if (dtcs.length < 1) {
      return sysId.split(":")[1];
    }
    else {
      // With a DevTestComponent present, the component's own parser reads the name from the ID.
      return BSentienceDevTestComponent.getSafeStationNameFromSystemId(sysId);
    }
  }

  private int maxSafeNameLen(){
    BSentienceDevTestComponent[] dtcs = getChildren(BSentienceDevTestComponent.class);
    int safeNameLen;

    if (dtcs != null && (dtcs.length >=  1)) {
      // The limit is 17 characters when the first DevTestComponent's isJace8000 is true, and
      // MAX_SAFE_NAME_LEN (23) otherwise.
      safeNameLen = dtcs[0].isJace8000()  ? 17 : MAX_SAFE_NAME_LEN;
    } else {
      // Without a DevTestComponent, a host ID containing TITAN selects the 17-character limit.
      safeNameLen = Sys.getHostId().contains("TITAN") ? 17 : MAX_SAFE_NAME_LEN;
    }
    return safeNameLen;
  }

  /**
   * Initializes the system ID and ownership code when no system ID is set. If the host ID
   * in the system ID doesn't match the platform's, the connector info is reset, unless a
   * DevTestComponent is present.
   */
  private void validateSystemInfo()
  {
    try
    {
      // An empty ID is generated fresh; a non-empty one has its host part checked.
      if (this.getSystemId().isEmpty())
      {
        initConnectorInfo();
      }
      else // If this.getSystemId() is not empty/blank,
      {
        // The third colon field is taken as the host ID; an ID with fewer fields throws and is
        // reported through configFail.
        String hostIdFromSystemId = this.getSystemId().split(":")[HOSTID_INDEX];
        String hostIdFromPlatform = Sys.getHostId();

        // A host mismatch without a DevTestComponent regenerates the whole identity; with one,
        // only a finest-level note is logged.
        if (!hostIdFromPlatform.equals(hostIdFromSystemId)) {

          BSentienceDevTestComponent[] dtcs = getChildren(BSentienceDevTestComponent.class);

          if (dtcs == null || dtcs.length < 1) {
            // resetConnectorInfo calls back into this method after setting a new ID, and once that
            // ID was set its host part matches, so no further reset happens.
            resetConnectorInfo();
          } else {
            log.finest("HostID mismatch between SystemID and platform; this is normal if you are using a DevTestComponent");
          }
        }
      }

      // Reached only when no step above threw.
      this.getCloudConnector().configOk();
    }
    catch (Exception e)
    {
      log.warning(String.format("Could not validate system id format: %s", this.getSystemId()));
      getCloudConnector().configFail(lex.getText("invalidSystemId"));
    }
  }

  // Pins the cloud endpoint's public key. It opens a TLS socket to the authentication host on port
  // 443 and accepts the connection only if a certificate in the peer chain has the same Base64
  // public key that the CertObject agent's extractPublicKey action returns.
  private void validateCertificate() throws Exception
  {
    if (getCloudCertVerification()) {

      if(hasMessageClient()) {
        String uri = getDeviceAuthenticationUrl().replaceFirst(REGEX, "");

        boolean validCert = false;
        // This is the JVM default SSL factory, so the normal JVM trust checks apply during the
        // handshake before the key comparison.
        SocketFactory factory = SSLSocketFactory.getDefault();
        try (SSLSocket socket = (SSLSocket) factory.createSocket(uri, PORT)) {

          Certificate[] certificates = socket.getSession().getPeerCertificates();

          //Get public key of the cloud certificate from cloudConfig:CertObject
          AgentInfo agent = getAgents().get("cloudConfig:CertObject");
          // With no agent there is no reference key: the connector disconnects and the certificate
          // is marked invalid before the exception.
          if (agent == null) {
            log.severe("No agents found for cloudConfig:CertObject");

            disconnect();
            setCertIsValid(false);
            throw new SSLPeerUnverifiedException(lex.get("certError"));
          } else {
            BComponent bComponent = agent.getInstance().asComponent();
            BValue value = bComponent.invoke(bComponent.getAction("extractPublicKey"), null);

            String publicKey = value.toString();
            for (Certificate certificate : certificates) {
              // Each certificate's encoded public key is Base64-encoded and compared as a string;
              // the first match marks it valid and ends the loop.
              String cloudKey = Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded());

              if (cloudKey.equals(publicKey)) {
                validCert = true;
                setCertIsValid(validCert);
                break;
              }
            }
          }
        }

        // Reached with validCert false when no certificate matched; the socket is already closed
        // here.
        if (!validCert) {
          //Stop connection
          this.disconnect();

          setCertIsValid(false);

          log.severe(lex.getText("certVerificationFailed"));
          throw new SSLPeerUnverifiedException(lex.get("certError"));
        }
      } else {
        // Without a message client, verification is turned off and the certificate marked valid;
        // the property change then goes through changed(), which raises the disabled alarm while
        // running.
        setCloudCertVerification(false);
        setCertIsValid(true);

        log.info("Cloud certificate validation is only needed when MessageClient is not null");
      }
    }
  }

  @NiagaraRpc(permissions = "W",
    transports = { @Transport(type = TransportType.box) }
  )
  public String getBajaVersion(Context cx)
  {
    // Available over box RPC to callers with write permission; returns the platform version as a
    // string.
    return Sys.getBajaVersion().toString();
  }
//endregion "Admin and configuration-related operations"

//region "System ID-related utilities"

  String getSafeStationName() {
    // Shorten a station name that is too long for the system ID; a numeric suffix
    // is appended so that the name does not collide with an existing keystore alias.
    String stationName = Sys.isStation() ? Sys.getStation().getStationName() : "offline";

    // Underscores become hyphens. Example with limit 23: a 30-character name is cut to 21
    // characters and tried with suffixes 1, 2 and so on up to 99 until no keystore key entry has
    // that alias, giving names of 22 or 23 characters.
    String safename = stationName.replace('_','-');

    int maxSafeNameLen = maxSafeNameLen();

    // A name within the limit is used as it stands, with no keystore check.
    if (safename.length() <= maxSafeNameLen) return safename;

    // Start at the beginning of the name that's too long
    String nameStart = safename.substring(0, maxSafeNameLen - ITERS_LEN);

    // For each iteration, if we append the loop counter that generates a
    // key store entry name that doesn't exist, we can use this name to generate a systemId.
    for (int iterCnt = 1; iterCnt <= MAX_KEYCHECK_ITERS; iterCnt++) {
      String nameCandidate = nameStart + iterCnt;
      // A suffix whose alias already holds a key is skipped so the new keys do not overwrite
      // another entry.
      if (!isKey(nameCandidate)) {
        return nameCandidate;
      }
    }

    // unlikely to ever get here, but try to return something
    log.severe(String.format("Could not find safe station name for generating System ID for station %s",
        stationName));
    // Fallback after 99 taken candidates: cut to the name limit, with no suffix and no uniqueness
    // check.
    return safename.substring(0, maxSafeNameLen);
  }

  /**
   * Return to see if there is a key in the keystore for the given alias.
   */
  private static boolean isKey(String keyName) {

    // Only key entries count; an alias holding just a certificate is treated as free.
    try {
      IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
      return keyStore.isKeyEntry(keyName);
    }
    catch (Exception exception)
    {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE, exception.getMessage());
      }
    }

    return true;   //Pretty safe that an entry exists with this name if we can't even open keystore
  }

  // Returns the license feature's systemType attribute, falling back to the first
  // DevTestComponent's default or an empty string.
  private String generateSystemType() {

    String defaultSystemType = "";
    BSentienceDevTestComponent[] dtc = getChildren(BSentienceDevTestComponent.class);

    if (dtc.length >= 1) {
      defaultSystemType = dtc[0].getDefaultSystemType();
    }

    return getLicenseFeature().get("systemType", defaultSystemType);
  }
//endregion

//region "Key-related utilities"

  private static String makeSystemOwnershipCode(int numBytes)
  {
    // Each byte becomes two lowercase hex digits; for example bytes 0x0A and 0xFF give '0aff',
    // since %02x prints a negative Byte as its unsigned value.
    byte[] b = new byte[numBytes];
    sRand.nextBytes(b);

    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < numBytes; i++) {
      sb.append(String.format("%02x", b[i]));
    }

    return sb.toString();
  }

  private void initializeKeys(String safeStationName)
          throws Exception {

    // FIPS mode is a fatal configuration fault and leaves the keys untouched. Keys already in the
    // local keystore are used first; only when none exist is the HSM used, and then only its
    // public key is published.
    if (SecurityInitializer.getInstance().isFips()) {
      log.severe("Cannot initialize keys: Honeywell Sentience Cloud Connector is incompatible with FIPS");
      getCloudConnector().configFatal(lex.getText("fatal.fipsMode"));
    } else if (areLocalKeysInitialized(safeStationName)) {
      // If keys already exist in the local keystore, continue to use the local keys.
      retrieveLocalKeys(safeStationName);
    } else {
      // If the user has an HSM token, fetch the HSM public key. Otherwise, use local keys.
      HsmManager hsmManager = Nre.getHsmManager();
      if (hsmManager.hasHsmEngine()) {
        // With an HSM, the key fields keep whatever areLocalKeysInitialized left, and signing
        // later goes through signWithHsmKeys.
        retrieveHsmKeys();
      } else {
        retrieveLocalKeys(safeStationName);
      }
    }
  }

  private boolean areLocalKeysInitialized(String safeStationName) {
    // Side effect: both key fields are loaded from the keystore with an empty password; any
    // exception, including a cast to the wrong key type, reports false.
    try {
      log.config("Checking for existing locally initialized keys");

      IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
      myPublicKey = (ECPublicKey) keyStore.getKey(safeStationName + "pub", "".toCharArray());
      myPrivateKey = (ECPrivateKey) keyStore.getKey(safeStationName, "".toCharArray());
      return myPrivateKey != null && myPublicKey != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  private void retrieveHsmKeys() throws Exception {
    log.config("Retrieving keys from HSM");

    // The HSM keystore is loaded with no stream or password, and its public key is read from the
    // 'public_0' alias.
    KeyStore keyStore = KeyStore.getInstance("NiagaraHsm");

    keyStore.load(null, null);
    PublicKey publicKey = (PublicKey) keyStore.getKey("public_0", null);

    this.setSystemPublicKey(Base64.getEncoder().encodeToString(publicKey.getEncoded()));
  }

  private void retrieveLocalKeys(String safeStationName) throws Exception {
    log.config("Retrieving keys from local keystore");

    IKeyStore keyStore = CertManagerFactory.getInstance().getKeyStore();
    // Same aliases and empty password as areLocalKeysInitialized.
    myPublicKey = (ECPublicKey) keyStore.getKey(safeStationName + "pub", "".toCharArray());
    myPrivateKey = (ECPrivateKey) keyStore.getKey(safeStationName, "".toCharArray());

    // If keys could not be properly retrieved from keystore, clear and regenerate
    if (myPublicKey == null || myPrivateKey == null) {
      log.config(() -> "Keys could not be retrieved from keystore; regenerating keypair...");

      // A new P-256 pair is generated, and both entries get a self-signed chain built from it.
      KeyPair pair = generateLocalKeys();
      myPrivateKey = (ECPrivateKey) pair.getPrivate();
      myPublicKey = (ECPublicKey) pair.getPublic();

      keyStore.setKeyEntry(safeStationName + "pub",
              myPublicKey,
              "".toCharArray(),
              generateLocalCertChain(pair));

      keyStore.setKeyEntry(safeStationName,
              myPrivateKey,
              "".toCharArray(),
              generateLocalCertChain(pair));

      // Saves the keystore so the new entries persist across restarts.
      keyStore.save();

      if (log.isLoggable(Level.CONFIG)) {
        log.config("Sentience Keys stored in keystore");
      }
    }

    // The X.509-encoded public key, Base64-encoded, is what the cloud side uses to check challenge
    // signatures.
    this.setSystemPublicKey(Base64.getEncoder().encodeToString(myPublicKey.getEncoded()));
  }

  private static KeyPair generateLocalKeys() throws Exception {
    // Key generation uses the platform crypto provider, the NIST P-256 curve and the shared
    // SecureRandom.
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDSA", KEYGEN_PROVIDER);

    ECGenParameterSpec ecParameterSpec = new ECGenParameterSpec("P-256");

    keyGen.initialize(ecParameterSpec, sRand);
    return keyGen.generateKeyPair();
  }

  private X509Certificate[] generateLocalCertChain(KeyPair keyPair) throws Exception {
    // The certificate is valid from now until the same moment ten years later.
    Calendar cal = Calendar.getInstance();
    Date notBefore = cal.getTime();
    cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 10);
    Date notAfter = cal.getTime();

    // Issuer and subject are the same, with the system ID as CN, so the certificate is self-signed
    // and marked for client use.
    IX509CertificateEntry entry = X509CertificateFactory.getInstance()
            .generateSelfSignedCert(
                    keyPair,
                    "sentienceConnector",
                    String.format("CN=%s,O=Tridium,C=US", this.getSystemId()),
                    String.format("CN=%s,O=Tridium,C=US", this.getSystemId()),
                    notBefore,
                    notAfter,
                    IKeyPurpose.CLIENT_CERT,
                    null,
                    null);
    return entry.getCertificates();
  }
//endregion

//region "HTTPS-related methods"
  private static String getChallengeParameterString(RpkChallengeParameters challengeParameters)
  {
    // Produces {"SystemId":...,"SystemType":...} for the challenge request.
    StringWriter sw = new StringWriter();
    JSONWriter jw = new JSONWriter(sw);

    jw.object()
      .key("SystemId").value(challengeParameters.getSystemId())
      .key("SystemType").value(challengeParameters.getSystemType())
      .endObject();

    return sw.toString();
  }

  private static String getRpkChallengeResponseParameterString(RpkChallengeResponseParameters responseParameters)
  {
    StringWriter sw = new StringWriter();
    JSONWriter jw = new JSONWriter(sw);

    // The client random and its signature are sent Base64-encoded next to the ID and type.
    jw.object()
      .key("SystemId").value(responseParameters.getSystemId())
      .key("SystemType").value(responseParameters.getSystemType())
      .key("ClientRandom").value(Base64.getEncoder().encodeToString(responseParameters.getClientRandom()))
      .key("ClientRandomSignature").value(Base64.getEncoder().encodeToString(responseParameters.getClientRandomSignature()))
      .endObject();


    return sw.toString();
  }

  private RpkChallengeResponseParameters generateRpkChallengeResponse(
    String challengeString,
    String systemId,
    String systemType) throws Exception
  {
    // The server challenge must decode to exactly 32 bytes; a string that is not valid Base64
    // throws from the decoder before this check.
    byte[] challenge = Base64.getDecoder().decode(challengeString);
    if (challenge == null || challenge.length != 32)
    {
      throw new SystemAuthenticationException("Server challenge is null or incorrect length");
    }

    // 8 fresh random bytes from the shared SecureRandom.
    byte[] clientRnd = new byte[8];
    sRand.nextBytes(clientRnd);

    // The signed buffer is the challenge in bytes 0–31 followed by the client random in bytes
    // 32–39.
    byte[] buffer = new byte[40];

    System.arraycopy(challenge, 0, buffer, 0, 32);
    System.arraycopy(clientRnd, 0, buffer, 32, 8);

    byte[] signature = this.signChallengeResponse(buffer);

    return new RpkChallengeResponseParameters(
      systemId,
      systemType,
      clientRnd,
      signature
    );
  }

  // Chooses the key in the same order as initializeKeys so the signature matches the published
  // public key. In FIPS mode the empty array is returned, and a warning is logged.
  private byte[] signChallengeResponse(byte[] saltedChallenge) throws Exception {
    byte[] signature = EMPTY_BYTES;

    if (SecurityInitializer.getInstance().isFips()) {
      log.severe("Cannot authenticate to Honeywell Sentience: Honeywell Sentience Cloud Connector is incompatible with FIPS");
      getCloudConnector().configFatal(lex.getText("fatal.fipsMode"));
    } else if (areLocalKeysInitialized(getSafeStationNameFromSystemId())) {
      // If keys already exist in the local keystore, continue to use the local keys.
      signature = signWithLocalKeys(saltedChallenge);
    } else {
      // If the user has an HSM token, sign with an HSM key. Otherwise, use local keys.
      HsmManager hsmManager = Nre.getHsmManager();
      if (hsmManager.hasHsmEngine()) {
        signature = signWithHsmKeys(saltedChallenge);
      } else {
        signature = signWithLocalKeys(saltedChallenge);
      }
    }

    if (signature.length == 0) {
      log.warning("RPK Signature generation failed: signature is empty!");
    }

    return signature;
  }

  private static byte[] signWithHsmKeys(byte[] saltedChallenge) throws Exception {
    log.config("Authenticating using HSM keys");

    try {
      // Runs with this code's own privileges, so callers' protection domains need no HSM keystore
      // or provider permissions.
      return AccessController.doPrivileged(
              (PrivilegedExceptionAction<byte[]>) () ->
              {
                KeyStore keyStore = KeyStore.getInstance("NiagaraHsm");

                keyStore.load(null, null);
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("private_0", null);
                // The algorithm name is tied to the HSM provider, and the private key is read from
                // the 'private_0' alias.
                Signature signer = Signature.getInstance("SHA256WITHECDSA.NiagaraHsm");
                signer.initSign(privateKey);
                signer.update(saltedChallenge);
                return signer.sign();
              });
    } catch (PrivilegedActionException e) {
      // Rethrows the checked exception raised inside the privileged action.
      throw e.getException();
    }
  }

  private byte[] signWithLocalKeys(byte[] saltedChallenge) throws Exception {
    log.config("Authenticating using software keys");

    // Signs with myPrivateKey as loaded by initializeKeys or areLocalKeysInitialized.
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(myPrivateKey);
    signer.update(saltedChallenge);
    return signer.sign();
  }

  // Makes two POSTs. The first sends the system ID and type and receives a Base64 ChallengeString.
  // The second sends the signed answer and returns the IdentityJwt used as bearer for
  // systemConnections. HTTP errors surface as HttpStatusException.
  private String rpkChallenge(String systemId, String systemType, String authenticationUrl) throws Exception
  {
    if (log.isLoggable(Level.CONFIG))
    {
      log.config("Starting RPK Challenge");
    }

    long t0 = Clock.ticks();

    RpkChallengeParameters challengeRequestParams = new RpkChallengeParameters(systemId, systemType);
    String challParamStr = getChallengeParameterString(challengeRequestParams);

    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format(
        "Sending RPK Challenge request to URI %s: %s",
        authenticationUrl + "/api/authentication/rpkchallenge", challParamStr)
      );
    }

    JSONObject rpkChallenge = httpUtils.post(
      authenticationUrl + "/api/authentication/rpkchallenge",
      "application/json; charset=utf-8", Collections.emptyMap(),
      -1L,
      Optional.of(HttpUtils.fromStringToOutputStreamFunc(challParamStr)),
      Optional.of(HttpUtils::fromInputStreamToJsonObject),
      Optional.empty()
    );

    // A response without ChallengeString throws from getString and ends the challenge.
    String challengeString = rpkChallenge.getString("ChallengeString");
    RpkChallengeResponseParameters responseParams = this.generateRpkChallengeResponse(challengeString, systemId, systemType);
    String rpkChallRespStr = getRpkChallengeResponseParameterString(responseParams);

    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format(
        "Sending RPK Challenge Response to URI %s: %s",
        authenticationUrl + "/api/authentication/rpkchallengeresponse", rpkChallRespStr
      ));
    }

    JSONObject jwtObject = httpUtils.post(
      authenticationUrl + "/api/authentication/rpkchallengeresponse",
      "application/json; charset=utf-8",
      Collections.emptyMap(),
      -1L,
      Optional.of(HttpUtils.fromStringToOutputStreamFunc(rpkChallRespStr)),
      Optional.of(HttpUtils::fromInputStreamToJsonObject),
      Optional.empty()
    );

    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format("Completed RPK Challenge - %s ms", Clock.ticks() - t0));
    }

    // A response without IdentityJwt throws from getString.
    return jwtObject.getString("IdentityJwt");
  }

  private static Map<String, ConnectionInfo> systemConnections(String bearerToken, String registrationUrl)
    throws IOException, HttpStatusException
  {
    if (log.isLoggable(Level.CONFIG))
    {
      log.config("Starting System Connections");
    }

    long t0 = Clock.ticks();

    // The POST has no body and carries the JWT in the authorization header; the response must be a
    // JSON array.
    JSONArray connections = httpUtils.post(
      registrationUrl + "/api/system/connections",
      "application/json; charset=utf-8",
      HttpUtils.makeAuthHeaderMap(bearerToken),
      -1L,
      Optional.empty(),
      Optional.of(HttpUtils::fromInputStreamToJsonArray),
      Optional.empty()
    );

    // Keyed by ServerType; entries missing any of the four fields are skipped, and with duplicate
    // ServerType values the last one wins.
    Map<String, ConnectionInfo> map = new HashMap<>(connections.length());

    for (int i = 0; i < connections.length(); i++) {
      JSONObject info = connections.getJSONObject(i);

      if (info.has("ServerType") && info.has("UserName") && info.has("Password") && info.has("Path")) {
        map.put(
          info.getString("ServerType"),
          new ConnectionInfo(
            info.getString("UserName"),
            info.getString("Password"),
            info.getString("Path")
          )
        );
      }
    }

    if (log.isLoggable(Level.CONFIG))
    {
      log.config(String.format("Completed System Connections: %s ms", Clock.ticks() - t0));
    }

    return map;
  }
//endregion

//region "Inner User Classes"
  public final static class ConnectionInfo
  {
    /**
     * Immutable holder for one server's credentials: the user name, the password (a SAS token or a
     * JWT) and the path, which is used as the host name for the IoT Hub.
     */
    public ConnectionInfo(String userName, String password, String path)
    {
      this.userName = userName;
      this.password = password;
      this.path = path;
    }

    private final String userName;
    private final String password;
    private final String path;

    public String getUserName()
    {
      return userName;
    }

    public String getPassword()
    {
      return password;
    }

    public String getPath() { return path; }
  }
//endregion Inner User Classes

//region "Spy"

  @Override
  public void spy(SpyWriter out) throws Exception {
    // Shows skew, renewal handle and a per-server breakdown of the cached tokens, then key
    // information and the base class's data.
    out.startProps("Sentience Connector");
    out.prop("jwtExpirationClockSkew",jwtExpirationClockSkew);
    out.prop("reconnectFuture", reconnectFuture);

    // Copies the volatile map once so the size and all rows come from one snapshot.
    Map<String, ConnectionInfo> connectionInfo = cachedConnectionInfo;
    out.prop("Connection Information Size", connectionInfo.size());

    out.endProps();

    for (Map.Entry<String, ConnectionInfo> entry : connectionInfo.entrySet()) {
      out.startProps("Connection Information: " + entry.getKey());

      String password = entry.getValue().getPassword();

      // SAS tokens are shown field by field; any other password is read as a JWT through
      // BearerTokenInfo.
      if (isSasToken(password)) {
        Map<String, String> sasParams = parseSasToken(password);
        Set<String> sasKeys = sasParams.keySet();

        for ( String sasKey : sasKeys) {
          String sasValue = sasParams.get(sasKey);

          if (sasKey.equals("se")) {
            try {
              long epochSec = Long.parseLong(sasValue);
              ZonedDateTime expDateTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSec), ZoneId.systemDefault());

              // The 'se' field shows the formatted local expiry followed by the raw seconds in
              // parentheses.
              sasValue = expDateTime.format(SAS_DATE_FORMATTER) + "  (" + sasValue + ")";
            } catch (Exception e) {
              log.log(Level.CONFIG, "An error occured while formatting the SAS token expiration date: ", e);
            }
          }
          out.prop(sasKey, sasValue);
        }
      } else {
        BearerTokenInfo tokenInfo = new BearerTokenInfo(password);
        out.prop("algorithm", tokenInfo.getAlgorithm());
        out.prop("systemId", tokenInfo.getSystemId());
        out.prop("systemType", tokenInfo.getSystemType());
        out.prop("issuer", tokenInfo.getIssuer());
        out.prop("audience", tokenInfo.getAudience());
        out.prop("notBefore", tokenInfo.getNotBefore());
        out.prop("expirationTime", tokenInfo.getExpirationTime());
      }

      out.endProps();
    }

    out.startProps("Encryption Information");
    SecureRandom sr = sRand;
    // Only the presence and algorithm of the SecureRandom are shown.
    out.prop("SecureRandom",safespy(sr,"SecureRandom"));
    if (sr != null) {
      out.prop("SR algorithm", sr.getAlgorithm());
    }

    ECPublicKey publicKey = myPublicKey;
    if (publicKey != null) spy(publicKey, out);

    // Only the presence of the private key is shown, never its value.
    out.prop("Private Key", safespy(this.myPrivateKey,"Generated"));

    out.endProps();

    super.spy(out);
  }

  private static String safespy(Object o, String message)
  {
    // Gives 'null' when the object is absent, otherwise the label, or the class name when the
    // label is null.
    return (o == null) ? "null" : (message != null) ? message : o.getClass().toString();
  }

  private static void spy(PublicKey pubk, SpyWriter out)
  {
    // The public key is Base64-encoded together with its algorithm and encoding format.
    out.prop("Public Key", Base64.getEncoder().encodeToString(pubk.getEncoded()));
    out.prop("Key algorithm", pubk.getAlgorithm());
    out.prop("Key format", pubk.getFormat());
  }

//endregion

//region "Attributes"

  private static final Lexicon lex = Lexicon.make("cloudSentienceConnector");
  private static final Logger log = Logger.getLogger("cloud.connector.sentience");
  // Shared SecureRandom for ownership codes, client randoms and key generation; the strong
  // instance is tried first.
  private static SecureRandom sRand;

  static {
    try {
      sRand = SecureRandom.getInstanceStrong();
    } catch (NoSuchAlgorithmException e) {
      sRand = new SecureRandom(); // should never get here, but need to conform to try-catch rules
    }
  }

  // Seconds subtracted from a JWT's exp, set in started().
  private long jwtExpirationClockSkew;

  // Null before initializeKeys and when keys are only in the HSM.
  private ECPrivateKey myPrivateKey;
  private ECPublicKey myPublicKey;

  // Crypto provider for local key generation, read once when the class loads.
  private static final Provider KEYGEN_PROVIDER = SecurityInitializer.getInstance().getCryptoProvider().getProvider();

  // Pending renewal task, or null when none is scheduled.
  private ScheduledFuture<?> reconnectFuture;
  // Replaced as a whole, never modified in place; empty after disconnect or reset.
  private volatile Map<String, ConnectionInfo> cachedConnectionInfo = Collections.emptyMap();
  private static final HttpUtils httpUtils = StandardHttpUtils.getInstance();

  private String connectionString = "";

  // Three non-empty dot-separated segments; group 2 is the Base64url claims.
  private static final Pattern JWT_PATTERN = Pattern.compile("([^.]+)\\.([^.]+)\\.([^.]+)");
  // One key=value pair per match; the value runs up to the next '&' or the end.
  private static final Pattern SAS_PATTERN = Pattern.compile("(\\w+)=([^&]+)(?:&|$)");

  // Suffixes 1 to 99 are tried when shortening a long station name.
  private static final int MAX_KEYCHECK_ITERS = 99;
  // Characters kept free for a suffix of up to two digits.
  private static final int ITERS_LEN = 2;
  // Default station-name limit when the 17-character limit does not apply.
  private static final int MAX_SAFE_NAME_LEN = 23;
  // Position of the host ID among the colon-separated fields of the system ID.
  private static final int HOSTID_INDEX = 2;

  public static final String REGEX="^(http[s]?://www\\.|http[s]?://|www\\.)";
  // TLS port used when probing the cloud certificate.
  public static final int PORT = 443;

  // Used in renewal logs and in the spy view for SAS expiry times.
  private static final DateTimeFormatter SAS_DATE_FORMATTER =
          DateTimeFormatter.ofPattern( "dd-MMM-yy h:mm a z" );

  // Replaced on each alarm change by generateCertVerificationAlarm.
  private AlarmSupport alarmSupport;
  // Returned by signChallengeResponse when no signature was made.
  private static final byte[] EMPTY_BYTES= new byte[0];
//endregion Attributes

}
