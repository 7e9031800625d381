package com.tridium.cloud.client.sentience;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Added under the connector by a developer who tries it on a machine that is not the real one.
 * While present, the system id is made from these properties, the host id in the system id may
 * differ from the platform's, and the model and default system type can be chosen.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "systemIdPrefix", type = "baja:String", defaultValue = "N4"),
  @NiagaraProperty(name = "hostId", type = "baja:String", defaultValue = ""),
  @NiagaraProperty(name = "jace8000", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "defaultSystemType", type = "baja:String", defaultValue = "")
})
public final class BSentienceDevTestComponent extends BComponent
{
//region Properties

  public static final Property systemIdPrefix = newProperty(0, "N4", null);
  public String getSystemIdPrefix() { return getString(systemIdPrefix); }
  public void setSystemIdPrefix(String v) { setString(systemIdPrefix, v, null); }

  /** The host id put in the system id; empty for the platform's. */
  public static final Property hostId = newProperty(0, "", null);
  public String getHostId() { return getString(hostId); }
  public void setHostId(String v) { setString(hostId, v, null); }

  public static final Property jace8000 = newProperty(0, false, null);
  public boolean getJace8000() { return getBoolean(jace8000); }
  public void setJace8000(boolean v) { setBoolean(jace8000, v, null); }

  public static final Property defaultSystemType = newProperty(0, "", null);
  public String getDefaultSystemType() { return getString(defaultSystemType); }
  public void setDefaultSystemType(String v) { setString(defaultSystemType, v, null); }

//endregion Properties

//region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSentienceDevTestComponent.class);

//endregion Type

  /**
   * The system id "prefix:stationName:hostId".
   */
  public String makeSystemId(String stationName)
  {
    String host = getHostId().isEmpty() ? Sys.getHostId() : getHostId();
    return getSystemIdPrefix() + ":" + stationName + ":" + host;
  }

  public static String getSafeStationNameFromSystemId(String systemId)
  {
    return systemId.split(":")[1];
  }

  /**
   * True when the station name must fit the shorter limit of that model.
   */
  public boolean isJace8000()
  {
    return getJace8000();
  }
}
