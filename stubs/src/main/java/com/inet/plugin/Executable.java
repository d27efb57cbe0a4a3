// Stand-in for the host's com.inet.plugin.Executable: only the members the help plugin calls.
package com.inet.plugin;

/** A piece of work that runs only when a plugin is loaded (see ServerPluginManager.runIfPluginLoaded). */
@FunctionalInterface
public interface Executable {
    /** Runs the work. */
    void execute();
}
