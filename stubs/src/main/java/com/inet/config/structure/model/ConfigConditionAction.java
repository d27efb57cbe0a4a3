// Stand-in for the host's configuration structure model: only the members the help plugin calls.
package com.inet.config.structure.model;

/**
 * An action on a configuration property that applies while a condition holds.
 */
public class ConfigConditionAction {

    /**
     * What happens to the property.
     */
    public enum Action {
        Enable
    }

    private final Action action;

    private final String key;

    private final ConfigCondition condition;

    public ConfigConditionAction( Action action, String key, ConfigCondition condition ) {
        this.action = action;
        this.key = key;
        this.condition = condition;
    }

    public String getKey() {
        return key;
    }
}
