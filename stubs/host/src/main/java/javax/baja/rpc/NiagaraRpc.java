// Stand-in of the station framework's RPC declaration.
package javax.baja.rpc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NiagaraRpc { String permissions(); Transport[] transports(); }
