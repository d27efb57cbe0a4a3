package com.inet.help.util;

import com.inet.help.HelpManager;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.servlet.ClientLocale;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Caches the help page tree title content.
 */
public class HelpTreeContentServer
{
    /**
     * Serve the URLs of all help pages, one per line.
     * 
     * @param request the request
     * @param response the response
     * @param helpPageRepository repository of the help pages
     * @throws IOException forwarded from AngularContentService
     */
    public static void serve( HttpServletRequest request, HttpServletResponse response, HelpManager helpPageRepository ) throws IOException
    {
        StringBuilder buf = new StringBuilder();
        // The base URL is made from the server port and context path of the current request.
        // The page tree is taken in the thread's client locale.
        appendPages( buf, HelpPageContentPatcher.toHelpBaseURL( ProxyHttpServletRequest.getHttpServerPort( request ) + request.getContextPath() ), helpPageRepository.getHelpPageTree( ClientLocale.getThreadLocale() ) );
        // Served as UTF-8 bytes, stamped with the current time on every call.
        AngularContentService.serveStaticContent( request, response, new ByteArrayInputStream( buf.toString().getBytes( "UTF-8" ) ), System.currentTimeMillis(), "text/plain", false );
    }

    /**
     * Depth-first: each page's line comes before the lines of its children. A line is base URL +
     * key + sanitized title. getChildPages must not return null.
     */
    private static void appendPages( StringBuilder buf, String replaceHostInURL, List<InternalHelpPage> list )
    {
        for( InternalHelpPage rd : list )
        {
            buf.append( replaceHostInURL ).append( rd.getKey() ).append( HelpPageFunctions.sanitizeHelpPageTitle( rd.getTitle(), rd.getKey() ) ).append( "\n" );
            appendPages( buf, replaceHostInURL, rd.getChildPages() );
        }
    }

}
