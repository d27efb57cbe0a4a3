package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.help.model.InternalHelpPage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * This class allows the source of the help page to be used.
 * It provides access to content and all {@link #getRootPages() root pages} together with all included sub pages by the given
 * search locale.
 */
public class HelpPageSource {

    /**
     * Fixed at construction; every page list and content read uses this locale.
     */
    private Locale locale;
    private HelpManager helpManager;

    /**
     *
     * @param loadLocale                   the users locale, which must be defined to be able find the according content of the
     *                                     page.
     * @param helpManager the help manager to access pages 
     * @throws IllegalArgumentException if given locale is null.
     */
    public HelpPageSource( Locale loadLocale, HelpManager helpManager) {
        // Only the locale is validated. The help manager is stored as given.
        this.helpManager = helpManager;
        if (loadLocale == null) {
            throw new IllegalArgumentException("given user locale must not be null");
        }
        this.locale = loadLocale;
    }

    /**
     * This method returns all first level {@link InternalHelpPage pages} of the help. It is possible to access page children by
     * {@link InternalHelpPage#getChildPages() getChildPages} of a specific page.
     *
     * @return a list of all first level {@link InternalHelpPage help pages}.
     */
    public List<InternalHelpPage> getRootPages() {
        // Queries the help manager on each call, including pages outside the locale's root list.
        return helpManager.getAllRootHelpPages(locale);
    }

    /**
     * Loads the content of the given page based on the initially given locale.
     *
     * @param pageKey the page key of the page 
     * @return a String representing the content of the page based on the locale initially given to the cache.
     * @throws IOException          if an i/o problem occurred reading the referenced file.
     * @throws IllegalArgumentException if the given page key is null.
     */
    public String getPageContent( String pageKey ) throws IOException {
        // Null is rejected before it reaches the help manager.
        if (pageKey == null) {
            throw new IllegalArgumentException("given url must not be null");
        }
        return helpManager.getPageContent(pageKey, locale);
    }

}
