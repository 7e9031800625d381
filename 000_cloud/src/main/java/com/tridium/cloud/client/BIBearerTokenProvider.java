package com.tridium.cloud.client;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A connector that hands out bearer tokens for the cloud's services.
 */
@NiagaraType
public interface BIBearerTokenProvider
  extends BInterface
{
  Type TYPE = Sys.loadType(BIBearerTokenProvider.class);

  /**
   * Get the bearer token for the given id.
   *
   * @return the token, or "" when none is available
   */
  String getBearerToken(String id);
}
