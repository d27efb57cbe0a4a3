// Stand-in for the host's com.inet.permissions.Permission: only the members the help plugin calls.
package com.inet.permissions;

/** The system permissions a user may have. */
public enum Permission {
    ADMINISTRATION, CONFIGURATION, USERMANAGER, HELPDESK, REPORTING, DESIGNER;

    /** @return the key, the lower-case name (as used in "permission:&lt;key&gt;" tags) */
    public String getKey() {
        return name().toLowerCase();
    }
}
