// Stand-in for the host's com.inet.config.ConfigKey: only the members the help plugin calls.
package com.inet.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A setting: key, default value and value type. Every created key is known to {@link #valueOf(String)}. */
public class ConfigKey {

    private static final Map<String, ConfigKey> KEYS = new ConcurrentHashMap<>();

    /** A setting of the host that help pages document (the port of the server). */
    public static final ConfigKey LISTENER_PORT = new ConfigKey( "listener.port", "9000", Integer.class );

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    /**
     * @param key the key
     * @param defaultValue the default value as text
     * @param type the value type (String, Boolean, Integer, Long)
     */
    public ConfigKey( String key, String defaultValue, Class<?> type ) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
        KEYS.put( key, this );
    }

    /**
     * @param key a key
     * @return the ConfigKey created with it, or null
     */
    public static ConfigKey valueOf( String key ) {
        return key == null ? null : KEYS.get( key );
    }

    public String getKey() {
        return key;
    }

    public String getDefault() {
        return defaultValue;
    }

    public Class<?> getType() {
        return type;
    }

    @Override
    public String toString() {
        return key;
    }
}
