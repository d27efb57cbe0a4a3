// Stand-in for the host's report permission extension: only the members the help plugin calls.
package com.inet.permissions.url;

import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;

/**
 * Extension asked by the report engine before it runs a report file or reads a URL embedded in a report.
 */
public interface PluginPermissionChecker
{
    /**
     * Called once when the plugins are initialized.
     * 
     * @param spm the plugin manager
     */
    default void init( ServerPluginManager spm )
    {
    }

    /**
     * @param reportLocation the report file
     * @return true if this checker admits running the report
     * @throws AccessDeniedException if the report must not run
     */
    boolean checkExecutePermission( URL reportLocation ) throws AccessDeniedException;

    /**
     * @param reportLocation a report file or a resource URL embedded in a report
     * @return true if this checker admits reading it
     * @throws AccessDeniedException if it must not be read
     */
    boolean checkReportLocation( URL reportLocation ) throws AccessDeniedException;
}
