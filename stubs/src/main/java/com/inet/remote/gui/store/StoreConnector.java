// Stand-in for the host's plugin store connector: only the members the help plugin calls.
package com.inet.remote.gui.store;

import com.inet.plugin.website.WellKnownWebsites;

/**
 * Links into the plugin store.
 */
public class StoreConnector {

    /**
     * @param pluginId a plugin id
     * @return the store page of the plugin
     */
    public static String getStoreURLForPlugin( String pluginId ) {
        return WellKnownWebsites.STORE_BASE_URL + "pid/" + pluginId;
    }
}
