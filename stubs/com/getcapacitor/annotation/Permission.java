// Stand-in for the Capacitor bridge's Permission annotation (see README): an alias for Android
// permissions.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
