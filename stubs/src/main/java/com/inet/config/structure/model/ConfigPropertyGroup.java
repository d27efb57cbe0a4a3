// Stand-in for the host's configuration structure model: only the members the help plugin calls.
package com.inet.config.structure.model;

/**
 * A group of properties within a configuration category.
 */
public class ConfigPropertyGroup {

    private final int position;

    private final String key;

    private final String displayName;

    public ConfigPropertyGroup( int position, String key, String displayName ) {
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
}
