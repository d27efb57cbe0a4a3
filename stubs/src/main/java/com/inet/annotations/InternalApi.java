// Stand-in for the host's annotation: only the members the help plugin calls.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker annotation: API meant for use inside the product only. */
@Retention( RetentionPolicy.RUNTIME )
public @interface InternalApi {
}
