// Stand-in for the host's com.inet.config.structure.model.ConfigCategory: only the members the help plugin calls.
package com.inet.config.structure.model;

import java.util.Objects;

/** A category (page) of the configuration; equal by key. */
public class ConfigCategory {

    private final int position;

    private final String key;

    private final String displayName;

    private final String helpKey;

    /**
     * @param position sort position
     * @param key the key
     * @param displayName the shown name
     * @param helpKey the key of its help page, or null
     */
    public ConfigCategory( int position, String key, String displayName, String helpKey ) {
        this.position = position;
        this.key = key;
        this.displayName = displayName;
        this.helpKey = helpKey;
    }

    public int getPosition() {
        return position;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHelpKey() {
        return helpKey;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof ConfigCategory && Objects.equals( key, ( (ConfigCategory)o ).key );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode( key );
    }

    @Override
    public String toString() {
        return key;
    }
}
