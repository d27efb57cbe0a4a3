/*
 * Replaces each abbr element whose first child is a plain text node reading PRODUCT-EMAIL with a
 * mailto link that shows the application's default support address.
 */
package com.inet.help.content.processing;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Replaces all ABBR with text PRODUCT-EMAIL with application specific email address
 */
public class ProductEmailProcessor implements HelpPageContentProcessor
{

    /**
     * Fetched from ApplicationDescription on the first process call and reused for every later
     * call.
     */
    private String supportAddress = null;

    @Override
    public void process( String pageKey, Document document, List<HelpPage> otherDocuments, Locale pageLocale )
    {
        if( supportAddress == null )
        {
            ApplicationDescription applicationDescription = ApplicationDescription.get();
            supportAddress = applicationDescription.getDefaultSupportAddress();
        }

        for( Element abbr : document.getElementsByTag( "abbr" ) )
        {
            if( abbr.childNodeSize() == 0 )
            {
                continue;
            }
            Node child = abbr.childNode( 0 );
            if( child.getClass().equals( TextNode.class ) && ((TextNode)child).text().trim().equals( "PRODUCT-EMAIL" ) )
            {
                // The same address serves as the visible text, the title attribute and the mailto
                // target.
                Element element = new Element( "a" );
                element.appendText( supportAddress );
                element.attr( "href", "mailto:" + supportAddress );
                element.attr( "title", supportAddress );
                element.attr( "class", "mail" );
                abbr.replaceWith( element );
            }
        }
    }
}
