// Stand-in for the host's com.inet.config.structure.model.ConfigGroup: only the members the help plugin calls.
package com.inet.config.structure.model;

import java.util.Objects;

/** A group of configuration categories; equal by key. */
public class ConfigGroup {

    private final int position;

    private final String key;

    private final String displayName;

    /**
     * @param position sort position
     * @param key the key
     * @param displayName the shown name
     */
    public ConfigGroup( int position, String key, String displayName ) {
        this.position = position;
        this.key = key;
        this.displayName = displayName;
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

    @Override
    public boolean equals( Object o ) {
        return o instanceof ConfigGroup && Objects.equals( key, ( (ConfigGroup)o ).key );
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
