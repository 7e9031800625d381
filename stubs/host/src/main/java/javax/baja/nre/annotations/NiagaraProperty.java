// Stand-in of the station framework's slot annotation (read by its code generator, not at run time).
package javax.baja.nre.annotations;

public @interface NiagaraProperty
{
  String name();
  String type();
  String defaultValue();
  int flags() default 0;
  Facet[] facets() default {};
}
