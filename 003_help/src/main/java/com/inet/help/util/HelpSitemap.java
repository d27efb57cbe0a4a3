/*
 * Serves a plain-text sitemap with one absolute URL per line for every help page, each parent
 * listed before its children. The text is cached in static fields keyed by thread locale plus base
 * URL. A request with a different key rebuilds the text and replaces the single cached entry, so
 * requests that alternate between keys rebuild every time. Building and reading happen under the
 * class lock, so cachedContent and cachedKey always change together.
 */
package com.inet.help.util;

import com.inet.help.HelpManager;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.servlet.ClientLocale;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Generates a site map of the help pages.
 */
public class HelpSitemap {

    /**
     * Built on a call and reused by later calls with the same locale, host, port and context path.
     */
    private static String cachedContent;

    /**
     * The locale and base URL that cachedContent was built for.
     */
    private static String cachedKey;
    
 
    public static void serve( HttpServletRequest request, HttpServletResponse response, HelpManager helpRepository ) throws IOException {
        // The base URL is derived from the server and port reported for the request plus the
        // context path.
        String baseUrl = HelpPageContentPatcher.toHelpBaseURL( ProxyHttpServletRequest.getHttpServerPort( request ) +request.getContextPath() );
        // The key joins the locale string, a bar and the base URL; a change in either part forces
        // a rebuild.
        String key = ClientLocale.getThreadLocale() + "|" + baseUrl;
        String content;
        synchronized( HelpSitemap.class ) {
            // cachedContent is null only before the first build, so the first call always builds.
            if(cachedContent == null || !key.equals( cachedKey )) {
                StringBuilder sb = new StringBuilder();
                appendPages(sb, baseUrl, helpRepository.getAllHelpPages( ClientLocale.getThreadLocale() ));
                cachedContent = sb.toString();
                cachedKey = key;
            }
            content = cachedContent;
        }
        // The content is encoded as UTF-8 and served as text/plain, with the current time passed
        // on every response even when the cached text is reused.
        AngularContentService.serveStaticContent( request, response, new ByteArrayInputStream( content.getBytes( "UTF-8" ) ), System.currentTimeMillis(), "text/plain", false );
    }
    
    /**
     * Recurses depth first, so each page's line is followed directly by its children's lines; for
     * a page A with child B the output is A's line and then B's line.
     */
    private static void appendPages(StringBuilder sb, String baseUrl, List<InternalHelpPage> pages) {
        for(InternalHelpPage p : pages) {
            sb.append( baseUrl ).append( HelpPageFunctions.sanitizedHelpPageURL(p.getTitle(), p.getKey()) ).append( '\n' );
            appendPages(sb, baseUrl, p.getChildPages());
        }
    }
}
