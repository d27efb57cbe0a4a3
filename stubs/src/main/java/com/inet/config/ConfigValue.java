// Stand-in for the host's com.inet.config.ConfigValue: only the members the help plugin calls.
package com.inet.config;

/**
 * The current value of a setting, converted to the key's type.
 * @param <T> the value type
 */
public class ConfigValue<T> {

    private final ConfigKey key;

    /** @param key the setting */
    public ConfigValue( ConfigKey key ) {
        this.key = key;
    }

    /** @return the value of the current configuration, else the default; converted to the key's type */
    @SuppressWarnings( "unchecked" )
    public T get() {
        String value = ConfigurationManager.getInstance().getCurrent().get( key.getKey() );
        if( value == null ) {
            value = key.getDefault();
        }
        Class<?> type = key.getType();
        if( value == null || type == null || type == String.class ) {
            return (T)value;
        }
        value = value.trim();
        if( type == Boolean.class ) {
            return (T)Boolean.valueOf( value );
        }
        try {
            if( type == Integer.class ) {
                return (T)Integer.valueOf( value );
            }
            if( type == Long.class ) {
                return (T)Long.valueOf( value );
            }
        } catch( NumberFormatException e ) {
            return null;
        }
        return (T)value;
    }
}
