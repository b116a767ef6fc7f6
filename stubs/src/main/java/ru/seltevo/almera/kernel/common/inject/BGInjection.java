/* Stand-in for the web cabinet kernel's BGInjection (not served by any registry): marks a bean whose @BGInject fields are filled. */
package ru.seltevo.almera.kernel.common.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BGInjection {
}
