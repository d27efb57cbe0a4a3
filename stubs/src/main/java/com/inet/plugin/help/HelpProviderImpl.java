// Stand-in for the host's com.inet.plugin.help.HelpProviderImpl: only the members the help plugin calls.
package com.inet.plugin.help;

import java.net.URL;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * A help provider whose help set lies beside its class: {@code /<package of getClass()>/help/<id>.hs}. With a
 * permission its pages are visible only to users who have that permission.
 */
public class HelpProviderImpl implements HelpProvider {

    private final String id;

    private final int sortIndex;

    private final Permission permission;

    /**
     * @param id the name of the help set file without ".hs"
     * @param sortIndex the priority, lower wins
     * @param permission the permission needed to see the pages, or null
     */
    public HelpProviderImpl( String id, int sortIndex, Permission permission ) {
        this.id = id;
        this.sortIndex = sortIndex;
        this.permission = permission;
    }

    @Override
    public String getHelpPackage() {
        return "/" + getClass().getPackage().getName().replace( '.', '/' ) + "/help/";
    }

    @Override
    public URL getHelpSet() {
        return getClass().getResource( getHelpPackage() + id + ".hs" );
    }

    @Override
    public String getHelpSetPath() {
        return getHelpPackage() + id + ".hs";
    }

    @Override
    public boolean isVisible( HelpPage page ) {
        return permission == null || SystemPermissionChecker.hasPermission( permission );
    }

    @Override
    public int getPriority() {
        return sortIndex;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getHelpSetPath() + ", " + sortIndex + "]";
    }
}
