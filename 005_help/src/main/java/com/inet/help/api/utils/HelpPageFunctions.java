/*
 * Static helpers for help tables of contents. mergeTOCs walks a locale-specific page tree and
 * copies its non-null titles and URLs onto the matching pages of the root-locale tree.
 * findPageByKey finds those pages by searching depth-first on key or alternative key.
 * convertHelpPagesToDescriptions turns a page tree into HelpPageDescription nodes, building each
 * URL from the page key plus a slug made by sanitizeHelpPageTitle.
 */
package com.inet.help.api.utils;

import com.inet.annotations.InternalApi;
import com.inet.help.api.model.HelpPageDescription;
import com.inet.help.model.InternalHelpPage;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;

@InternalApi
public class HelpPageFunctions {
  /**
   * Only rootTocs is changed, and it is also the return value; specificTocs is only read. A
   * specific page missing from the root tree throws, and any pages merged before it stay changed.
   */
  public static List<InternalHelpPage> mergeTOCs(List<InternalHelpPage> specificTocs, List<InternalHelpPage> rootTocs) {
    for (InternalHelpPage internalHelpPage : specificTocs) {
      String key = internalHelpPage.getKey();
      HelpPage matchingPage = findPageByKey(key, rootTocs);
      if (matchingPage != null) {
        if (internalHelpPage.getTitle()!=null) matchingPage.setTitle(internalHelpPage.getTitle());
        if (internalHelpPage.getUrl()!=null) matchingPage.setUrl(internalHelpPage.getUrl());
      } else {
        throw new IllegalStateException(String.format(
                "There is a page '%s' (URL=%s) which is available for a specific locale, but it is not available for the root-locale. " +
                        "This violates the contract that the root-locale must have all page-keys " +
                        "and the specific locales may not add additional keys. " +
                        "This is necessary to make sure the ToC always has all items for any supported or non-supported locale.",
                key,
                internalHelpPage.getUrl()
        ));
      }
      // Children are looked up in the whole root tree, not just below the matched page.
      mergeTOCs(internalHelpPage.getChildPages(), rootTocs);
    }
    return rootTocs;
  }

  /**
   * Pre-order search: a page is checked before its children, and the first hit wins; null if no
   * page matches.
   */
  public static InternalHelpPage findPageByKey(String key, List<InternalHelpPage> tocs) {
    for (InternalHelpPage internalHelpPage : tocs) {
      if (internalHelpPage.getKey().equals(key) || internalHelpPage.getAlternativeKeys().contains(key)) {
        return internalHelpPage;
      }

      InternalHelpPage matchingPage = findPageByKey(key, internalHelpPage.getChildPages());
      if (matchingPage != null) return matchingPage;
    }
    return null;
  }
  /**
   * Sanitizes the title of a help page.
   *
   * @param helpTitle the title of the help page
   * @param helpKey   the key of the help page
   * @return the sanitized title
   */
  public static String sanitizeHelpPageTitle(String helpTitle, String helpKey) {
    if (helpTitle == null) {
      return "";
    }

    String title = helpTitle;
    if (title == null || title.length() == 0) {
      return "";
    }

    // Example: 'Getting Started!' becomes 'Getting-Started-', then lower case, then runs of
    // hyphens collapse, and the trailing hyphen is stripped, giving 'getting-started'.
    String customUrl = title
            .replaceAll("[^a-zA-Z0-9]", "-")
            .toLowerCase()
            .replaceAll("-+", "-")
            .replaceAll("^-+", "")
            .replaceAll("-+$", "");

    if (customUrl.isEmpty() || customUrl.equalsIgnoreCase(helpKey)) {
      return "";
    }

    // Example: slug 'getting-started' without hyphens equals key 'GettingStarted' when case is
    // ignored, so no suffix is added.
    if (customUrl.replace("-", "").equalsIgnoreCase(helpKey)) {
      return "";
    }

    // The caller appends this to the key, so key 'install' with that title becomes
    // 'install/p/getting-started'.
    return "/p/" + customUrl;
  }
  /**
   * Converts the HelpPage and its child pages to a HelpPageDescription with URL and alternative key information
   */
  public static HelpPageDescription convertHelpPagesToDescriptions(HelpPage helpPage ) {
    String key = helpPage.getKey();
    // URL of the help page built from its key and title
    String url = EncodingFunctions.encodeUrlPath(key+sanitizeHelpPageTitle(helpPage.getTitle(), helpPage.getKey())).replace(":", "%3A");
    HelpPageDescription desc = new HelpPageDescription( helpPage.getKey(), url, helpPage.getTitle());
    desc.setAlternativeKeys(helpPage.getAlternativeKeys());
    List<HelpPageDescription> list = new ArrayList<>();
    list.add(desc);
    List<? extends HelpPage> childPages = helpPage.getChildPages();
    // A null child list makes the page a leaf; each child is converted recursively and added
    // through the live getChildPages list.
    if (childPages != null) {
      for (HelpPage childPage : childPages) {
        HelpPageDescription childDesc = convertHelpPagesToDescriptions( childPage );
        desc.getChildPages().add( childDesc );
      }
    }
    return desc;
  }

}
