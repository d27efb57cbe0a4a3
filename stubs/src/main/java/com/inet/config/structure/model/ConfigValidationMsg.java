// Stand-in for the host's configuration structure model: only the members the help plugin calls.
package com.inet.config.structure.model;

/**
 * A validation message for a configuration property.
 */
public class ConfigValidationMsg {

    private final String key;

    private final String message;

    public ConfigValidationMsg( String key, String message ) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
