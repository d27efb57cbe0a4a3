package com.inet.help.content.merge;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.help.HelpPage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Merge a List of pages into one document
 *
 */
public class PageMerger
{

    /**
     * Only double-quoted values are rewritten. Group 1 includes the '=', e.g. "src=".
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile( "(href=|src=|srcset=)\"([^\"]+)\"" );

    /**
     * Raw Comparable: compareTo casts, so only PageEntry objects may be compared. Entries sort by
     * heading level, then by load order.
     */
    private static class PageEntry implements Comparable
    {

        private HelpPage page;

        private String content;

        private String header;

        private String body;

        private String footer;

        private int headingLevel;

        private int index;

        /**
         * Compare with another page entry by headingLevel and index
         * 
         * @param other the page to compare
         * @return 0 if level and index are the same, a negative value if this entry comes first, else a positive value
         */
        public int compareOrder( PageEntry other )
        {
            // Both fields are non-negative, so the subtraction cannot overflow, even with
            // Integer.MAX_VALUE.
            int diff = headingLevel - other.headingLevel;
            if( diff != 0 )
            {
                return diff;
            }
            return index - other.index;
        }

        @Override
        public int compareTo( Object o )
        {
            return compareOrder( (PageEntry)o );
        }
    }

    /**
     * Merges the html content of pages.
     * 
     * @param pages a List with pages
     * @return the merged html as a string.
     */
    @Nonnull
    public static String mergeContent( List<HelpPage> pages, HelpManager helpManager )
    {
        List<PageEntry> entries = loadEntries( pages, helpManager );
        // A single page only has its links rewritten. It is not split, so the dokuwiki and
        // inet_footer divs are not required.
        if( entries.size() == 1 )
        {
            return rewriteLinks( entries.get( 0 ) );
        }
        else if( entries.size() == 0 )
        {
            // Happens when every page had no URL or failed to load.
            throw new IllegalStateException( "No pages have content!" );
        }
        prepareEntries( entries );

        return assemblePage( entries );
    }

    /**
     * Load the pages
     * 
     * @param pages the Pages
     * @return the page entries
     */
    private static List<PageEntry> loadEntries( List<HelpPage> pages, HelpManager helpManager )
    {
        List<PageEntry> entries = new ArrayList<>( pages.size() );
        // Counts only loaded pages, giving the tie-breaker for equal heading levels.
        int index = 0;
        for( HelpPage hp : pages )
        {
            String resourceName = hp.getUrl();
            if( resourceName == null )
            {
                continue;
            }
            String content = null;
            try
            {
                content = readResource( resourceName, helpManager );
                HelpServerPlugin.LOGGER.debug( "Help Page content after Loading from Plugin: " + content );
            }
            catch( IOException ex )
            {
                // A missing page is logged and left out; the merge goes on with the rest.
                HelpServerPlugin.LOGGER.error( "Help Page not found: " + ex.getLocalizedMessage() );
                continue;
            }
            PageEntry nextEntry = new PageEntry();
            nextEntry.content = content;
            nextEntry.page = hp;
            nextEntry.index = index++;

            entries.add( nextEntry );
        }
        return entries;
    }

    /**
     * Read the content of a resources path of a ServerPlugin.
     * 
     * @param resourceName the resource name
     * @return the content as String
     * @throws IOException if content cannot be loaded
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "The URL is created from resource names residing in the given plugin component." )
    private static String readResource( String resourceName, HelpManager helpManager ) throws IOException
    {
        URL url = helpManager.getResource( resourceName );
        if( url == null )
        {
            throw new FileNotFoundException( resourceName );
        }
        try( InputStream is = url.openStream() )
        {
            // Always decoded as UTF-8, whatever charset the page declares.
            return IOFunctions.readString( is, StandardCharsets.UTF_8 );
        }

    }

    /**
     * Read the content of each page, rewrite paths and create some util data.
     * 
     * @param entries entries data
     */
    private static void prepareEntries( List<PageEntry> entries )
    {
        for( PageEntry entry : entries )
        {
            String modifiedContent = rewriteLinks( entry );
            splitSections( entry, modifiedContent );
            extractHeadingLevel( entry );
        }
    }

    /**
     * Detect the first heading in the body to get sortable entry data
     * 
     * @param entry the entry page info
     */
    private static void extractHeadingLevel( PageEntry entry )
    {
        // The first <hN anywhere in the body sets the level, e.g. "<h2 id=x>" gives 2, so h1 pages
        // sort before h2 pages.
        Matcher m = Pattern.compile( "\\<h(\\d+).*\\>" ).matcher( entry.body ); //$NON-NLS-1$
        if( m.find() )
        {
            entry.headingLevel = Integer.valueOf( m.group( 1 ) );
        }
        else
        {
            // pages without heading are sorted last
            entry.headingLevel = Integer.MAX_VALUE;
        }
    }

    /**
     * Rewrite relative urls to paths relative to the page's folder
     * 
     * @param entry the entry with page info
     * @return rewritten string
     */
    private static @Nonnull String rewriteLinks( PageEntry entry )
    {
        String pageUrl = entry.page.getUrl();
        // Example: "/docs/admin/page.html" gives pathOfPage "docs/admin/"; a URL without '/' gives
        // "".
        if( pageUrl.charAt( 0 ) == '/' )
        {
            pageUrl = pageUrl.substring( 1 );
        }
        String pathOfPage = pageUrl.substring( 0, pageUrl.lastIndexOf( '/' ) + 1 );

        Matcher matcher = ATTRIBUTE_PATTERN.matcher( entry.content );
        entry.content = matcher.replaceAll( p -> {
            StringBuilder url;
            if( p.group( 1 ).startsWith( "srcset" ) )
            {
                url = rewriteSrcset( pathOfPage, p );
            }
            else
            {
                url = rewriteUrl( pathOfPage, p );
            }
            // null means nothing was rewritten, so the original attribute text is kept. The text is
            // quoted, because replaceAll reads '$' and '\' in it as group references and escapes.
            if( url != null )
            {
                url.insert( 0, p.group( 1 ) + '"' ).append( '"' );
                return Matcher.quoteReplacement( url.toString() );
            }
            return Matcher.quoteReplacement( p.group() );
        } );
        return Objects.requireNonNullElse( entry.content, "" );
    }

    private static StringBuilder rewriteSrcset( String pathOfPage, MatchResult p )
    {
        String[] srcset = p.group( 2 ).split( "," );
        StringBuilder url = new StringBuilder();
        for( String src : srcset )
        {
            src = src.trim();
            // Absolute, root-relative, anchor and mailto candidates are left out of the rewritten list.
            // Descriptors stay, e.g. "a.png 1x, b.png 2x" becomes "docs/a.png 1x,docs/b.png 2x".
            if( src.startsWith( "https:" ) || src.startsWith( "http:" ) || src.startsWith( "#" ) || src.startsWith( "mailto:" )
                || src.startsWith( "/" ) )
            {
                continue;
            }
            if( url.length() > 0 )
            {
                url.append( ',' );
            }
            url.append( pathOfPage );
            url.append( src );
        }
        if( url.length() == 0 )
        {
            return null;
        }
        return url;
    }

    private static StringBuilder rewriteUrl( String pathOfPage, MatchResult p )
    {
        String pagehref = p.group( 2 );
        // Absolute, root-relative ("/x", "//host/x"), anchor and mailto values stay. Any other
        // value gets the page folder prefixed, e.g. "img/a.png" becomes "docs/admin/img/a.png".
        if( pagehref.startsWith( "https:" ) || pagehref.startsWith( "http:" ) || pagehref.startsWith( "#" )
            || pagehref.startsWith( "mailto:" ) || pagehref.startsWith( "/" ) )
        {
            return null;
        }
        StringBuilder url = new StringBuilder( pathOfPage );
        url.append( pagehref );
        return url;
    }

    /**
     * Split the content into parts
     * 
     * @param entry the entry
     * @param modifiedContent the content
     */
    private static void splitSections( PageEntry entry, String modifiedContent )
    {
        // Header is everything before the dokuwiki div, footer is everything from the inet_footer
        // div on. The footer div must come after the content div, or substring throws.
        int startContentIdx = findDivIndex( modifiedContent, "dokuwiki" );
        if( startContentIdx == -1 )
        {
            throw new IllegalStateException(
                String.format(
                    "Expecting div with class '%s' in the html to cut the inner content but cannot be found in %s",
                    "dokuwiki", entry.page.toString() ) );
        }
        int startFooterIdx = findDivIndex( modifiedContent, "inet_footer" );
        if( startFooterIdx == -1 )
        {
            throw new IllegalStateException(
                String.format(
                    "Expecting div with class '%s' in the html to cut the inner content but cannot be found in %s",
                    "inet_footer", entry.page.toString() ) );
        }
        entry.header = modifiedContent.substring( 0, startContentIdx );
        entry.footer = modifiedContent.substring( startFooterIdx );
        entry.body = modifiedContent.substring( startContentIdx, startFooterIdx );
        // Dropped because later steps use only header, body and footer.
        entry.content = null;

    }

    /**
     * Detect the index of a html div element
     * 
     * @param html html content
     * @param divClass the wanted div class name
     * @return the index of the div
     */
    private static int findDivIndex( String html, String divClass )
    {
        // divClass goes into the regex unescaped and matches as a substring of a class or id
        // value, so "dokuwiki" also matches "dokuwiki-page".
        Matcher m = Pattern.compile( "<div[^>]+(class|id)=\"[^\"]*" + divClass + "[^\"]*\"[^>]*>" ).matcher( html ); //$NON-NLS-1$
        if( !m.find() )
        {
            return -1;
        }
        // indexOf gives the first occurrence of the matched tag text, which may be an identical
        // tag earlier than the match.
        return html.indexOf( m.group() );
    }

    /**
     * Build the single page from the list of page infos
     * 
     * @param entries page infos
     * @return the built full document
     */
    private static @Nonnull String assemblePage( List<PageEntry> entries )
    {
        if( entries.size() == 1 )
        {
            PageEntry entry = entries.get( 0 );
            return entry.header + entry.body + entry.footer;
        }

        // Sorts in place. Header and footer then come from the first sorted entry; the other
        // pages' headers and footers are dropped.
        Collections.sort( entries );
        StringBuilder mergedHtml = new StringBuilder( entries.get( 0 ).header );
        for( PageEntry entry : entries )
        {
            mergedHtml.append( String.format( "\n<!-- Contents of %s -->\n", entry.page.getUrl() ) );
            mergedHtml.append( entry.body );
            mergedHtml.append( String.format( "\n<!-- End Contents of %s -->\n", entry.page.getUrl() ) );
        }
        mergedHtml.append( String.format( "\n<!-- Footer of first page %s -->\n", entries.get( 0 ).page.getUrl() ) );
        mergedHtml.append( "<h1 style=\"display:none\"><!-- FOOTER PLACEHOLDER --></h1>" );
        mergedHtml.append( entries.get( 0 ).footer );
        return mergedHtml.toString();
    }

}
