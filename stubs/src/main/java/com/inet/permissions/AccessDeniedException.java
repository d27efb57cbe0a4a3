// Stand-in for the host's com.inet.permissions.AccessDeniedException: only the members the help plugin calls.
package com.inet.permissions;

/** The current user lacks a permission. */
public class AccessDeniedException extends SecurityException {

    private final Permission permission;

    /** @param permission the permission that is missing */
    public AccessDeniedException( Permission permission ) {
        super( "Access denied: the permission " + permission.getKey() + " is needed." );
        this.permission = permission;
    }
}
