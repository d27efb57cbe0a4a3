// Stand-in for the host's com.inet.plugin.DependencyClassLoader: only the members the help plugin calls.
package com.inet.plugin;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of one plugin; it knows the id of its plugin. The plugin's own classes (package
 * {@code com.inet.<plugin id>} and below) are loaded by this loader even where the parent could load them too; all
 * others (the host's) come from the parent.
 */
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

    @Override
    protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException {
        if( !name.startsWith( "com.inet." + pluginId + "." ) ) {
            return super.loadClass( name, resolve );
        }
        synchronized( getClassLoadingLock( name ) ) {
            Class<?> loaded = findLoadedClass( name );
            if( loaded == null ) {
                loaded = findClass( name );
            }
            if( resolve ) {
                resolveClass( loaded );
            }
            return loaded;
        }
    }

    /** @return the id of the plugin this loader loads */
    public String getPluginId() {
        return pluginId;
    }
}
