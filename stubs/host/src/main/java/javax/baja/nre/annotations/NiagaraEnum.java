// Stand-in of the station framework's slot annotation (read by its code generator, not at run time).
package javax.baja.nre.annotations;

public @interface NiagaraEnum { Range[] range(); String defaultValue(); }
