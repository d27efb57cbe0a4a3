package com.inet.help.api.model;

import com.inet.annotations.JsonData;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.help.HelpPage;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A special page that got additional download options or actions which can be done on it.
 */
@JsonData
public abstract class VirtualHelpPage extends InternalHelpPage implements NamedExtension {

    /**
     * Returns the main key as specified in the base locale
     * 
     * @return the key
     */
    @Override
    @Nonnull
    public abstract String getKey();

    /**
     * Get the translated title of the page. This is the title displayed in the documentation.
     * 
     * @return the translated title
     */
    @Override
    @Nonnull
    public abstract String getTitle();

    /**
     * Get the overridden url to the help page
     * 
     * @return always null
     */
    @Override
    public String getUrl()
    {
        // Null means this page has no URL override. Subclasses may override this method to supply
        // one.
        return null;
    }


    /**
     * Get the page-key associated with the URL as backward-compatible mechanism
     * 
     * @param url the url which might have been fetched in a link
     * @param locale the locale to identify the pages
     * @return the key or null if the url is not known as alias
     */
    public abstract String getPageKeyForUrl( String url, Locale locale );


    /**
     * Check, if this page is available for the given key and locale.
     * 
     * @param pageKey the key of the page
     * @param locale the locale of the page
     * @return true, if a page is available for the combination of {@code pageKey}/{@code locale}
     */
    public abstract boolean isKeyFromPage( @Nonnull String pageKey, Locale locale );

    /**
     * Get a resource provided by this page.
     * 
     * @param resourceName the name of the resource
     * @return the file or null if not available
     */
    public abstract URL getResourceForName( String resourceName );

    /**
     * Get the localized pageModel depending on the request locale
     * 
     * @param pageKey the key of the page
     * @param requestLocale the locale of the current request
     * @return the localized pageModel
     */
    public abstract VirtualHelpPage getSpecificHelpPage( @Nonnull String pageKey, Locale requestLocale );

    /**
     * Get all matching child pages (the pages defined in ToC)
     * 
     * @return an empty list
     */
    @Override
    public @Nonnull <T extends HelpPage> List<T> getChildPages()
    {
        // Virtual pages add no ToC children. The list is immutable, so callers cannot add children
        // to it.
        return Collections.emptyList();
    }

    /**
     * If the root page return by this extension should be added to the list of available roots
     * 
     * @return true, if the root page should be added to the roots
     */
    public boolean addRootPageToRoots()
    {
        // By default the root page of this extension is kept out of the roots. Subclasses return
        // true to include it.
        return false;
    }

}
