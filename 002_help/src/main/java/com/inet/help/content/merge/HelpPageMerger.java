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
 * This class is used to merge multiple pages together into a single help page.
 */
public class HelpPageMerger {

  private static class PageContent implements Comparable {
    private HelpPage page;

    private String   html;
    private String   head;
    private String   body;
    private String   footer;
    private int      headerLevel;

    private int      order;

    /**
     * Sorts by the level of the first header in the body, then by load order. Both levels are
     * non-negative, so the subtraction cannot overflow, even against Integer.MAX_VALUE.
     */
    public int compareWith(PageContent other) {
      int diff = headerLevel - other.headerLevel;
      if (diff != 0) {
        return diff;
      }
      return order - other.order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object arg0 ) {
      return compareWith((PageContent)arg0);
    }

  }

  /**
   * Merge the given pages into one single string. This will merge the contents of the start and end containers. If only one page has content,
   * only its relative links are rewritten.
   * 
   * @param pages the pages to merge
   * @param pageResolver the page resolver
   * @return the merged html
   */
  public static String merge( List<HelpPage> pages, HelpManager pageResolver ) {

    // load pages
    List<PageContent> contents = loadPageContents(pages, pageResolver);

    // A single page is returned without splitting, so it needs neither the dokuwiki nor the
    // inet_footer div. A list with no loaded page throws.
    if (contents.size() == 1) {
      return rewriteRelativeLinks(contents.get(0));
    } else if (contents.size() == 0) {
      throw new IllegalStateException("No pages have content!");
    }

    prepareSections(contents);

    return joinContents(contents);
  }

  private static List<PageContent> loadPageContents( List<HelpPage> pages, HelpManager pageResolver ) {
    List<PageContent> contents = new ArrayList<>(pages.size());
    // Only pages that actually loaded are counted, so order keeps their original sequence as the
    // tie-breaker for sorting.
    int order = 0;
    for (HelpPage page : pages) {

      // Skip pages without an url
      String url = page.getUrl();
      if (url == null) {
        continue;
      }

      String html;
      try {
        html = readResource(url, pageResolver);
        HelpServerPlugin.LOGGER.debug("Help Page content after Loading from Plugin: " + html);
      } catch (IOException e) {
        // A page that cannot be read is logged and left out, and the merge continues with the
        // rest.
        HelpServerPlugin.LOGGER.error(e);
        continue;
      }

      PageContent pc = new PageContent();
      pc.html = html;
      pc.page = page;
      pc.order = order++;
      contents.add(pc);
    }
    return contents;
  }

  private static String readResource( String path, HelpManager pageResolver ) throws IOException {
    URL url = pageResolver.getResource(path);
    if (url == null) {
      throw new FileNotFoundException(path);
    }

    try (InputStream str = url.openStream()) {
      return IOFunctions.readString(str, StandardCharsets.UTF_8);
    }
  }

  private static void prepareSections( List<PageContent> contents ) {
    for (PageContent pc : contents) {
      // Links are rewritten on the full html before splitting, because splitting discards pc.html.
      splitContent(pc, rewriteRelativeLinks(pc));

      detectHeaderLevel(pc);
    }
  }

  private static void detectHeaderLevel( PageContent pc ) {
    // Only the first h-tag decides, e.g. "<h2 class=x>" gives level 2. A body without one gets
    // Integer.MAX_VALUE and sorts last.
    Matcher m = Pattern.compile("\\<h(\\d+).*\\>").matcher(pc.body);
    if (m.find()) {
      pc.headerLevel = Integer.valueOf(m.group(1));
    } else {
      pc.headerLevel = Integer.MAX_VALUE;
    }
  }

  private static String rewriteRelativeLinks( PageContent pc ) {
    // Find relative path links in content
    Matcher matcher = Pattern.compile("(href=|src=)\"([^\"]+)\"").matcher(pc.html);
    while (matcher.find()) {
      String url = matcher.group(2);
      // Absolute links (http and https), root-relative links ("/x", "//host/x"), anchors and mailto
      // links stay unchanged. Example: page url "/help/a/page.html" turns src="img/x.png" into
      // src="help/a/img/x.png".
      if (!url.startsWith("http") && !url.startsWith("#") && !url.startsWith("mailto:") && !url.startsWith("/")) {

        StringBuilder sb = new StringBuilder(pc.page.getUrl());
        if (sb.charAt(0) == '/') {
          sb.deleteCharAt(0);
        }

        // remove page address from base url (if present)
        sb.delete(sb.lastIndexOf("/") + 1, sb.length());
        // append relative link
        sb.append(url);
        // enclose in quotation marks
        sb.insert(0, matcher.group(1) + "\"").append("\"");
        // replace changes every identical occurrence at once, while the matcher keeps scanning the
        // original text.
        pc.html = pc.html.replace(matcher.group(), sb);
      }
    }

    return pc.html;
  }

  private static void splitContent( PageContent pc, String html ) {

    String div = "dokuwiki";
    int bodyStart = findDivStart(html, div);
    if (bodyStart == -1) {
      throw new IllegalStateException(String.format("Expecting div with class '%s' in the html to cut the inner content but cannot be found in %s",
                                                    div, pc.page.toString()));
    }

    div = "inet_footer";
    int footerStart = findDivStart(html, div);
    if (footerStart == -1) {
      throw new IllegalStateException(String.format("Expecting div with class '%s' in the html to cut the inner content but cannot be found in %s",
                                                    div, pc.page.toString()));
    }

    // head is everything before the dokuwiki div, body runs from that div up to the footer div,
    // and footer is the rest. A missing div aborts the whole merge.
    pc.head = html.substring(0, bodyStart);
    pc.footer = html.substring(footerStart);
    pc.body = html.substring(bodyStart, footerStart);
    pc.html = null; // not needed anymore
  }

  private static int findDivStart( String html, String div ) {
    Matcher m = Pattern.compile("<div[^>]+(class|id)=\"[^\"]*" + div + "[^\"]*\"[^>]*>").matcher(html);
    if (!m.find()) {
      return -1;
    }
    // The div matches when its class or id merely contains the name, e.g. class="page dokuwiki
    // wide".
    return html.indexOf(m.group());

  }

  /**
   * Join all page contents into one single string using one header and footer.
   */
  private static String joinContents( List<PageContent> contents ) {
    if (contents.size() == 1) {
      PageContent page = contents.get(0);
      return page.head + page.body + page.footer;
    }

    // Only the first page's head and footer are used; every other page contributes just its body.
    Collections.sort(contents);

    StringBuilder sb = new StringBuilder(contents.get(0).head);
    for (PageContent pc : contents) {
      sb.append(String.format("\n<!-- Contents of %s -->\n", pc.page.getUrl()));
      sb.append(pc.body);
      sb.append(String.format("\n<!-- End Contents of %s -->\n", pc.page.getUrl()));
    }

    // Add footer of first page
    sb.append(String.format("\n<!-- Footer of first page %s -->\n", contents.get(0).page.getUrl()));
    // The hidden h1 puts a top-level header between the last body and the footer, so the footer
    // stays apart from the last merged section.
    sb.append("<h1 style=\"display:none\"><!-- FOOTER PLACEHOLDER --></h1>");
    sb.append(contents.get(0).footer);
    return sb.toString();
  }

}
