// Stand-in for the host's configuration structure model: only the members the help plugin calls.
package com.inet.config.structure.model;

/**
 * A stored value with its display name, e.g. an option of a select box.
 */
public class LocalizedKey {

    private final String key;

    private final String displayName;

    public LocalizedKey( String key, String displayName ) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return key + "=" + displayName;
    }
}
