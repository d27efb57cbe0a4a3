/*
 * Removes help sections guarded by permission classes. It walks the parsed document in order and
 * checks each header's subtree for class tokens such as 'permission_x' or 'permission_not_x'.
 * Those tokens are tested against the current user's permissions through SystemPermissionChecker.
 * When access is denied, the header and its section are removed through the same iterator so the
 * walk goes on after them.
 */
package com.inet.help.content.merge;

import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PermissionContentProcessor implements HelpPageContentProcessor
{
  /**
   * Group 1 is the token after 'permission_' up to whitespace, which must be followed by a space
   * or the end; class 'permission_not_x y' yields 'not_x'.
   */
  private Pattern permissionPattern = Pattern.compile("permission_(\\S+)($| )");

  @Override
  public void process( String helpKey, Document helpPage, List<HelpPage> helpPages, Locale locale )
  {
    NodeIterator nodeIterator = new NodeIterator(helpPage);
    for (Element node : nodeIterator) {
      if (isPermissionHeaderDenied(node)) {
        // Remove the header and the whole section below it.
        HelpPageManipulationMethods.removeSectionNodes(node, nodeIterator);
      }
    }
  }

  private boolean isPermissionHeaderDenied( Element node )
  {
    if (!HelpPageManipulationMethods.isHeaderNode(node)) {
      return false;
    }

    // The selection includes the header itself, and class*= matches any class string that contains
    // 'permission'.
    Elements permissionElements = node.select("*[class*=permission]");
    if (permissionElements.isEmpty()) {
      return false;
    }

    List<Permission> allowedPermissions = new ArrayList<>();
    List<Permission> deniedPermissions = new ArrayList<>();

    for (Element permissionElement : permissionElements) {
      Matcher matcher = permissionPattern.matcher(permissionElement.className());
      // One element can carry several tokens; each becomes its own allowed or denied entry.
      while (matcher.find()) {
        String permissionInlineString = matcher.group(1);
        boolean negative = false;
        if (permissionInlineString.startsWith("not_")) {
          negative = true;
          permissionInlineString = permissionInlineString.substring(4);
        }
        try {
          Permission permission = findPermissionByKey(permissionInlineString);
          if (negative) {
            deniedPermissions.add(permission);
          } else {
            allowedPermissions.add(permission);
          }
        } catch (IllegalArgumentException e) {
          HelpServerPlugin.LOGGER.error("Invalid permission tag: " + permissionElement.className());
          HelpServerPlugin.LOGGER.error(e);
        }
      }
    }

    // Hidden if any required permission is missing, or if the user holds every 'not_' permission
    // listed; 'permission_a permission_not_b' hides the section when a is missing or b is held.
    return (!allowedPermissions.isEmpty() && !hasAllPermissions(allowedPermissions))
            || (!deniedPermissions.isEmpty() && hasAllPermissions(deniedPermissions));
  }
  /**
   * Finds a Permission enum constant by its key string.
   *
   * @param permissionKey The key string of the Permission enum constant.
   * @return The Permission enum constant with the given key.
   * @throws IllegalArgumentException if no Permission with the given key exists.
   */
  private static Permission findPermissionByKey( String permissionKey ) throws IllegalArgumentException
  {
    // Case is ignored on both sides of the comparison.
    permissionKey=permissionKey.toLowerCase();
    for (Permission permission : Permission.values()) {
      if (permission.getKey().toLowerCase().equals(permissionKey)) {
        return permission;
      }
    }
    throw new IllegalArgumentException("No Permission " + permissionKey);
  }

  private boolean hasAllPermissions( List<Permission> permissions )
  {
    // One fresh default scope is used for every check; an empty list would return true, which the
    // caller avoids by testing for emptiness first.
    PermissionCheckScope scope = new PermissionCheckScope();
    for (Permission permission : permissions) {
      if (!SystemPermissionChecker.hasAnyPermission(scope, permission)) {
        return false;
      }
    }
    return true;
  }
}
