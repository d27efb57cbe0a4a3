// Stand-in for the host's annotation: only the members the help plugin calls.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker annotation: a null field is left out of the JSON. */
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonExcludeNull {
}
