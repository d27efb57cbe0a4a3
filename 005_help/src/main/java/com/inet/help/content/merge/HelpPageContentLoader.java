/*
 * Builds one HTML string from the resources of several help pages. Each page with a URL is read as
 * UTF-8 through HelpManager; a page that cannot be read is logged and skipped. Relative href, src
 * and srcset values are rewritten against the page's own folder. A single loaded page is returned
 * whole after rewriting. With more pages, each is cut at its dokuwiki and inet_footer divs and
 * ranked by its first header level. Their bodies are then joined between the header and footer of
 * the first-ranked page.
 */
package com.inet.help.content.merge;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.help.HelpPage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges the content of multiple html files into one html page, as used for the help pages.
 * <p/>
 * The pages are sorted by the level of their first header and then by their original order.<P>
 *
 * This class does not use jsoup, but instead custom parsing logic based on the html as given by dokuwiki.
 */
public class HelpPageContentLoader
{
  /**
   * Group 1 is the attribute name with '=', group 2 the value in double quotes; single-quoted or
   * unquoted values are not matched.
   */
  private static final Pattern linkPattern = Pattern.compile("(href=|src=|srcset=)\"([^\"]+)\"");

  /**
   * Merges the content of the given pages into one html string.
   *
   * @param helpPages the help pages to merge
   * @param helpManager used to load the page resources
   * @return the merged html string
   */
  public static String mergePageContents( List<HelpPage> helpPages, HelpManager helpManager )
  {
    // Pages without a URL or with unreadable content are already dropped, so the count can be less
    // than helpPages.size().
    List<PageSection> pages = loadPageSections(helpPages, helpManager);
    // A lone page is neither cut nor sorted; only its links are rewritten.
    if (pages.size() == 1) {
      return rewriteLinks(pages.get(0));
    }

    if (pages.size() == 0) {
      throw new IllegalStateException("No pages have content!");
    }

    // Must run before joinPages, which reads the header, body, footer and headerLevel set here.
    prepareSections(pages);
    return joinPages(pages);
  }

  private static List<PageSection> loadPageSections( List<HelpPage> helpPages, HelpManager helpManager )
  {
    List<PageSection> pages = new ArrayList<>(helpPages.size());
    // order records the position among loaded pages and breaks ties when sorting.
    int order = 0;
    for (HelpPage helpPage : helpPages) {
      String url = helpPage.getUrl();
      if (url == null) {
        continue;
      }

      String content;
      try {
        content = readPageResource(url, helpManager);
        HelpServerPlugin.LOGGER.debug("Help Page content after Loading from Plugin: "+content);
      } catch (IOException e) {
        HelpServerPlugin.LOGGER.error(e);
        continue;
      }

      PageSection section = new PageSection();
      section.content = content;
      section.page = helpPage;
      section.order = order++;
      pages.add(section);
    }
    return pages;
  }
  
  private static String readPageResource( String url, HelpManager helpManager ) throws IOException
  {
    URL resource = helpManager.getResource(url);
    if (resource == null) {
      // Raised as an IOException so loadPageSections logs it and skips the page.
      throw new FileNotFoundException(url);
    }
    try (InputStream in = resource.openStream()) {
      return IOFunctions.readString(in, StandardCharsets.UTF_8);
    }
  }

  private static void prepareSections( List<PageSection> pages )
  {
    for (PageSection section : pages) {
      cutSections(section, rewriteLinks(section));
      setHeaderLevel(section);
    }
  }

  private static void setHeaderLevel( PageSection section )
  {
    // Group 1 holds the digits of the first '<h' tag in the body, e.g. '<h2 id="x">' gives 2; a
    // body with no such tag sorts last via Integer.MAX_VALUE.
    Matcher matcher = Pattern.compile("\\<h(\\d+).*\\>").matcher(section.body);
    if (matcher.find()) {
      section.headerLevel = Integer.valueOf(matcher.group(1));
    } else {
      section.headerLevel = Integer.MAX_VALUE;
    }
  }

  private static String rewriteLinks( PageSection page )
  {
    Matcher matcher = linkPattern.matcher(page.content);

    // Example: '/help/de/page.html' gives rootUrl 'help/de/'; a URL with no slash gives an empty
    // prefix.
    String url = page.page.getUrl();
    if (url.charAt(0) == '/') {
      url = url.substring(1);
    }
    String rootUrl = url.substring(0, url.lastIndexOf('/')+1);

    // The matcher scans the original text while page.content is replaced; replace swaps every
    // identical attribute at once, so a later repeat of the same match finds nothing left to
    // change.
    while (matcher.find()) {
      StringBuilder imageUrl = null;
      if (matcher.group(1).startsWith("srcset")) {
        imageUrl = buildSrcsetLinks(rootUrl, matcher);
      } else {
        imageUrl = buildSrcLink(rootUrl, matcher);
      }

      if (imageUrl == null) {
        continue;
      }
      // Example: href="img/a.png" on page 'help/de/p.html' becomes href="help/de/img/a.png".
      imageUrl.insert(0, matcher.group(1) + "\"").append("\"");
      page.content = page.content.replace(matcher.group(), imageUrl);
    }
    return page.content;
  }

  private static StringBuilder buildSrcsetLinks( String rootUrl, Matcher matcher )
  {
    // Descriptors stay attached to their entry, e.g. 'a.png 1x, b.png 2x' becomes 'root/a.png
    // 1x,root/b.png 2x'.
    String[] srcsets = matcher.group(2).split(",");
    StringBuilder newLink = new StringBuilder();
    for (String srcset : srcsets) {
      srcset = srcset.trim();
      // "http" also covers https. Absolute, root-relative, anchor and mailto entries are left out
      // of the rewritten srcset. If none remain, the attribute stays unchanged.
      if (srcset.startsWith("http") || srcset.startsWith("#") || srcset.startsWith("mailto:") || srcset.startsWith("/")) {
        continue;
      }

      if (newLink.length() > 0) {
        newLink.append(',');
      }
      newLink.append(rootUrl).append(srcset);
    }
    if (newLink.length() == 0) {
      return null;
    }
    return newLink;
  }

  private static StringBuilder buildSrcLink( String rootUrl, Matcher matcher )
  {
    String srcLink = matcher.group(2);
    // Uses the same exclusions as srcset; a null return leaves the attribute as it was.
    if (srcLink.startsWith("http") || srcLink.startsWith("#") || srcLink.startsWith("mailto:") || srcLink.startsWith("/")) {
      return null;
    }
    StringBuilder newLink = new StringBuilder(rootUrl);
    newLink.append(srcLink);
    return newLink;
  }

  private static void cutSections( PageSection section, String content )
  {
    // Both markers are required: the header runs up to the dokuwiki div, the body from that div to
    // the inet_footer div, and the footer from there to the end.
    int docStart = indexOfDivClass(content, "dokuwiki");
    if (docStart == -1) {
      throw new IllegalStateException(String.format("Expecting div with class '%s' in the html to cut the inner content but cannot be found in %s", "dokuwiki", section.page.toString()));
    }
    int docEnd = indexOfDivClass(content, "inet_footer");
    if (docEnd == -1) {
      throw new IllegalStateException(String.format("Expecting div with class '%s' in the html to cut the inner content but cannot be found in %s", "inet_footer", section.page.toString()));
    }
    section.header = content.substring(0, docStart);
    section.footer = content.substring(docEnd);
    section.body = content.substring(docStart, docEnd);
    // Cleared because only the three cut parts are used from here on.
    section.content = null;
  }

  private static int indexOfDivClass( String content, String classname )
  {
    // classname goes into the regex unescaped and may occur anywhere in a class or id value, so
    // the first div containing it is found.
    Matcher matcher = Pattern.compile("<div[^>]+(class|id)=\"[^\"]*"+classname+"[^\"]*\"[^>]*>").matcher(content);
    if (!matcher.find()) {
      return -1;
    }
    // Equals matcher.start(), since an identical text earlier in the string would have been
    // matched first.
    return content.indexOf(matcher.group());
  }

  private static String joinPages(List<PageSection> pages) {
    if (pages.size() == 1) {
      PageSection page = pages.get(0);
      return page.header+page.body+page.footer;
    }

    // Sorts in place, so pages.get(0) below is the page with the smallest header level, earliest
    // load order on ties.
    Collections.sort(pages);

    StringBuilder joined = new StringBuilder(pages.get(0).header);
    for (PageSection page : pages) {
      joined.append(String.format("\n<!-- Contents of %s -->\n", page.page.getUrl()));
      joined.append(page.body);
      joined.append(String.format("\n<!-- End Contents of %s -->\n", page.page.getUrl()));
    }
    joined.append(String.format("\n<!-- Footer of first page %s -->\n", pages.get(0).page.getUrl()));
    joined.append("<h1 style=\"display:none\"><!-- FOOTER PLACEHOLDER --></h1>");
    joined.append(pages.get(0).footer);

    return joined.toString();
  }

  /**
   * Per-page state: content holds the raw HTML until cutSections splits it into header, body and
   * footer.
   */
  private static class PageSection implements Comparable
  {
    private HelpPage page;
    private String content;
    private String header;
    private String body;
    private String footer;
    private int headerLevel;
    private int order;

    public int compareSections( PageSection other )
    {
      // Example: levels 1 and 3 give -2, so the h1 page sorts first; equal levels fall back to
      // load order.
      int headerDiff = headerLevel - other.headerLevel;
      if (headerDiff != 0) {
        return headerDiff;
      }

      return order - other.order;
    }
    
    @Override
    public int compareTo( Object object )
    {
      return compareSections((PageSection) object);
    }

  }
}
