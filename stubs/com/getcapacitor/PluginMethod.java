// Stand-in for the Capacitor bridge's PluginMethod annotation (see README): marks a method that the
// web part can call through Bridge.callPluginMethod.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
