// Stand-in for the host's com.inet.plugin.ApplicationDescription: only the members the help plugin calls.
package com.inet.plugin;

import java.net.MalformedURLException;
import java.net.URL;

import com.inet.shared.utils.Version;

/**
 * The running application. Values are system properties: {@code inet.app.name} (default "Help Server"),
 * {@code inet.app.version}, {@code inet.app.support} (support mail address), {@code inet.app.printreport} (URL of
 * the application's help print report).
 */
public class ApplicationDescription {

    /** The description used when no other is registered. */
    static final ApplicationDescription DEFAULT = new ApplicationDescription();

    /** @return the registered description or the default one */
    public static ApplicationDescription get() {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }

    /** @return the application name */
    public String getApplicationName() {
        return System.getProperty( "inet.app.name", "Help Server" );
    }

    /** @return the application version */
    public Version getVersion() {
        return new Version( System.getProperty( "inet.app.version", "26.10.216" ) );
    }

    /** @return the support mail address */
    public String getDefaultSupportAddress() {
        return System.getProperty( "inet.app.support", "support@example.com" );
    }

    /** @return the report for printing help pages, or null to use the help plugin's own */
    public URL getHelpPrintReport() {
        String url = System.getProperty( "inet.app.printreport" );
        try {
            return url == null || url.isEmpty() ? null : new URL( url );
        } catch( MalformedURLException e ) {
            return null;
        }
    }
}
