package com.inet.help.service;

import com.inet.help.HelpManager;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.HelpPageSearchServiceDescription;
import com.inet.help.model.HelpSearchServiceResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Angular service to search in the help pages.
 *
 */
public class HelpSearchService extends ServiceMethod<StringWrapped, HelpSearchServiceResult>
{
    private HelpManager pageRepository;

    /**
     * Create a new service.
     * 
     * @param pageRepository a page manager to access the pages
     */
    public HelpSearchService( HelpManager pageRepository )
    {
        this.pageRepository = pageRepository;
    }

    /**
     * Search in plain text of the help pages aka get the help page titles of matched pages.
     * 
     * @param req HttpServlet request
     * @param rsp HttpServlet response
     * @param searchTerm the string of the search term
     * @return the matched pages with the search term and the searchable tokens
     */
    public HelpSearchServiceResult search( HttpServletRequest req, HttpServletResponse rsp, StringWrapped searchTerm )
    {
        Locale clientLocale = ClientLocale.getThreadLocale();
        // The search runs in the locale bound to the current thread. searchTerm itself must not be
        // null.
        HelpSearchResult helpSearchResult = pageRepository.search( clientLocale, searchTerm.getData() );
        List<HelpSearchRecord> helpPageRecords = helpSearchResult.getHelpPageRecords();
        // Keeps the order of the records from the search result.
        List<HelpPageSearchServiceDescription> searchResult = helpPageRecords.stream().map( ( record ) -> toDescription( record ) ).collect( Collectors.toList() );
        // The response echoes the raw search text together with the searchable tokens of the
        // result.
        return new HelpSearchServiceResult( searchResult, searchTerm.getData(), helpSearchResult.getSearchableTokens() );
    }

    /**
     * Converts a search record to a description with the encoded URL path of the page.
     * 
     * @param record the search record
     * @return the description
     */
    private HelpPageSearchServiceDescription toDescription( HelpSearchRecord record )
    {
        String key = record.getKey();
        // The path is the key followed by the sanitized title, URL-path encoded. Colons are
        // escaped afterwards so the '%' of "%3A" is not encoded a second time.
        return HelpPageSearchServiceDescription.from( record, EncodingFunctions.encodeUrlPath( key + HelpPageFunctions.sanitizeHelpPageTitle( record.getPageTitle(), record.getKey() ) ).replace( ":", "%3A" ) );
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodName()
     */
    @Override
    public String getMethodName()
    {
        return "search";
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodType()
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#invoke(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
     */
    @Override
    public Object invoke( HttpServletRequest req, HttpServletResponse rsp, Object parameter ) throws IOException
    {
        // A null parameter fails in search() when getData is called; any other type throws
        // ClassCastException.
        return search( req, rsp, (StringWrapped)parameter );
    }

}
