// Stand-in for the host's com.inet.plugin.NamedExtension: only the members the help plugin calls.
package com.inet.plugin;

/** An extension with a unique name. */
public interface NamedExtension {
    /** @return the name of this extension */
    String getExtensionName();
}
