// Stand-in for the host's web API: only the members the help plugin calls.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as a web API endpoint served at {@link #path()} below the API root. */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface ApiEndpoint
{
    String path();

    String title() default "";
}
