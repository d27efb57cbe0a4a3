package com.inet.help.pagecache;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.HelpBookSource;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.xml.sax.SAXException;

/**
 * Reads a set of {@link InternalHelpPage HelpPages} from a dokuwiki toc and map.xml and enriches them with additional data for
 * the dokuwiki help viewer.
 */
public final class DokuWikiImport
{

  /** List of pages, nested into the hierarchical toc structure. */
  private List<InternalHelpPage> pages = new ArrayList<>();

  /**
   * Unnested mapping of page keys to page objects.
   */
  private Map<String, InternalHelpPage> pagesByKey = new HashMap<>();

  /**
   * Map used to preserve page keys when mapping urls to pages. This is needed to fill missing titles of pages with the same url.
   */
  private Map<String, HashSet<String>> keysByUrl = new HashMap<>();

  /** Prefix for root resource paths imported from wiki. */
  private String urlPrefix;

  /**
   * Created by classes of this package.
   */
  DokuWikiImport()
  {
    super();
  }

  /**
   * Imports a dokuwiki export <br>
   * This contains a map.xml and a toc.xml<br>
   * This will populate the {@link #pages} field with the data.
   * 
   * @param source the locations of the toc and map xml
   * @throws HelpImportException if reading or parsing fails
   */
  public void importHelpSource(HelpBookSource source) throws HelpImportException
  {
    //set url prefix used for the resource urls of this book
    urlPrefix = source.getBasePath();
    try
    {
      // The order is fixed. Toc pages must be registered before the map is read, so setUrl finds
      // them instead of creating second pages. Alternatives and titles need the urls and keysByUrl
      // that the map fills in.
      parseToc(source.getTocUrl());
      for (InternalHelpPage page : pages)
      {
        // Registers the whole tree, children included. A repeated key throws
        // IllegalStateException, which the catch below does not wrap.
        registerPage(page);
      }
      parseMap(source.getMapUrl());
      markAlternatives();
      fillMissingTitles();
    }
    catch (IOException | SAXException e)
    {
      throw new HelpImportException(e);
    }
  }

  /**
   * Loads the pages from the toc.
   * <ol>
   * <li>Creates the {@link InternalHelpPage}</li>
   * <li>sets the wiki url prefix</li>
   * <li>adds it to the {@link #pages} list</li>
   * </ol>
   * 
   * @param tocUrl
   * @throws IOException
   * @throws SAXException
   */
  void parseToc(URL tocUrl) throws IOException, SAXException
  {

    Digester digester = new Digester();

    // Only top-level tocitems reach DigesterTocRoot.addPage. Nested ones are passed to addPage of
    // their enclosing page, which is the object below them on the stack.
    digester.push(new DigesterTocRoot());

    digester.addObjectCreate("*/tocitem", InternalHelpPage.class);
    // The target attribute becomes the key and the text attribute becomes the title.
    digester.addSetProperties("*/tocitem", new String[] { "target", "text" }, new String[] { "key", "title" });
    digester.addCallMethod("*/tocitem", "setTags", 1);
    // If a tocitem has no tags attribute, setTags receives null and keeps the current tags.
    digester.addCallParam("*/tocitem", 0, "tags");

    digester.addSetNext("*/tocitem", "addPage");

    digester.parse(tocUrl);
  }

  /**
   * Parses the map.xml, sets the urls of the pages and registers any unknown pages found.
   *
   * @param mapUrl
   * @throws IOException
   * @throws SAXException
   */
  private void parseMap(URL mapUrl) throws IOException, SAXException
  {
    Digester digester = new Digester();

    digester.push(new DigesterMapRoot());

    // Each mapID calls setUrl(target, url) on the root object.
    digester.addCallMethod("*/mapID", "setUrl", 2, new Class[] { String.class, String.class });
    digester.addCallParam("*/mapID", 0, "target");
    digester.addCallParam("*/mapID", 1, "url");

    digester.parse(mapUrl);
  }

  /**
   * Root object used in conjunction with the {@link Digester} to read the toc file.
   * <ul>
   * <li>Adds pages at root level</li>
   * </ul>
   */
  public final class DigesterTocRoot
  {
    /**
     * Add new page at root level during parsing {@code toc.xml}.
     *
     * @param page new page
     */
    public void addPage(InternalHelpPage page)
    {
      page.setWikiUrlPrefix(urlPrefix);
      pages.add(page);
    }
  }

  /**
   * Root object used in conjunction with the {@link Digester} to read the map file.
   * <ul>
   * <li>Sets urls on existing pages and creates pages that are not in the toc</li>
   * </ul>
   */
  public final class DigesterMapRoot
  {
    /**
     * Set url for a page during parsing {@code map.xml}.
     *
     * @param key
     * @param url
     */
    public void setUrl(String key, String url)
    {
      InternalHelpPage page = pagesByKey.get(key);

      // A key found only in the map gets a new page without a title, appended at top level.
      if (page == null)
      {
        HelpServerPlugin.LOGGER.debug(String.format("Page with key %s is not included in ToC and will only be accessable by a link.", key));
        page = new InternalHelpPage(key, null);
        pagesByKey.put(key, page);
        pages.add(page);
      }

      // Avoid a double slash when joining the prefix and the url.
      if (urlPrefix.endsWith("/") && url.startsWith("/"))
      {
        // Prefix "pkg/de/" with url "/page.html" gives "pkg/de/page.html".
        url = url.substring(1);
      }
      url = urlPrefix + url;

      page.setUrl(url);

      // Collects every key per resulting url. fillMissingTitles uses this to borrow titles.
      HashSet<String> entry = keysByUrl.get(url);
      if (entry == null)
      {
        entry = new HashSet<String>();
        keysByUrl.put(url, entry);
      }
      entry.add(key);
    }
  }

  /**
   * Flags all pages that are not shown in the toc but share their url with a page in the toc as
   * {@link InternalHelpPage#setAlternative(boolean) alternative}.<br/>
   * Pages are connected by the url they have.
   */
  private void markAlternatives()
  {
    for (InternalHelpPage page : pagesByKey.values())
    {
      // Only pages hidden from the toc that have a url can become alternatives. showInToc includes
      // the permission check of the page.
      if (!page.showInToc() && page.getUrl() != null)
      {
        page.setAlternative(addAlternativeKey(page.getKey(), page.getUrl()));
      }
    }
  }

  /**
   * Connect two prexisting pages. The given key is added to the {@link HelpPage#getAlternativeKeys() alternative keys} of the
   * page in the toc with the same url.
   * 
   * @param key The key of this page, that will be marked as alternative, if a page in the toc exists for the given url.
   * @param url A valid url of this and possibly an existing page in the toc.
   * @return true if the key was added to a page in the toc.
   */
  private boolean addAlternativeKey(String key, String url)
  {
    // The first matching toc page takes the key. With several toc pages on one url, which one is
    // first depends on HashMap order and is not fixed.
    for (InternalHelpPage page : pagesByKey.values())
    {
      String pageUrl = page.getUrl();
      // Only pages shown in the toc, and not the page itself.
      if (pageUrl != null && pageUrl.equals(url) && page.showInToc() && !page.getKey().equals(key))
      {
        page.getAlternativeKeys().add(key);
        return true;
      }
    }
    return false;
  }

  /**
   * Get all pages found in map.xml and toc.xml files.
   * 
   * @return all pages.
   */
  List<InternalHelpPage> getPages()
  {
    // Returns the live list that the import fills, not a copy.
    return pages;
  }

  private void registerPage(InternalHelpPage page)
  {
    final String key = page.getKey();
    InternalHelpPage result = pagesByKey.get(key);
    if (result != null)
    {
      // A key that repeats anywhere in the toc tree aborts the import.
      throw new IllegalStateException(String.format("Page already exists and cannot be added again.\n\t{%s}\n\t\tIt already exists at:\n\t{%s} ", page
                                                                                                                                                      .toString(),
                                                    result.toString()));
    }
    pagesByKey.put(key, page);
    for (HelpPage child : page.getChildPages())
    {
      // The cast holds because the toc digester creates only InternalHelpPage objects.
      registerPage((InternalHelpPage)child);
    }
  }

  /**
   * Fill missing titles for pages in toc from the pages with the same url leading to the same page.
   */
  private void fillMissingTitles()
  {
    for (InternalHelpPage page : pagesByKey.values())
    {
      if ((page.getTitle() == null || page.getTitle().isEmpty()) && page.getUrl() != null)
      {
        HashSet<String> alternativeKeys = keysByUrl.get(page.getUrl());
        // At least two keys are needed, because one of them is the page itself.
        if (alternativeKeys != null && alternativeKeys.size() >= 2)
        {
          for (String key : alternativeKeys)
          {
            if (!key.equals(page.getKey()))
            {
              InternalHelpPage alternative = pagesByKey.get(key);
              // The first other key with a non-null title supplies the title. The order among
              // those keys is not fixed.
              if (alternative != null && alternative.getTitle() != null)
              {
                page.setTitle(alternative.getTitle());
                break;
              }
            }
          }
        }
      }
    }

  }

}
