package com.inet.help.pagecache;

import com.inet.help.model.InternalHelpPage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This source contains a list of pages that will be added to the ToC and provide resources from a single locale.
 *
 */
public abstract interface PageSource
{
    /**
     * Separate method that adds all HelpPages that belong to the Source.
     *
     * @param pages a list of all Source specific pages
     * @param locale to localize pages for
     */
    public abstract void addPages( ArrayList<InternalHelpPage> pages, Locale locale );

    /**
     * Will contain a specific set of pages that are created by the PageSource object.
     *
     * @param requestLocale client {@link Locale} to be used
     * @return a list of all Source specific pages
     */
    public abstract List<InternalHelpPage> getPages( Locale requestLocale );

    /**
     * Check if the page should be visible.
     *
     * @param page to be checked for visibility
     * @return true if the page is visible.
     */
    public abstract boolean isVisible( InternalHelpPage page );

    /**
     * Returns the locale that was used to load the pages based on the requested locale or ROOT if no locale was found.
     *
     * @param requestedLocale the requested locale
     * @return the locale from which the pages were loaded
     */
    public abstract Locale resolveLocale( Locale requestedLocale );

    /**
     * Search for the page with the given key and locale.
     *
     * @param locale to search in
     * @param key to search for
     * @return ProviderPageCache.LocalizedValue or null if page is not found.
     */
    public abstract ProviderPageCache.LocalizedValue<InternalHelpPage> findPage( Locale locale, String key );

    /**
     * This method must be implemented to make it possible to get resources from this PageSource, for example images on a "virtual" page.
     *
     * @param resourceName is the desired resource file, e.g. an image file
     * @return the resource URL or null if it does not exist.
     */
    public URL getResource( String resourceName );

    /**
     * Check all internal pages and it's subpages to find the one with the given URL. If this URL was found, the key of the page will be returned.
     * If no page with the given URL exist only null will be returned.
     *
     * @param url URL of a page
     * @param locale to find the key in
     * @return the key or null
     */
    abstract String getPageKeyForUrl( String url, Locale locale );

    /**
     * Get the priority of this source. The highest number is the lowest priority.
     *
     * @return priority number
     */
    public int getPriority();
}
