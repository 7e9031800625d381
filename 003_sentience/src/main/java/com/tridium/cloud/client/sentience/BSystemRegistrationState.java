/*
 * Frozen Baja enum with three registration states, ordinals 0 to 2, default unregistered. Both
 * make methods look values up in the range reached through the registered constant, which all
 * three share.
 */
package com.tridium.cloud.client.sentience;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Whether the cloud knows this system. It reads unregistered until a connect succeeds.
 */
@NiagaraEnum(
   range = {
      @Range("registered"),
      @Range("unregistered"),
      @Range("needsProvisioning"),
   },
   defaultValue = "unregistered"
)
public final class BSystemRegistrationState extends BFrozenEnum {

//region Enum Range

  public static final int REGISTERED = 0;
  public static final int UNREGISTERED = 1;
  public static final int NEEDS_PROVISIONING = 2;

  // The constructor is private, so these three are the instances make hands out and callers may
  // compare states with ==. The ordinals must keep the order of the @NiagaraEnum range.
  public static final BSystemRegistrationState registered = new BSystemRegistrationState(REGISTERED);
  public static final BSystemRegistrationState unregistered = new BSystemRegistrationState(UNREGISTERED);
  public static final BSystemRegistrationState needsProvisioning = new BSystemRegistrationState(NEEDS_PROVISIONING);

  public static BSystemRegistrationState make(final int ordinal)
  {
    return (BSystemRegistrationState)registered.getRange().get(ordinal, false);
  }

  public static BSystemRegistrationState make(final String tag)
  {
    // Takes the tag as written in the range, such as needsProvisioning.
    return (BSystemRegistrationState)registered.getRange().get(tag);
  }

  private BSystemRegistrationState(final int ordinal)
  {
    super(ordinal);
  }

//endregion Enum Range

//region Enum Definition

  public static final BSystemRegistrationState DEFAULT = unregistered;

//endregion Enum Definition

//region Type

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSystemRegistrationState.class);

//endregion Type
}
