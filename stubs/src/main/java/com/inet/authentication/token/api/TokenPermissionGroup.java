// Stand-in for the host's API token permission group: only the members the help plugin calls.
package com.inet.authentication.token.api;

import java.util.List;

/**
 * A group of token permissions, registered as extension by plugins.
 */
public interface TokenPermissionGroup {

    String getExtensionName();

    List<TokenPermission> getPermissions();

    String getTitle();
}
