package com.inet.help.util;

import com.inet.help.HelpManager;
import com.inet.help.HelpPageUtil;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.servlet.ClientLocale;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpIndexServlet
{
    
    /**
     * Answers with one line per help page URL, as built by appendPages.
     */
    public static void serveIndex( HttpServletRequest request, HttpServletResponse response, HelpManager helpManager)
            throws IOException
    {
        // The content is built from this request's host, port, context path and thread
        // locale, so each request gets the index for its own locale and host.
        StringBuilder builder = new StringBuilder();
        appendPages(builder,  HelpPageContentPatcher.toHelpBaseURL(ProxyHttpServletRequest.getHttpServerPort(request) + request.getContextPath()),helpManager.getRootPagesForLocale(ClientLocale.getThreadLocale()));
        String content = builder.toString();
        
        // The current time is passed as the modification time on every call.
        AngularContentService.serveStaticContent(request, response, new ByteArrayInputStream(content.getBytes("UTF-8")), System.currentTimeMillis(), "text/plain", false);
    }

    /**
     * Appends one line with the URL of each page and, recursively, of its child pages.
     */
    private static void appendPages( StringBuilder builder, String baseUrl, List<InternalHelpPage> pages )
    {
        // Pages are listed depth first, each page before its children; the recursion goes as deep
        // as the page tree.
        for(InternalHelpPage page : pages)
        {
            builder.append(baseUrl).append(page.getKey()).append(HelpPageUtil.toPageUrl(page.getTitle(), page.getKey())).append("\n");
            appendPages(builder, baseUrl, page.getChildPages());
        }
    }

}
