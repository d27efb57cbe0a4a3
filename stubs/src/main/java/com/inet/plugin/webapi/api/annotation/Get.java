// Stand-in for the host's web API: only the members the help plugin calls.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a static method: answers GET on the endpoint path. On a field: the field is part of the JSON answer to GET on a
 * resolved instance (endpoint path + "/" + key).
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.FIELD } )
public @interface Get
{
}
