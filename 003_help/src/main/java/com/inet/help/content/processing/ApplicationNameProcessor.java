package com.inet.help.content.processing;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * This processor replaces the abbreviation for the application name "INETAPP" with the real application name.
 */
public class ApplicationNameProcessor implements HelpPageContentProcessor
{
    private String applicationName = null;

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages, @Nonnull Locale locale )
    {
        // The name is fetched once and reused for every page this instance processes.
        if( applicationName == null )
        {
            applicationName = ApplicationDescription.get().getApplicationName();
        }
        Elements abbrs = helpPage.getElementsByTag( "abbr" );
        for( Element abbr : abbrs )
        {
            if( abbr.childNodeSize() == 0 )
            {
                continue;
            }
            Node node = abbr.childNode( 0 );
            // An empty abbr is skipped above. The exact class match excludes
            // subclasses of TextNode.
            if( node.getClass().equals( TextNode.class ) && ((TextNode)node).text().trim().equals( "INETAPP" ) )
            {
                abbr.replaceWith( new TextNode( applicationName ) );
            }
        }
    }
}
