// Stand-in of the station framework's named permission.
package com.tridium.nre.security;

import java.security.BasicPermission;

public final class NiagaraBasicPermission extends BasicPermission
{
  public NiagaraBasicPermission(String name) { super(name); }

  private static final long serialVersionUID = 1L;
}
