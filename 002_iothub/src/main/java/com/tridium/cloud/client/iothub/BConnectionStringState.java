package com.tridium.cloud.client.iothub;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Records whether a connection string is present. The default is "empty", so the state reads empty
 * until a string is found.
 */
@NiagaraEnum(
   range = {
      @Range("empty"),
      @Range("loaded"),
   },
   defaultValue = "empty"
)

public final class BConnectionStringState extends BFrozenEnum {

/*- class BConnectionStringState {} -*/

/*+ ------------------------------------------------------------
  |  BEGIN BDocWeaver GENERATED CODE
  ------------------------------------------------------------ */
//region Enum Range

  public static final int EMPTY = 0;
  // Ordinals follow the range order, so make(0) gives empty and make(1) gives loaded.
  public static final int LOADED = 1;

  public static final BConnectionStringState empty = new BConnectionStringState(EMPTY);
  public static final BConnectionStringState loaded = new BConnectionStringState(LOADED);

  /**
   * Get the {@code BConnectionStringState} instance with the specified ordinal.
   */
  public static BConnectionStringState make(final int ordinal)
  {
    return (BConnectionStringState)empty.getRange().get(ordinal, false);
  }

  /**
   * Get the {@code BConnectionStringState} instance with the specified tag.
   */
  public static BConnectionStringState make(final String tag)
  {
    return (BConnectionStringState)empty.getRange().get(tag);
  }

  private BConnectionStringState(final int ordinal)
  {
    super(ordinal);
  }

//endregion Enum Range

//region Enum Definition

  public static final BConnectionStringState DEFAULT = empty;

//endregion Enum Definition

//region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BConnectionStringState.class);

//endregion Type

}
