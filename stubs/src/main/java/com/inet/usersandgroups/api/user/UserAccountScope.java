// Stand-in for the host's user account scope: only the members the help plugin calls.
package com.inet.usersandgroups.api.user;

/**
 * A scope in which code runs with the rights of a user. The stand-in host has no user accounts, so a
 * privileged scope is a plain marker that is closed after use.
 */
public class UserAccountScope implements AutoCloseable {

    /**
     * @return a scope with all rights, to be closed after use
     */
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope();
    }

    @Override
    public void close() {
        // nothing to restore in the stand-in
    }
}
