/*
 * Expands every abbr element whose first child is a plain text node reading LIST-OF-HELP-PAGES
 * into a bulleted list of links to the child pages of the pages passed in as otherDocuments.
 * process finds the markers and builds the lists. collectChildPages gathers the children once per
 * call, drops those the registry reports as inaccessible, merges duplicates by key and fills in
 * missing titles and URLs. The registry given to the constructor serves both the access check and
 * the title lookup.
 */
package com.inet.help.content.merge;

import com.inet.help.HelpRegistry;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;

/**
 * Replaces all ABBR with text LIST-OF-HELP-PAGES with a list of the child pages
 */
public class HelpPageListProcessor implements HelpPageContentProcessor
{
    /**
     * Registry used to check page access and, when a child page has no title, to look up the
     * registered page with the same key.
     */
    private HelpRegistry pageStore;

    /**
     * Creates the processor
     * 
     * @param pageStore the page store
     */
    public HelpPageListProcessor( HelpRegistry pageStore )
    {
        this.pageStore = pageStore;
    }

    @Override
    public void process( String pageKey, Document document, List<HelpPage> otherDocuments, Locale pageLocale )
    {
        // Built on the first marker and reused for every further marker in the same document, so
        // the child pages are collected at most once per call.
        List<HelpPage> listCache = null;

        for( Element abbr : document.getElementsByTag( "abbr" ) )
        {
            if( abbr.childNodeSize() == 0 )
            {
                continue;
            }
            Node child = abbr.childNode( 0 );
            // Exact class match: only a plain TextNode first child counts, and the trim ignores
            // surrounding whitespace.
            if( child.getClass().equals( TextNode.class ) && ((TextNode)child).text().trim().equals( "LIST-OF-HELP-PAGES" ) )
            {
                Element liList = new Element( Tag.valueOf( "ul" ), "" );
                if( listCache == null )
                {
                    listCache = collectChildPages( otherDocuments );
                }
                for( HelpPage page : listCache )
                {
                    Element listItem = liList.appendElement( "li" );
                    Element link = listItem.appendElement( "a" );
                    link.attr( "href", page.getUrl() );
                    link.text( page.getTitle() );
                }
                // With no accessible child pages, a single li with class error carries the
                // localized message, so the replacement list is never empty.
                if( liList.childNodeSize() == 0 )
                {
                    Element listItem = liList.appendElement( "li" );
                    listItem.addClass( "error" );
                    listItem.text( HelpServerPlugin.MSG.getMsg( "noSubListPagesAvaialble" ) );
                }
                abbr.replaceWith( liList );
            }
        }
    }

    /**
     * Collects all child pages of the given pages. It honors the location settings to filter the result.
     * 
     * @param parentPages the list of pages to get the sub pages
     * @return the unsorted list of all unique subpages
     */
    private List<HelpPage> collectChildPages( List<HelpPage> parentPages )
    {
        List<HelpPage> childPages = new ArrayList<>();

        for( HelpPage parentPage : parentPages )
        {
            for( HelpPage childPage : parentPage.getChildPages() )
            {
                // The cast needs every child page to be an InternalHelpPage; pages the registry
                // reports as inaccessible are left out of the list entirely.
                if( !pageStore.isAccessible( (InternalHelpPage)childPage ) )
                {
                    continue;
                }

                // The linear search by key keeps only the first page per key; a later duplicate
                // only fills in a title or URL that the first one lacks.
                Optional<HelpPage> keyPage = childPages.stream().filter( p -> p.getKey().equals( childPage.getKey() ) ).findFirst();
                if( keyPage.isPresent() )
                {
                    HelpPage existingPage = keyPage.get();
                    if( existingPage.getTitle() == null )
                    {
                        existingPage.setTitle( childPage.getTitle() );
                    }
                    if( existingPage.getUrl() == null )
                    {
                        existingPage.setUrl( childPage.getUrl() );
                    }
                }
                else
                {
                    // A fresh InternalHelpPage is stored, so the titles and URLs set below change
                    // this copy and not the parent's child page.
                    childPages.add( new InternalHelpPage( childPage.getKey(), childPage.getUrl(), childPage.getTitle() ) );
                }
            }
        }
        // Filled only on the first page that still has no title, so a list where every page has a
        // title never queries the registry.
        List<InternalHelpPage> registeredPages = new ArrayList<>();
        childPages.stream().forEach( page -> {
            if( page.getTitle() == null )
            {
                if( registeredPages.isEmpty() )
                {
                    registeredPages.addAll( pageStore.getAllHelpPages( ClientLocale.getThreadLocale() ) );
                }
                InternalHelpPage registeredPage = HelpPageFunctions.findPageByKey( page.getKey(), registeredPages );
                if( registeredPage != null )
                {
                    page.setTitle( registeredPage.getTitle() );
                }
                else
                {
                    //fallback without localization: derive the title from the key
                    String name = page.getKey().replace( '-', ' ' );
                    // Capitalizes the first letter of each word, umlauts included: key
                    // my-page-name becomes my page name and then My Page Name.
                    Matcher m = Pattern.compile( "(^| )[a-zäöü]" ).matcher( name );
                    while( m.find() )
                    {
                        name = name.replaceFirst( m.group(), m.group().toUpperCase() );
                    }
                    page.setTitle( name );
                }
            }
            if( page.getUrl() == null )
            {
                // Runs after the title step, so the URL is built from the final title, whether it
                // came from the page, the registry or the key.
                page.setUrl( HelpPageFunctions.sanitizedHelpPageURL( page.getTitle(), page.getKey() ) );
            }
        } );
        return childPages;
    }

}
