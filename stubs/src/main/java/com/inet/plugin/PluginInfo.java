// Stand-in for the host's com.inet.plugin.PluginInfo: only the members the help plugin calls.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a server plugin: id, version and its relations to other plugins (lists are separated by ';'). */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {
    String id();

    String version() default "";

    String description() default "";

    String description_de() default "";

    String internal() default "";

    String packages() default "";

    String dependencies() default "";

    String optionalDependencies() default "";

    String initAfter() default "";

    String group() default "";

    String flags() default "";

    String icon() default "";
}
