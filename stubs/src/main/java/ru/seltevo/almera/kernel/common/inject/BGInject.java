/* Stand-in for the web cabinet kernel's BGInject (not served by any registry): marks a field that gets a billing service. */
package ru.seltevo.almera.kernel.common.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BGInject {

   boolean module() default true;
}
