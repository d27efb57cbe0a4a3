// Stand-in for the host's com.inet.plugin.DynamicExtensionManager: only the members the help plugin calls.
package com.inet.plugin;

import java.util.List;

/** Extensions that may change at run time; in this stand-in the registry of ServerPluginManager. */
public class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager();

    /** @return the single instance */
    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param type the extension type
     * @return a modifiable copy of the registered extensions
     * @param <T> the type
     */
    public <T> List<T> get( Class<T> type ) {
        return ServerPluginManager.getInstance().get( type );
    }
}
