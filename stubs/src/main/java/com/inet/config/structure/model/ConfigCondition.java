// Stand-in for the host's configuration structure model: only the members the help plugin calls.
package com.inet.config.structure.model;

/**
 * A condition on the value of a configuration property.
 */
public class ConfigCondition {

    /**
     * How the property value is compared.
     */
    public enum Operation {
        Equals
    }

    private final Operation operation;

    private final String key;

    private final String value;

    public ConfigCondition( Operation operation, String key, String value ) {
        this.operation = operation;
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
