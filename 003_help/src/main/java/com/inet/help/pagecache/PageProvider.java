package com.inet.help.pagecache;

import com.inet.help.model.InternalHelpPage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Generic page provider.
 */
public interface PageProvider
{

  /**
   * Loads the pages of this provider for the given locale into the given list.
   */
  void loadPages(ArrayList<InternalHelpPage> pages, Locale locale);

  /**
   * Lists all pages from this source.<br>
   * 
   * @return List of pages.
   */
  @Nonnull
  List<InternalHelpPage> listPages(Locale locale);

  /**
   * Checks if pages from this source should be accessible or hidden.
   * 
   * @param page The page.
   * @return {@code true} if the page should be accessible.
   */
  boolean isAccessible(InternalHelpPage page);

  /**
   * Resolves a locale to the best matching locale supported by the attached help package
   * 
   * @param locale
   * @return best match
   */
  Locale resolveLocale(Locale locale);

  /**
   * Finds a page by its key for the given locale
   * 
   * @param locale the requested locale
   * @param key the key under which the page should be searched
   * @return the page result with the locale that was loaded
   */
  PageCache.LocalizedResult<InternalHelpPage> findPage(Locale locale, String key);

  /**
   * Gets the resource for the given path
   * 
   * @param path
   * @return url of the resource
   */
  URL getResource(String path);

  /**
   * Gets the key of a page by a URL.
   * 
   * @param url
   * @param locale
   * @return page key
   */
  String getPageKeyForUrl(String url, Locale locale);

  /**
   * Gets the priority of the page provider.
   * 
   * @return the priority
   */
  int getPriority();

  /**
   * Gets the class that implements this interface.
   * 
   * @return implementing class.
   */
  Class<?> getImplementationClass();
}
