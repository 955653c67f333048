// Stand-in for the Capacitor bridge's CapacitorPlugin annotation (see README).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions() default {};

    /** Request codes of the activity results that go to this plugin's handleOnActivityResult. */
    int[] requestCodes() default {};
}
