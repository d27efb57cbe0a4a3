// Stand-in for the host's com.inet.plugin.help.HelpAdminBackdoor: only the members the help plugin calls.
package com.inet.plugin.help;

import java.util.Locale;

/** Access of the host to the help: page contents and pages by key or URL. */
public interface HelpAdminBackdoor {

    /**
     * @param locale the language
     * @param key the page key
     * @param advanced not evaluated
     * @return the HTML content, or null
     */
    String getHelpPageContent( Locale locale, String key, boolean advanced );

    /**
     * @param locale the language
     * @param key the page key
     * @return the HTML content, or null
     */
    default String getHelpPageContent( Locale locale, String key ) {
        return getHelpPageContent( locale, key, false );
    }

    /**
     * @param url the URL of a page file
     * @param locale the language
     * @return the key of the page, or null
     */
    String getPageKeyForUrl( String url, Locale locale );

    /**
     * @param locale the language
     * @param key the page key
     * @return the page, or null
     */
    HelpPage getHelpPageForKey( Locale locale, String key );
}
