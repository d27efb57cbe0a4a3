// Stand-in for the host's com.inet.plugin.ServerPluginManager: only the members the help plugin calls.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.classloader.BaseLocator;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.VirtualFile;

/**
 * The extension registry and the list of loaded plugins. Plugins are folders below
 * {@code <install>/plugins/<id>}. The loaded set is given by the start with {@link #setLoadedPlugins(String...)}
 * (default: "help" and the core plugin); ids named in the system property {@code inet.plugins.off} never count as
 * loaded.
 */
public class ServerPluginManager {

    /** The servlet API is always present in this host. */
    public static final boolean IS_SERVLET_API = true;

    private static volatile ServerPluginManager instance = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private final Map<String, ServerPluginDescription> plugins = Collections.synchronizedMap( new LinkedHashMap<>() );

    /** Creates a manager with the default plugins "help" and the core plugin. */
    public ServerPluginManager() {
        setLoadedPlugins( "help", getCorePluginId() );
    }

    /** @return the current manager */
    public static ServerPluginManager getInstance() {
        return instance;
    }

    /**
     * Drops all extensions and plugins: a new manager replaces the current one.
     * @return the new manager
     */
    public static ServerPluginManager reset() {
        instance = new ServerPluginManager();
        return instance;
    }

    /**
     * Sets the ids of the loaded plugins (replacing the previous set).
     * @param ids the plugin ids
     */
    public void setLoadedPlugins( String... ids ) {
        synchronized( plugins ) {
            plugins.clear();
            for( String id : ids ) {
                addPlugin( new ServerPluginDescription( id, getPluginDir().createChild( id ) ) );
            }
        }
    }

    /** @param description a plugin to add to the loaded set */
    public void addPlugin( ServerPluginDescription description ) {
        plugins.put( description.getId(), description );
    }

    private static Set<String> switchedOff() {
        Set<String> off = new HashSet<>();
        for( String id : System.getProperty( "inet.plugins.off", "" ).split( "," ) ) {
            if( !id.trim().isEmpty() ) {
                off.add( id.trim() );
            }
        }
        return off;
    }

    /**
     * @param pluginId the plugin id
     * @return whether the plugin is loaded
     */
    public boolean isPluginLoaded( String pluginId ) {
        return plugins.containsKey( pluginId ) && !switchedOff().contains( pluginId );
    }

    /** @return the ids of all loaded plugins */
    public String[] getAvailablePlugins() {
        Set<String> off = switchedOff();
        synchronized( plugins ) {
            return plugins.keySet().stream().filter( id -> !off.contains( id ) ).toArray( String[]::new );
        }
    }

    /**
     * @param pluginId the plugin id
     * @return the description of a loaded plugin, or null
     */
    public ServerPluginDescription getPluginDescription( String pluginId ) {
        return isPluginLoaded( pluginId ) ? plugins.get( pluginId ) : null;
    }

    /**
     * Runs the work at once if the plugin is loaded.
     * @param pluginId the plugin id
     * @param executable the work
     */
    public void runIfPluginLoaded( String pluginId, Executable executable ) {
        if( isPluginLoaded( pluginId ) ) {
            executable.execute();
        }
    }

    /** @return the id of the core plugin, system property {@code inet.core.plugin} (default "reporting") */
    public String getCorePluginId() {
        return System.getProperty( "inet.core.plugin", "reporting" );
    }

    /**
     * Registers an extension.
     * @param type the extension type
     * @param extension the extension
     * @param <T> the type
     */
    public <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( type.cast( extension ) );
    }

    /**
     * @param type the extension type
     * @return a new modifiable list of the extensions of the type, in order of registration
     * @param <T> the type
     */
    public <T> List<T> get( Class<T> type ) {
        List<T> result = new ArrayList<>();
        for( Object o : extensions.getOrDefault( type, Collections.emptyList() ) ) {
            result.add( type.cast( o ) );
        }
        return result;
    }

    /**
     * @param type the extension type
     * @return the one extension of the type, null if none is registered (for ApplicationDescription then the default)
     * @param <T> the type
     * @throws IllegalStateException if more than one is registered
     */
    public <T> T getSingleInstance( Class<T> type ) {
        List<T> list = get( type );
        if( list.isEmpty() && type == ApplicationDescription.class ) {
            return type.cast( ApplicationDescription.DEFAULT );
        }
        if( list.size() > 1 ) {
            throw new IllegalStateException( list.size() + " extensions registered for " + type.getName() + ", expected one" );
        }
        return list.isEmpty() ? null : list.get( 0 );
    }

    /** @return the plugins folder of the installation */
    public ResourceFile getPluginDir() {
        return BaseLocator.getBaseDirectory().createChild( "plugins" );
    }

    /**
     * @param pluginId the plugin id
     * @param name the file name in the plugin's folder
     * @return the file, or null if the plugin is not loaded or has no such file
     */
    public ResourceFile getPluginFile( String pluginId, String name ) {
        ServerPluginDescription description = getPluginDescription( pluginId );
        if( description == null ) {
            return null;
        }
        ResourceFile file = description.getLocation().createChild( name );
        return file.exists() && !file.isDirectory() ? new VirtualFile( file.getFile() ) : null;
    }

    @Override
    public String toString() {
        return "ServerPluginManager" + Arrays.toString( getAvailablePlugins() );
    }
}
