// Stand-in for the host's com.inet.config.ConfigurationManager: only the members the help plugin calls.
package com.inet.config;

/** Holds the current configuration. */
public class ConfigurationManager {

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private final Configuration current = new Configuration();

    /** @return the single instance */
    public static ConfigurationManager getInstance() {
        return INSTANCE;
    }

    /** @return the configuration in use */
    public Configuration getCurrent() {
        return current;
    }

    /** @return whether the server runs as public help center: system property {@code inet.helpcenter} = true */
    public static boolean isHelpCenterMode() {
        return Boolean.getBoolean( "inet.helpcenter" );
    }
}
