/*
 * Frozen enum of the five transports the device client can use, with amqps_ws by default.
 * getProtocol turns each into the SDK's IotHubClientProtocol by indexing PROTOCOLS with the
 * ordinal.
 */
package com.tridium.cloud.client.iotdep;

import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The protocol the IoT Hub device client speaks.
 */
@NiagaraEnum(
   range = {
      @Range("mqtt"),
      @Range("mqtt_ws"),
      @Range("amqps"),
      @Range("amqps_ws"),
      @Range("https"),
   },
   defaultValue = "amqps_ws"
)
public final class BIotHubTransport extends BFrozenEnum {

//region Enum Range

  public static final int MQTT = 0;
  // Ordinals follow the @Range order, 0 mqtt through 4 https, and double as indexes into
  // PROTOCOLS.
  public static final int MQTT_WS = 1;
  public static final int AMQPS = 2;
  public static final int AMQPS_WS = 3;
  public static final int HTTPS = 4;

  public static final BIotHubTransport mqtt = new BIotHubTransport(MQTT);
  public static final BIotHubTransport mqtt_ws = new BIotHubTransport(MQTT_WS);
  public static final BIotHubTransport amqps = new BIotHubTransport(AMQPS);
  public static final BIotHubTransport amqps_ws = new BIotHubTransport(AMQPS_WS);
  public static final BIotHubTransport https = new BIotHubTransport(HTTPS);

  public static BIotHubTransport make(final int ordinal)
  {
    // Any constant reaches the shared range; for example, make(4) returns https.
    return (BIotHubTransport)mqtt.getRange().get(ordinal, false);
  }

  public static BIotHubTransport make(final String tag)
  {
    return (BIotHubTransport)mqtt.getRange().get(tag);
  }

  // Private, so only the five constants above exist.
  private BIotHubTransport(final int ordinal)
  {
    super(ordinal);
  }

//endregion Enum Range

//region Enum Definition

  public static final BIotHubTransport DEFAULT = amqps_ws;

//endregion Enum Definition

//region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BIotHubTransport.class);

//endregion Type

  /**
   * The SDK protocol of this transport.
   */
  public IotHubClientProtocol getProtocol()
  {
    // For example, amqps_ws has ordinal 3 and PROTOCOLS[3] is AMQPS_WS, the protocol the test
    // expects for DEFAULT.
    return PROTOCOLS[getOrdinal()];
  }

  // The order must match the ordinals exactly; a reordered entry would pick another protocol
  // without any error.
  private static final IotHubClientProtocol[] PROTOCOLS = {
    IotHubClientProtocol.MQTT,
    IotHubClientProtocol.MQTT_WS,
    IotHubClientProtocol.AMQPS,
    IotHubClientProtocol.AMQPS_WS,
    IotHubClientProtocol.HTTPS
  };
}
