// Stand-in for the host's com.inet.plugin.HelpProviderContainer: only the members the help plugin calls.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.List;

import com.inet.plugin.help.HelpProvider;

/** Collects the help providers of a plugin and registers each as HelpProvider extension. */
public class HelpProviderContainer {

    private final ServerPluginManager spm;

    private final List<HelpProvider> providers = new ArrayList<>();

    /** Registers into ServerPluginManager.getInstance(). */
    public HelpProviderContainer() {
        this( ServerPluginManager.getInstance() );
    }

    /** @param spm the manager that takes the providers */
    public HelpProviderContainer( ServerPluginManager spm ) {
        this.spm = spm;
    }

    /** @param provider the provider to add */
    public void add( HelpProvider provider ) {
        providers.add( provider );
        spm.register( HelpProvider.class, provider );
    }
}
