package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.help.model.InternalHelpPage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Delegate for provider in {@link HelpManager} to limit access on the needed methods for the index search engine.
 *
 */
public class HelpPageProvider {

    private HelpManager source;

    private Locale locale;


    /**
     * @param locale the locale for the search index corresponding to this instance.
     * @param source the provider source containing the help pages.
     */
    public HelpPageProvider( Locale locale, HelpManager source ) {
        this.source = source;

        // Every call into the HelpManager is made for this one locale, so it must be present. The
        // source is stored without a check.
        if( locale == null ) {
            throw new IllegalArgumentException( "given user locale must not be null" );
        }
        this.locale = locale;
    }

    /**
     * Accesses the {@code HelpManager} given in constructor and returns the hierarchical structure of all help pages.
     *
     * @return the hierarchical structure of all help pages.
     */
    public List<InternalHelpPage> getPages() {
        // The result is the tree that SearchCache walks itself through each page's child pages.
        return source.getAllHelpPages( locale );
    }

    /**
     * Reads the full html content of the page.
     *
     * @param pageKey the unique key identifying the page in the hierarchical structure.
     * @return the full html content of the page.
     * @throws IOException in case of error during reading the page content.
     */
    public String getPageContent( String pageKey ) throws IOException {
        if( pageKey == null ) {
            throw new IllegalArgumentException( "given url must not be null" );
        }
        return source.getHelpPageContent( locale, pageKey, true );
    }

    /**
     * Update the given value for the current product in the provider cache.
     *
     * @param key the unique key identifying the page in the hierarchical structure.
     * @param isVisibleForCurrentProduct indicate, if the page is visible for current product.
     */
    public void setVisibility( String key, boolean isVisibleForCurrentProduct ) {
        // Changes the provider's cached flag for this locale only. Unlike getPageContent, the key
        // is passed on without a null check.
        source.invalidateProviderPage( locale, key, isVisibleForCurrentProduct );
    }
}
