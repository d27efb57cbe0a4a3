// Stand-in for the host's com.inet.config.structure.provider.AbstractStructureProvider: only the members the help plugin calls.
package com.inet.config.structure.provider;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.LocalizedKey;

/** Base of structure providers: translations from a bundle of the provider's class loader and property helpers. */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    private final String bundleName;

    /** @param bundleName the base name of the provider's translations */
    protected AbstractStructureProvider( String bundleName ) {
        this.bundleName = bundleName;
    }

    /** @return whether the designer runs: system property {@code inet.designer} = true */
    public static boolean isDesigner() {
        return Boolean.getBoolean( "inet.designer" );
    }

    /**
     * @param model the settings (gives the language)
     * @param key a message key
     * @return the translation, the key itself if there is none
     */
    protected String translate( ConfigStructureSettings model, String key ) {
        try {
            return ResourceBundle.getBundle( bundleName, model.getLocale(), getClass().getClassLoader() ).getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
    }

    /**
     * Adds a property of the given type with the current value.
     * @param properties the target
     * @param key the setting
     * @param type the editor type, e.g. "Text", "MultiLineText"
     * @param model the settings
     */
    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings model ) {
        properties.add( new ConfigProperty( ( properties.size() + 1 ) * 100, key.getKey(), type, translate( model, key.getKey() ), model.getValue( key ), null ) );
    }

    /**
     * Adds a boolean property with the current value.
     * @param properties the target
     * @param key the setting
     * @param model the settings
     */
    protected void addBooleanTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings model ) {
        addTo( properties, key, "Boolean", model );
    }

    /**
     * Adds a selection property.
     * @param properties the target
     * @param key the setting
     * @param value the selected value
     * @param model the settings
     * @param options the choices
     */
    protected void addSelectTo( Set<ConfigProperty> properties, ConfigKey key, String value, ConfigStructureSettings model, List<LocalizedKey> options ) {
        properties.add( new ConfigProperty( ( properties.size() + 1 ) * 100, key.getKey(), "Select", translate( model, key.getKey() ), value, options ) );
    }
}
