// Stand-in for the host's annotation: only the members the help plugin calls.
package javax.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Tells the static code checker to skip the named warnings. */
@Retention( RetentionPolicy.CLASS )
public @interface SuppressFBWarnings {
    /** @return the names of the warnings */
    String[] value() default {};

    /** @return why the warnings do not apply */
    String justification() default "";
}
