// Stand-in for the host's com.inet.plugin.ServerPlugin: only the members the help plugin calls.
package com.inet.plugin;

/** A plugin of the server. The host calls registerHelp, registerExtension and init in this order. */
public interface ServerPlugin {
    /** @param container takes the help providers of the plugin */
    default void registerHelp( HelpProviderContainer container ) {
    }

    /** @param spm takes the extensions of the plugin */
    void registerExtension( ServerPluginManager spm );

    /** @param spm the manager, after all plugins registered their extensions */
    void init( ServerPluginManager spm );

    /** Called when the server resets. */
    void reset();

    /** Called when the server restarts. */
    void restart();
}
