// Stand-in for the host's web API: only the members the help plugin calls.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the static method that turns a path segment (a key) into an endpoint instance; null means not found. */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface Resolve
{
}
