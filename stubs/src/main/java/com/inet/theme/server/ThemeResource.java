// Stand-in for the host's theme resource: only the members the help plugin calls.
package com.inet.theme.server;

import java.net.URL;

/**
 * A LESS/CSS resource a plugin adds to a theme of an application (the stand-in host compiles no themes).
 */
public class ThemeResource {

    private final URL url;

    /**
     * @param priority order within the theme
     * @param application the application, e.g. "remotegui"
     * @param url the resource
     */
    public ThemeResource( int priority, String application, URL url ) {
        this.url = url;
    }

    /**
     * @return the resource, null if the plugin named a missing one
     */
    public URL getURL() {
        return url;
    }
}
