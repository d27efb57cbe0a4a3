/*
 * Replaces each abbr element whose first child is a text node reading LIST-OF-HELP-PAGES, ignoring
 * surrounding whitespace, with a ul of links to the visible child pages of the given pages.
 * collectSubPages builds the sub-page list at most once per process call, and it is reused for
 * every marker. It merges child pages by key, then fills missing titles from the manager's full
 * page list or from the key, and missing URLs from the title and key. The HelpManager passed to
 * the constructor decides visibility and serves the page lookup.
 */
package com.inet.help.content.merge;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;

/**
 * A processor that replaces a 'LIST-OF-HELP-PAGES' Identifier with a List of linked pages.
 *
 */
public class SubPageListProcessor implements HelpPageContentProcessor
{

    private HelpManager component;

    /**
     * Create new processor
     * @param component the manager
     */
    public SubPageListProcessor( HelpManager component )
    {
        this.component = component;
    }
    
    @SuppressWarnings( "unchecked" )
    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document doc, @Nonnull List<HelpPage> links, @Nonnull Locale locale )
    {
        // Stays null until the first marker is found, so a document without a marker never
        // collects sub-pages.
        List<HelpPage> structure = null;
        Element listPage;

        for( Element searchTokenAbbrTag : doc.getElementsByTag( "abbr" ) )
        {
            // An abbr element with no child nodes cannot hold the marker.
            if( searchTokenAbbrTag.childNodeSize() == 0 )
            {
                continue;
            }
            final Node child = searchTokenAbbrTag.childNode( 0 );
            // The class must be exactly TextNode, not a subclass, and only the first child node is
            // checked.
            if( child.getClass().equals( TextNode.class ) && ( ( TextNode )child ).text().trim().equals( "LIST-OF-HELP-PAGES" ) )
            {
                listPage = new Element( Tag.valueOf( "ul" ), "" );

                if( structure == null )
                {
                    structure = collectSubPages( links, locale );
                }
                // Counts the collected pages per title. Every title seen more than once is logged,
                // once per marker, but all pages are still listed.
                List<String> duplicateChilds = structure.stream()// find duplicates
                                                        .collect( Collectors.groupingBy( HelpPage::getTitle,
                                                                                         Collectors.counting() ) )
                                                        .entrySet()
                                                        .stream()
                                                        .filter( e -> e.getValue() > 1 )
                                                        .map( e -> e.getKey() )
                                                        .collect( Collectors.toList() );
                if( !duplicateChilds.isEmpty() )
                {
                    HelpServerPlugin.LOGGER.error( "There are multiple duplicate Sub-Pages in the list of '" + helpKey + "': "
                                                   + String.join( ", ", duplicateChilds ) );
                }

                for( HelpPage hp : structure )
                {
                    Element li = listPage.appendElement( "li" );
                    Element a = li.appendElement( "a" );
                    a.attr( "href", hp.getUrl() );
                    a.text( hp.getTitle() );
                }
                if( listPage.childNodeSize() == 0 ) //if there are no sub pages there should still be a note
                {
                    Element li = listPage.appendElement( "li" );
                    li.addClass( "error" );
                    li.text( HelpServerPlugin.MSG.getMsg( "noSubListPagesAvaialble" ) );
                }
                searchTokenAbbrTag.replaceWith( listPage );
            }
        }
    }

    private List<HelpPage> collectSubPages( List<HelpPage> pages, Locale locale )
    {
        final List<HelpPage> subPages = new ArrayList<>();
        // Entries keep the order in which their keys first appear across all parent pages.
        for( HelpPage page : pages )
        {
            for( HelpPage childPage : page.getChildPages() )
            {
                // Internal pages the manager reports as not visible are left out; pages of any
                // other type are kept.
                if( childPage instanceof InternalHelpPage && !component.isPageVisible( (InternalHelpPage)childPage ) )
                {
                    continue;
                }
                Optional<HelpPage> parentContainerEntryResult = //Search if parent container is already in the list
                                                               subPages.stream()
                                                                            .filter( p -> p.getKey()
                                                                                           .equals( childPage.getKey() ) )
                                                                            .findFirst();
                // Pages sharing a key are merged into the first entry. A missing title or URL is
                // taken from the first later page that has one, and everything else of the later
                // page is dropped.
                if( parentContainerEntryResult.isPresent() )
                {
                    HelpPage parentContainer = parentContainerEntryResult.get();
                    if( parentContainer.getTitle() == null )//Fill unsolved parent container
                    {
                        parentContainer.setTitle( childPage.getTitle() );
                    }
                    if( parentContainer.getUrl() == null )
                    {
                        parentContainer.setUrl( childPage.getUrl() );
                    }
                }
                else if( childPage instanceof InternalHelpPage )
                {
                    subPages.add( ( ( InternalHelpPage )childPage ).duplicate() );
                }
                else
                {
                    // Pages of other types are rebuilt as InternalHelpPage with the same key, URL
                    // and title.
                    subPages.add( new InternalHelpPage( childPage.getKey(), childPage.getUrl(), childPage.getTitle() ) );
                }
            }
        }

        ArrayList<InternalHelpPage> startPages = new ArrayList<>();
        subPages.stream().forEach( entry -> {
            if( entry.getTitle() == null ) //Search for an entry with this key in all help pages and take its title
            {
                // The full page list is loaded only when some entry lacks a title, and at most
                // once as long as the loaded list is not empty.
                if( startPages.isEmpty() )
                {
                    startPages.addAll( component.getAllHelpPages( locale ) );
                }
                InternalHelpPage result = HelpPageFunctions.findPageByKey( entry.getKey(), startPages );
                if( result != null )
                {
                    entry.setTitle( result.getTitle() );
                }
                else
                {
                    // Fallback title built from the key: hyphens become spaces, and each word
                    // starting with a lowercase letter, including ä, ö or ü, gets that letter
                    // upper-cased, e.g. "user-settings" becomes "User Settings".
                    String sub = entry.getKey().replace( '-', ' ' );
                    Matcher m = Pattern.compile( "(^| )[a-zäöü]" ).matcher( sub ); //$NON-NLS-1$
                    while( m.find() )
                    {
                        sub = sub.replaceFirst( m.group(), m.group().toUpperCase() );
                    }
                    entry.setTitle( sub );
                }
            }
            // Runs after the title step, so a URL built here uses the title just found or derived.
            if( entry.getUrl() == null ) //Build the url from the title and the key
            {
                entry.setUrl( HelpPageFunctions.sanitizedHelpPageURL( entry.getTitle(), entry.getKey() ) );
            }
        } );
        return subPages;
    }

}
