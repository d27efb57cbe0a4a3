/*
 * Swaps `abbr` placeholders reading INETAPP for the application name, which is looked up once from
 * the server's ApplicationDescription and then kept on this instance.
 */
package com.inet.help.content.processing;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Replace the abbr with the application name. Must be running on the server.
 *
 *
 */
public class ApplicationNameProcessor implements HelpPageContentProcessor
{
    private String applicationName;

    @Override
    public void process( String key, Document document, List<HelpPage> intermediateHelpPages, Locale requestLocale )
    {
        // The lookup runs only on the first call, so it needs a running server plugin manager.
        if( applicationName == null )
        {
            applicationName = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getApplicationName();
        }
        for( Element abbr : document.getElementsByTag( "abbr" ) )
        {
            // Empty `abbr` tags cannot hold the placeholder.
            if( abbr.childNodeSize() == 0 )
            {
                continue;
            }
            Node child = abbr.childNode( 0 );
            // Matches only when the first child is exactly a TextNode whose trimmed text is
            // INETAPP. Other children of that `abbr` are dropped by the replacement below.
            if( child.getClass().equals( TextNode.class ) && ((TextNode)child).text().trim().equals( "INETAPP" ) )
            {
                abbr.replaceWith( new TextNode( applicationName ) );
            }
        }
    }

}
