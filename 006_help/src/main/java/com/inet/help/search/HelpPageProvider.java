package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.plugin.help.HelpPage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * data source for help pages (e.g. for indexing)
 * </p>
 */
public class HelpPageProvider
{

    /**
     * the locale used for search
     */
    private Locale locale;

    /**
     * the repository
     */
    private HelpManager repository;

    /**
     * <p>
     * constructor with core needed information
     * </p>
     * 
     * @param locale for search
     * @param repository help repository
     */
    public HelpPageProvider( Locale locale, HelpManager repository )
    {
        this.repository = repository;
        // A null locale is rejected before indexLocale runs, but the repository is already
        // assigned.
        if( locale == null )
        {
            throw new IllegalArgumentException( "given user locale must not be null" );
        }
        this.locale = locale;
        // Every new provider calls indexLocale for its locale during construction.
        repository.indexLocale( locale );
    }

    /**
     * <p>
     * provides help pages
     * </p>
     * 
     * @return for the help page provider initialized locale
     */
    public List<HelpPage> getHelpPages()
    {
        return repository.getHelpPages( locale );
    }

    /**
     * <p>
     * provides page content by url
     * </p>
     * 
     * @param url the url to the page
     * @return the content
     * @throws IOException if an exception occurs while reading page
     */
    public String getPageContent( String url ) throws IOException
    {
        if( url == null )
        {
            throw new IllegalArgumentException( "given url must not be null" );
        }
        // The argument is passed on unchanged; HelpSearchCache passes page keys here, not URLs.
        return repository.getPlainText( url, locale );
    }
}
