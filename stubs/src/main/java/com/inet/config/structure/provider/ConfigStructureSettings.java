// Stand-in for the host's com.inet.config.structure.provider.ConfigStructureSettings: only the members the help plugin calls.
package com.inet.config.structure.provider;

import java.util.Locale;
import java.util.Map;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;

/** What a structure provider works on: the configuration, the language and values changed but not yet saved. */
public class ConfigStructureSettings {

    private final Configuration configuration;

    private final Locale locale;

    private final Map<String, String> changes;

    /**
     * @param configuration the configuration
     * @param locale the language of the labels
     * @param changes values changed but not yet saved, or null
     */
    public ConfigStructureSettings( Configuration configuration, Locale locale, Map<String, String> changes ) {
        this.configuration = configuration;
        this.locale = locale;
        this.changes = changes;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @param key a setting
     * @return the changed value, else the configured one, else the default
     */
    public String getValue( ConfigKey key ) {
        if( changes != null && changes.containsKey( key.getKey() ) ) {
            return changes.get( key.getKey() );
        }
        String value = configuration.get( key.getKey() );
        return value != null ? value : key.getDefault();
    }
}
