// Stand-in for the host's web API: only the members the help plugin calls.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.inet.plugin.webapi.api.ApiHttpMethod;

/**
 * A sub path of an endpoint: a static method answers endpoint path + "/" + path, an instance method answers
 * endpoint path + "/" + key + "/" + path. {@link #format()} is chosen by the request parameter "format";
 * {@link #produces()} is the content type of the answer (JSON by default).
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface Action
{
    String path();

    ApiHttpMethod method() default ApiHttpMethod.GET;

    String format() default "";

    String produces() default "application/json";
}
