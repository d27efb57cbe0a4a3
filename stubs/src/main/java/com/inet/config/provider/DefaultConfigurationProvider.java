// Stand-in for the host's com.inet.config.provider.DefaultConfigurationProvider: only the members the help plugin calls.
package com.inet.config.provider;

import java.util.List;

import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.plugin.ServerPluginManager;

/** Gives the structure providers of the configuration. */
public class DefaultConfigurationProvider {

    private DefaultConfigurationProvider() {
    }

    /** @return all registered ConfigStructureProvider extensions (a modifiable list) */
    public static List<ConfigStructureProvider> getAllStructureProviders() {
        return ServerPluginManager.getInstance().get( ConfigStructureProvider.class );
    }
}
