// Stand-in for the host's annotation: only the members the help plugin calls.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker annotation: the class is written and read as JSON. */
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonData {
}
