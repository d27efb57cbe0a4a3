// Stand-in for the host's configuration structure model: only the members the help plugin calls.
package com.inet.config.structure.model;

import java.util.List;

/**
 * A configuration property as the configuration UI shows it: key, editor type, label, current value and, for a
 * select box, its options.
 */
public class ConfigProperty {

    private final int position;

    private final String key;

    private final String type;

    private final String label;

    private final String value;

    private final List<LocalizedKey> options;

    /**
     * @param position the sort position
     * @param key the configuration key
     * @param type the editor type, e.g. "Boolean", "Select", "MultiLineText"
     * @param label the display name
     * @param value the current value
     * @param options the choices of a select box, else null
     */
    public ConfigProperty( int position, String key, String type, String label, String value, List<LocalizedKey> options ) {
        this.position = position;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.options = options;
    }

    public int getPosition() {
        return position;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public List<LocalizedKey> getOptions() {
        return options;
    }
}
