// Stand-in for the host's com.inet.permissions.PermissionCheckScope: only the members the help plugin calls.
package com.inet.permissions;

import java.util.Set;

/** Keeps the permissions of the current user for several checks in a row (read once). */
public class PermissionCheckScope {

    private Set<Permission> granted;

    /** @return the permissions of the current user, read on first use */
    Set<Permission> granted() {
        if( granted == null ) {
            granted = SystemPermissionChecker.currentPermissions();
        }
        return granted;
    }
}
