// Stand-in for the host's com.inet.plugin.ServerPluginDescription: only the members the help plugin calls.
package com.inet.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import com.inet.plugin.fs.ResourceFile;

/**
 * The description of a plugin. It is read from {@code plugin.properties} in the plugin's folder if present (keys
 * {@code name}, {@code name_<lang>}, {@code description}, {@code description_<lang>}, {@code dependencies}
 * separated by ';').
 */
public class ServerPluginDescription {

    private final String id;

    private final ResourceFile location;

    private final Properties props = new Properties();

    /**
     * @param id the plugin id
     * @param location the plugin's folder (or archive)
     */
    public ServerPluginDescription( String id, ResourceFile location ) {
        this.id = id;
        this.location = location;
        ResourceFile file = location.createChild( "plugin.properties" );
        if( file.exists() ) {
            try( InputStream in = file.getInputStream() ) {
                props.load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
            } catch( IOException e ) {
                // no description
            }
        }
    }

    /** @return the plugin id */
    public String getId() {
        return id;
    }

    /** @return where the plugin lives */
    public ResourceFile getLocation() {
        return location;
    }

    private String localized( String key, Locale locale ) {
        if( locale != null ) {
            String value = props.getProperty( key + "_" + locale.getLanguage() );
            if( value != null ) {
                return value;
            }
        }
        return props.getProperty( key );
    }

    /**
     * @param fallback "id" to get the id if the plugin has no name, otherwise the value to return then
     * @param locale the language
     * @return the display name
     */
    public String getDisplayName( String fallback, Locale locale ) {
        String name = localized( "name", locale );
        if( name == null ) {
            name = "id".equals( fallback ) ? id : fallback;
        }
        return name;
    }

    /**
     * @param locale the language
     * @return the description, or null
     */
    public String getDescription( Locale locale ) {
        return localized( "description", locale );
    }

    /** @return the ids of the plugins this one depends on */
    public List<String> getDependencyIds() {
        List<String> ids = new ArrayList<>();
        for( String dep : props.getProperty( "dependencies", "" ).split( ";" ) ) {
            if( !dep.trim().isEmpty() ) {
                ids.add( dep.trim() );
            }
        }
        return ids;
    }

    @Override
    public String toString() {
        return id;
    }
}
