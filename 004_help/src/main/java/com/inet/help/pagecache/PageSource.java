package com.inet.help.pagecache;

import com.inet.help.model.InternalHelpPage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Unified access to pages from different sources.
 * 
 *
 */
public interface PageSource {

  /**
   * collect all pages.
   * @param pages result list
   * @param localeOverride Locale to use for loading the page
   */
  void collectPages( ArrayList<InternalHelpPage> pages, Locale localeOverride );

  /**
   * Answers a list of all pages (including their children). Each call may return a new list.
   * 
   * @param localeOverride
   *          which locale to use to retrieve the pages
   * @return list of pages
   */
  @Nonnull
  List<InternalHelpPage> getPages( Locale localeOverride );

  /**
   * check if page is visible in current context.
   * 
   * @param page page
   * @return true if visible
   */
  boolean isVisible( InternalHelpPage page );

  /**
   * Determines which locale will be used to deliver the pages of the help set.
   * 
   * @param localeOverride
   *          the locale to use as the base
   * @return the most suitable locale, as resolved by this PageSource
   */
  Locale resolveLocale( Locale localeOverride );

  /**
   * find page by key.
   * 
   * @param localeOverride
   *          language to use
   * @param pageKey
   *          page key to search for
   * @return found page wrapped in a LocalizedValue
   */
  PageCache.LocalizedValue<InternalHelpPage> findPage( Locale localeOverride, String pageKey );

  /**
   * get a non-page resource.
   * 
   * @param url
   *          the resource URL (ideally) to be returned
   * @return the given resource, or null
   */
  URL getResource( String url );

  /**
   * try to determine the page key for a URL.
   * 
   * @param url
   *          URL
   * @param localeOverride
   *          language to use
   * @return the page key, or null
   */
  String getPageKeyForUrl( String url, Locale localeOverride );

    /**
     * Returns the priority of this source
     * @return the priority
     */
    int getPriority();

    /**
     * Returns the {@link Class} identifying this source
     * @return the {@link Class}
     */
    Class<?> getProviderClass();
}
