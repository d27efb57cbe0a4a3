// Stand-in for the host's com.inet.permissions.SystemPermissionChecker: only the members the help plugin calls.
package com.inet.permissions;

import java.util.EnumSet;
import java.util.Set;

/**
 * Checks the permissions of the current user. They are the comma-separated Permission names of the system property
 * {@code inet.user.permissions} (default "CONFIGURATION,ADMINISTRATION"); an administrator has ADMINISTRATION.
 */
public class SystemPermissionChecker {

    private SystemPermissionChecker() {
    }

    /** @return the permissions of the current user; unknown names are ignored */
    static Set<Permission> currentPermissions() {
        Set<Permission> result = EnumSet.noneOf( Permission.class );
        for( String name : System.getProperty( "inet.user.permissions", "CONFIGURATION,ADMINISTRATION" ).split( "," ) ) {
            for( Permission p : Permission.values() ) {
                if( p.name().equalsIgnoreCase( name.trim() ) ) {
                    result.add( p );
                }
            }
        }
        return result;
    }

    /**
     * @param permission a permission
     * @return whether the current user has it
     */
    public static boolean hasPermission( Permission permission ) {
        return currentPermissions().contains( permission );
    }

    /**
     * @param scope the check scope
     * @param permissions permissions
     * @return whether the current user has at least one of them
     */
    public static boolean hasAnyPermission( PermissionCheckScope scope, Permission... permissions ) {
        Set<Permission> granted = scope != null ? scope.granted() : currentPermissions();
        for( Permission p : permissions ) {
            if( granted.contains( p ) ) {
                return true;
            }
        }
        return false;
    }

    /** @return whether the current user is an administrator */
    public static boolean isAdministrator() {
        return hasPermission( Permission.ADMINISTRATION );
    }
}
