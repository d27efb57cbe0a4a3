// Stand-in for the host's API token permission: only the members the help plugin calls.
package com.inet.authentication.token.api;

import java.util.List;

/**
 * One permission an API token can be given: the request paths it lets the token reach.
 */
public interface TokenPermission {

    String getExtensionName();

    /** @return the request paths a token with this permission may call */
    List<String> getAllowedPaths();

    String getDescription();

    TokenPermissionGroup getGroup();

    String getTitle();
}
