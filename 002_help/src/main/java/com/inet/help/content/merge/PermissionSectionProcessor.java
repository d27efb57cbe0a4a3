package com.inet.help.content.merge;

import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.NodeIterator;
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

/**
 * Flexible method to keep or filter out sections that are restricted with one or more permissions. A section determines the permissions requested
 * via CSS class attributes:
 * <ul>
 * <li>permission_XXX: This section is displayed, if the user has XXX permission</li>
 * <li>permission_not_XXX: This section is displayed, if the user does not have XXX permission</li>
 * </ul>
 * If the section should only visible to users that have multiple permissions, this can also be achieved by simply listing them all with an AND
 * relation. Thus, "permission_XXX permission_not_YYY" results in a filtered section if the user has the permission YYY or not XXX.<br>
 * Examples:
 * 
 * <pre>
 * &lt;div class="permission_help_lists"&gt;&lt;h3&gt;Title&lt;/h3&gt;...&lt;/div&gt;
 * &lt;h3 class="permission_not_developer"&gt;Title&lt;/h3&gt;&lt;div&gt;Text of section&lt;/div&gt;
 * </pre>
 */
public class PermissionSectionProcessor implements HelpPageContentProcessor {

  /**
   * Create new instance.
   */
  public PermissionSectionProcessor() {
    // public constructor
  }

  @Override
  public void process(String helpKey, Document helpPage, List<HelpPage> pages, Locale locale) {
    NodeIterator iter = new NodeIterator(helpPage);
    for (Element node : iter) {
      if (isHiddenByPermission(node)) {
        // The iterator is passed along so that removing the section stays in step with the running
        // loop.
        HelpPageManipulationMethods.removeSectionNodes(node, iter);
      }
    }
  }

  private boolean isHiddenByPermission(Element node) {
    if (!HelpPageManipulationMethods.isHeaderNode(node)) {
      return false;
    }
    // Every class attribute containing "permission" in the node or its descendants takes part.
    // Without one, the section is always shown.
    Elements elementsWithPermissionClass = node.select("*[class*=permission]");
    if (elementsWithPermissionClass.isEmpty()) {
      return false;
    }
    List<Permission> requiredPermissions = new ArrayList<>();
    List<Permission> forbiddenPermissions = new ArrayList<>();
    for (Element element : elementsWithPermissionClass) {
      // Each token after "permission_", up to the next space or the end, is one name.
      // "permission_not_X" lists X as forbidden.
      Matcher matcher = Pattern.compile("permission_(\\S+)($| )").matcher(element.className());
      while (matcher.find()) {
        String permissionName = matcher.group(1);
        boolean forbidden = false;
        if (permissionName.startsWith("not_")) {
          forbidden = true;
          permissionName = permissionName.substring("not_".length());
        }
        try {
          // A name must equal a Permission constant exactly. Unknown names are logged and then
          // ignored, so they never hide a section on their own.
          Permission permission = Permission.valueOf(permissionName);
          if (forbidden) {
            forbiddenPermissions.add(permission);
          } else {
            requiredPermissions.add(permission);
          }
        } catch (IllegalArgumentException ex) {
          // pattern is not the same as in Permission, try with CASE_INSENSITIVE
          Matcher matcherCase = Pattern.compile(Pattern.quote(permissionName), Pattern.CASE_INSENSITIVE).matcher(element.className());
          if (matcherCase.find()) {
            permissionName = matcherCase.group().toUpperCase(Locale.ROOT);
            try {
              Permission permission = Permission.valueOf(permissionName);
              if (forbidden) {
                forbiddenPermissions.add(permission);
              } else {
                requiredPermissions.add(permission);
              }
              continue;
            } catch (IllegalArgumentException e) {
              // pass to error display
            }
          }
          HelpServerPlugin.LOGGER.error("Invalid permission tag: " + element.className());
          HelpServerPlugin.LOGGER.error(ex);
        }
      }
    }

    // The section is hidden if any required permission is missing, or if every forbidden one is
    // held. Example: required [A, B] with only A held hides it; forbidden [C, D] with only C held
    // still shows it.
    return (!requiredPermissions.isEmpty() && !hasAllPermissions(requiredPermissions))
           || (!forbiddenPermissions.isEmpty() && hasAllPermissions(forbiddenPermissions));
  }

  /**
   * An empty list yields true, which is why the caller checks for emptiness first. A new scope is
   * built on every call.
   */
  private boolean hasAllPermissions(List<Permission> requiredPermissions) {
    PermissionCheckScope permissionScope = new PermissionCheckScope();
    for (Permission permission : requiredPermissions) {
      boolean containedInOneScope = SystemPermissionChecker.hasAnyPermission(permissionScope, permission);
      if (!containedInOneScope) {
        return false;
      }
    }
    return true;
  }
}
