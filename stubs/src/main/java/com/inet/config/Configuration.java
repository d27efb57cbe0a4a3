// Stand-in for the host's com.inet.config.Configuration: only the members the help plugin calls.
package com.inet.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The settings of the server: a value is the system property of the key, else the value put by code, else null. */
public class Configuration {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * @param key the setting key
     * @return the value, or null if not set
     */
    public String get( String key ) {
        String value = System.getProperty( key );
        return value != null ? value : values.get( key );
    }

    /**
     * @param key the setting key
     * @param value the value, null removes it
     */
    public void put( String key, String value ) {
        if( value == null ) {
            values.remove( key );
        } else {
            values.put( key, value );
        }
    }
}
