package com.inet.help.pagecache;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.HelpSetDescriptor;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.xml.sax.SAXException;

/**
 * Import Pages from a Help Set information
 *
 */
public final class DokuWikiImport
{
    /**
     * Top-level pages of the ToC and pages that are only found in the Map file.
     */
    private List<InternalHelpPage> pages = new ArrayList<>();

    /**
     * Map containing all pages of the ToC and Map file by key
     */
    private Map<String, InternalHelpPage> pagesByKey = new HashMap<>();

    /**
     * This map fills during reading the Map file and is used to resolve alternative keys.
     */
    private Map<String, HashSet<String>> keysByUrl = new HashMap<>();

    private String pagePrefix;

    /**
     * Created by Importer classes.
     */
    DokuWikiImport()
    {
    }

    /**
     * Reads ToC, Map and fill embedded page data models.
     *
     * @param source files of the helpset
     * @throws HelpLoadException if files could not be loaded or parsed.
     */
    public void importHelpSet( HelpSetDescriptor source ) throws HelpLoadException
    {
        // Must be set before parseMapFile, which prepends it to every map URL.
        this.pagePrefix = source.getPagePackage();
        try
        {
            // The order matters. ToC pages must be registered before the map is read, so setUrl
            // finds them and creates pages only for keys missing from the ToC. Alternatives and
            // titles both need the URLs from the map.
            parseTocFile( source.getTocUrl() );
            for( InternalHelpPage entry : pages )
            {
                // A duplicate key raises IllegalStateException. It is not caught below, so it
                // reaches the caller unwrapped.
                registerPage( entry );
            }
            parseMapFile( source.getMapUrl() );
            markAlternatives();
            resolveTitles();
        }
        catch( IOException | SAXException e )
        {
            throw new HelpLoadException( e );
        }
    }

    /**
     * Resolve title from title of alternative key.
     */
    private void resolveTitles()
    {
        for( InternalHelpPage page : pagesByKey.values() )
        {
            if( ( page.getTitle() == null || page.getTitle().isEmpty() ) && page.getUrl() != null )
            {
                //set title from other keys
                HashSet<String> keysByUrl = this.keysByUrl.get( page.getUrl() );
                // At least two keys must share the URL, the page's own and one other.
                if( keysByUrl != null && keysByUrl.size() >= 2 )
                {
                    for( String otherKey : keysByUrl )
                    {
                        if( otherKey.equals( page.getKey() ) )
                        {
                            continue;
                        }

                        // try to resolve the title from a similar pages key... may result in the wrong title
                        InternalHelpPage otherPage = pagesByKey.get( otherKey );
                        if( otherPage.getTitle() != null )
                        {
                            page.setTitle( otherPage.getTitle() );
                            // The first other key with a title wins. HashSet order is unspecified,
                            // so with several candidates the chosen title can vary.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Register the page and its child pages by key.
     *
     * @param entry pagemodel
     */
    private void registerPage( InternalHelpPage entry )
    {
        String key = entry.getKey();
        if( pagesByKey.containsKey( key ) )
        {
            // Keys must be unique across the whole ToC tree, including nested entries.
            throw new IllegalStateException( String.format( "Page (%s) already exists and cannot be added again. It already exists at (%s) ",
                    entry.toString(), pagesByKey.get( key ).toString() ) );
        }
        pagesByKey.put( key, entry );
        for( HelpPage pageChild : entry.getChildPages() )
        {
            // The cast holds because the ToC parser creates an InternalHelpPage for every tocitem.
            registerPage( (InternalHelpPage)pageChild );
        }
    }

    /**
     * Creates help pages from a ToC xml structure.
     *
     * @throws IOException Parsing of a xml file went wrong.
     * @throws SAXException Parsing of a xml file went wrong.
     *
     * @param tocFile the toc file to parse
     */
    void parseTocFile( final URL tocFile ) throws IOException, SAXException
    {
        Digester tocParser = new Digester();
        // Only top-level tocitems reach this root. addSetNext hands nested tocitems to the addPage
        // of their parent page on the stack.
        tocParser.push( new DigesterTocRoot() );

        // create a new InternalHelpPage objekt for every tocitem element
        tocParser.addObjectCreate( "*/tocitem", InternalHelpPage.class );
        // add the key and title as attribut to the object
        tocParser.addSetProperties( "*/tocitem", new String[] { "target", "text" }, new String[] { "key", "title" } );
        //call addPage of the parent for every object
        tocParser.addSetNext( "*/tocitem", "addPage" );

        tocParser.parse( tocFile );
    }

    /**
     * Helper class for xml parsing. Every top-level page will be added in the page list.
     *
     */
    public final class DigesterTocRoot
    {
        public void addPage( InternalHelpPage child )
        {
            // Called reflectively by Digester, so the name and the public access must stay.
            pages.add( child );
        }
    }

    /**
     * Creates map of help pages with keys to url from a Map xml structure.
     *
     * @param mapFile to be parsed
     * @throws IOException if file could not be loaded.
     * @throws SAXException if the xml file could not be parsed or contains invalid data.
     */
    private void parseMapFile( final URL mapFile ) throws IOException, SAXException
    {
        Digester mapParser = new Digester();
        mapParser.push( new DigesterMapRoot() );

        // Call the function 'setUrl' with the two parameters. The first parameter comes from the attribut 'target' and the second from the attribut 'url'.
        // They are used by mapParser to call the function 'setUrl' for every tag.
        mapParser.addCallMethod( "*/mapID", "setUrl", 2, new Class[] { String.class, String.class } );
        mapParser.addCallParam( "*/mapID", 0, "target" );
        mapParser.addCallParam( "*/mapID", 1, "url" );

        mapParser.parse( mapFile );
    }

    List<InternalHelpPage> getPages()
    {
        return pages;
    }

    /**
     * Helper class for xml parsing. Sets the url of every mapped page; pages missing in the ToC will be added in the page list.
     *
     */
    public final class DigesterMapRoot
    {
        public void setUrl( String key, String url )
        {
            // A ToC page gets its URL here. A key mapped twice keeps the last URL but stays listed
            // under both URLs in keysByUrl.
            InternalHelpPage temp = pagesByKey.get( key );

            if( temp == null )
            {
                HelpServerPlugin.LOGGER
                        .debug( String.format( "Page with key %s is not included in ToC and will only be accessable by a link.", key ) );
                // Pages known only from the map have no title. They are added at top level and
                // reachable by key or link.
                temp = new InternalHelpPage( key, null );
                pagesByKey.put( key, temp );
                pages.add( temp );
            }
            // Avoids a double slash. Prefix "help/" with "/a.html" gives "help/a.html"; an empty
            // prefix keeps the leading slash.
            if( pagePrefix.endsWith( "/" ) && url.startsWith( "/" ) )
            {
                url = url.substring( 1 );
            }
            url = pagePrefix + url;
            temp.setUrl( url );
            HashSet<String> hashSet = keysByUrl.get( url );
            if( hashSet == null )
            {
                hashSet = new HashSet<>();
                keysByUrl.put( url, hashSet );
            }
            hashSet.add( key );
        }
    }

    /**
     *  Load pages which are not visible in ToC and add them as alternatives to the corresponding visible page.
     */
    private void markAlternatives()
    {
        for( InternalHelpPage page : pagesByKey.values() )
        {
            // Only hidden pages with a URL are considered. The flag is set only when a visible
            // page shares that URL.
            if( !page.showInToc() && page.getUrl() != null )
            {
                page.setAlternative( addAlternativeKey( page.getKey(), page.getUrl() ) );
            }
        }
    }

    /**
     *  Load pages which are not visible in ToC and add them to the corresponding visible page, return true if alternative key was added.
     *
     *  @param alternativeKey key of the current HelpPpage to be added
     *  @param url url of the current HepPage
     *  @return true if alternative key was added
     */
    private boolean addAlternativeKey( String alternativeKey, String url )
    {
        for( InternalHelpPage page : pagesByKey.values() )
        {
            String pageUrl = page.getUrl();
            if( pageUrl != null )
            {
                // The first visible page in HashMap order that has the same URL and a different
                // key receives the alternative key. Other such pages do not.
                if( pageUrl.equals( url ) && page.showInToc() && !page.getKey().equals( alternativeKey ) )
                {
                    page.getAlternativeKeys().add( alternativeKey );
                    return true;
                }
            }
        }
        return false;
    }
}
