// Stand-in for the host's com.inet.plugin.DependencyClassLoader: only the members the help plugin calls.
package com.inet.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/** The class loader of one plugin; it knows the id of its plugin. */
public class DependencyClassLoader extends URLClassLoader {

    private final String pluginId;

    /**
     * @param pluginId the id of the plugin
     * @param urls the class path of the plugin
     * @param parent the parent loader
     */
    public DependencyClassLoader( String pluginId, URL[] urls, ClassLoader parent ) {
        super( urls, parent );
        this.pluginId = pluginId;
    }

    /** @return the id of the plugin this loader loads */
    public String getPluginId() {
        return pluginId;
    }
}
