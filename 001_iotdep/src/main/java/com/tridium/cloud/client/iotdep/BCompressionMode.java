/*
 * Frozen enum naming the payload compression: None, GZip or Deflate, with GZip by default.
 */
package com.tridium.cloud.client.iotdep;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How message payloads are compressed before they are sent.
 */
@NiagaraEnum(
   range = {
      @Range("None"),
      @Range("GZip"),
      @Range("Deflate"),
   },
   defaultValue = "GZip"
)
public final class BCompressionMode extends BFrozenEnum {

//region Enum Range

  public static final int NONE = 0;
  // Ordinals must follow the @Range order: 0 None, 1 GZip, 2 Deflate.
  public static final int GZIP = 1;
  public static final int DEFLATE = 2;

  public static final BCompressionMode None = new BCompressionMode(NONE);
  public static final BCompressionMode GZip = new BCompressionMode(GZIP);
  public static final BCompressionMode Deflate = new BCompressionMode(DEFLATE);

  public static BCompressionMode make(final int ordinal)
  {
    // Every constant shares one range, so None serves to look up any ordinal; make(2) gives
    // Deflate.
    return (BCompressionMode)None.getRange().get(ordinal, false);
  }

  public static BCompressionMode make(final String tag)
  {
    // Looks up by the @Range tag; for example, make("GZip") returns GZip.
    return (BCompressionMode)None.getRange().get(tag);
  }

  // Private, so these three are the only instances and can be compared with ==.
  private BCompressionMode(final int ordinal)
  {
    super(ordinal);
  }

//endregion Enum Range

//region Enum Definition

  public static final BCompressionMode DEFAULT = GZip;

//endregion Enum Definition

//region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BCompressionMode.class);

//endregion Type
}
