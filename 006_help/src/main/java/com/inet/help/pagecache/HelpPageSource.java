package com.inet.help.pagecache;

import com.inet.plugin.help.HelpPage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Help Source provides help pages and their resources for the given locales.
 * A Page Source might cache its pages or keep them in memory.
 */
public interface HelpPageSource {

    /**
     * Collect the Help pages for the given locale
     * @param target the list of pages to store the result
     * @param locale the locale to use
     */
    void collectPages(ArrayList<HelpPage> target, Locale locale);

    /**
     * Returns the pages for the given Locale
     * @param locale the locale to use, ignored if not used
     * @return A list of pages.
     */
    List<HelpPage> getPages(Locale locale);

    /**
     * Returns whether the help page is visible or not
     * @param helpPage the page to check
     * @return true, if the page is visible
     */
    boolean isVisible(HelpPage helpPage);

    Locale resolveLocale(Locale locale);

    /**
     * Returns null when no page has the key, in both implementations here.
     */
    ProviderPageCache.LocalizedValue<HelpPage> findPage(Locale locale, String key);

    /**
     * ProviderPageCache resolves the name through the provider's class loader. InMemoryPageCache
     * accepts only urls of its own pages.
     */
    URL getResource(String target);

    /**
     * Returns null when no page has the url.
     */
    String getPageKeyForUrl(String url, Locale locale);

    int getPriority();

}
