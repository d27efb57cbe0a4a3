/*
 * Replaces each abbr element whose first child is a plain text node reading INETAPP with a text
 * node holding the application name.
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
 * Replaces all ABBR with text INETAPP with the application name
 */
public class ApplicationNameProcessor implements HelpPageContentProcessor
{

    /**
     * Read from ApplicationDescription on the first process call and kept for the lifetime of the
     * processor.
     */
    private String applicationName = null;

    @Override
    public void process( String pageKey, Document document, List<HelpPage> otherDocuments, Locale pageLocale )
    {
        if( applicationName == null )
        {
            ApplicationDescription applicationDescription = ApplicationDescription.get();
            applicationName = applicationDescription.getApplicationName();
        }

        for( Element abbr : document.getElementsByTag( "abbr" ) )
        {
            if( abbr.childNodeSize() == 0 )
            {
                continue;
            }
            Node child = abbr.childNode( 0 );
            // Only an exact TextNode first child matches, and the abbr becomes plain text, so no
            // markup remains around the name.
            if( child.getClass().equals( TextNode.class ) && ((TextNode)child).text().trim().equals( "INETAPP" ) )
            {
                abbr.replaceWith( new TextNode( applicationName ) );
            }
        }
    }
}
