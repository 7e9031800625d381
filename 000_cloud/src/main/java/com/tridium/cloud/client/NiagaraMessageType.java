package com.tridium.cloud.client;

/**
 * The kind of a message sent to the cloud, given in its "NiagaraMessageType" property.
 */
public enum NiagaraMessageType
{
  cmdResp,
  alarm,
  covPoint
}
