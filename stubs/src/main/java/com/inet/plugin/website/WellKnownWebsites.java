// Stand-in for the host's com.inet.plugin.website.WellKnownWebsites: only the members the help plugin calls.
package com.inet.plugin.website;

/** Addresses of the public websites, each ending with "/". */
public class WellKnownWebsites {

    /** The public documentation; a product's help is at DOCUMENTATION_BASE_URL + pluginId + "/help". */
    public static final String DOCUMENTATION_BASE_URL = System.getProperty( "inet.docs.url", "https://docs.example.com/" );

    /** The plugin store; a plugin's page is at STORE_BASE_URL + "pid/" + pluginId. */
    public static final String STORE_BASE_URL = System.getProperty( "inet.store.url", "https://store.example.com/" );

    private WellKnownWebsites() {
    }
}
