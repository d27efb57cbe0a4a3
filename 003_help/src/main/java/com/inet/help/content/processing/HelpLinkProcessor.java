package com.inet.help.content.processing;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.PageSource;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.remote.gui.store.StoreConnector;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Process links between pages. External links (http, https, mailto) will not be replaced.
 */
public class HelpLinkProcessor implements HelpPageContentProcessor
{

    private HelpAdminBackdoor adminBackdoor;

    /**
     * Create a new HelpLinkProcessor.
     *
     * @param adminBackdoor to access services
     */
    public HelpLinkProcessor( HelpAdminBackdoor adminBackdoor )
    {
        this.adminBackdoor = adminBackdoor;
    }

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages, @Nonnull Locale locale )
    {
        // Both link and resource attributes are rewritten. On an element that has both, href wins
        // and src is only read when href is empty.
        Elements anchors = helpPage.getElementsByAttribute( "href" );
        anchors.addAll( helpPage.getElementsByAttribute( "src" ) );
        for( Element anchor : anchors )
        {
            // href or src?
            String srcAttr = "href";
            String href = anchor.attr( srcAttr );
            if( href.isEmpty() )
            {
                srcAttr = "src";
                href = anchor.attr( srcAttr );
            }
            // external links will not be changed
            if( href.startsWith( "http:" ) || href.startsWith( "https:" ) || href.startsWith( "mailto:" ) )
            {
                continue;
            }

            // reference to the same page?
            if( href.startsWith( "#" ) )
            {
                // A same-page anchor becomes the escaped key, then the title of the first entry in
                // pages, then the fragment, so pages must not be empty here. For example, key
                // "a:b" with "#top" gives "a%3Ab" + title + "#top".
                StringBuilder builder = new StringBuilder();
                // key and title of the current page followed by the anchor
                builder.append( escapeColons( helpKey ) ).append( getPageTitle( pages.get( 0 ) ) ).append( href );
                anchor.attr( srcAttr, builder.toString() );
                continue;
            }
            
            if( href.startsWith( "data://SERVER-URL/" ) )
            {
                StringBuilder builder = new StringBuilder();
                HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
                if( httpServletRequest != null )
                {
                    // append context path elements, beware of proxies !
                    builder.append( ProxyHttpServletRequest.getContextPath( httpServletRequest ) );
                }

                // get the url
                builder.append( href.substring( "data://SERVER-URL".length()+1 ) );
                anchor.attr( srcAttr, builder.toString() );
                continue;
            }

            // get list of help-pages
            List<String> targets = new ArrayList<>( Arrays.asList( anchor.attr( "data-contextid" ).split( "\\|" ) ) );
            // remove empty ids
            targets.removeIf( s -> StringFunctions.isEmpty( s ) );
            // convert "link:" prefix if used
            List<HelpPage> targetPages = targets.stream()
                .map( id -> id.startsWith( "link:" ) ? id.substring( "link:".length() ) : id )
                .map( id -> adminBackdoor.getHelpPageForKey( locale, id ) )
                .filter( Objects::nonNull )
                .filter( page -> !page.isAlternative() )
                .collect( Collectors.toList() );
            // A raw id needs at least four colon-separated parts with "plugins" third, in any
            // case, and the fourth part is the plugin id. For example, "a:b:plugins:x" gives
            // plugin "x". The attribute is removed whenever it is present.
            String rawId = anchor.attr( "data-rawid" );
            if( !StringFunctions.isEmpty( rawId ) )
            {
                anchor.removeAttr( "data-rawid" );
                String[] rawIdParts = rawId.split( ":" );
                if( rawIdParts.length >= 4 && "plugins".equalsIgnoreCase( rawIdParts[2] ) )
                {
                    String pluginId = normalizePluginId( rawIdParts[3] );
                    // No target page resolved, because the ids are unknown or only alternative
                    // pages matched. The link then points to the store, and the original href and
                    // the plugin id are kept as data attributes.
                    if( targetPages.isEmpty() )
                    {
                        // plugin is not installed, open the store
                        anchor.attr( srcAttr, getStoreUrlForPlugin( pluginId ) );
                        anchor.attr( "data-orig-href", href );

                        anchor.attr( "data-plugin-missing", pluginId );
                        continue;
                    }

                }
            }
            StringBuilder builder = new StringBuilder();

            // This is null only if normalizing fails, and splitHashFragment then returns two empty
            // strings.
            String normalizedHref = normalizePath( href );

            String[] hrefParts = splitHashFragment( normalizedHref );

            String helpKeyForUrl;
            HelpPage page;

            // Context ids take precedence over the href, and this branch runs before the null
            // check below. So a link with ids is rewritten even if its href is invalid, keeping
            // only the href fragment and adding no title.
            if( !targets.isEmpty() )
            {
                String target = targets.get( 0 );
                // With several ids, the one whose page shares an originating provider with the
                // current page is preferred. Otherwise the first id is used exactly as written,
                // even if it did not resolve.
                if( targets.size() > 1 )
                {
                    page = adminBackdoor.getHelpPageForKey( locale, helpKey );
                    if( page instanceof InternalHelpPage )
                    {
                        for( PageSource pageProvider : ((InternalHelpPage)page).getOriginatingProviders() )
                        {
                            // check if same page provider was used
                            Optional<HelpPage> targetWithSameProvider = targetPages.stream()
                                .filter( p -> p instanceof InternalHelpPage )
                                .filter( p -> ((InternalHelpPage)p).getOriginatingProviders().contains( pageProvider ) )
                                .findFirst();
                            if( targetWithSameProvider.isPresent() )
                            {
                                target = targetWithSameProvider.get().getKey();
                                break;
                            }
                        }
                    }
                }

                builder.append( escapeColons( target ) ).append( hrefParts[1] );
                anchor.attr( srcAttr, builder.toString() );
                anchor.attr( "data-orig-href", normalizedHref );
                continue;
            }

            if( normalizedHref == null )
            {
                continue;
            }

            // get the help key for the url without the embedded html anchor
            helpKeyForUrl = adminBackdoor.getPageKeyForUrl( hrefParts[0], locale );

            // no href found
            if( helpKeyForUrl == null )
            {
                // The URL maps to no help page, so the link is left unchanged.
                continue;
            }

            page = adminBackdoor.getHelpPageForKey( locale, helpKeyForUrl );
            // The title is empty when the page lookup returns null.
            builder.append( escapeColons( helpKeyForUrl ) ).append( getPageTitle( page ) ).append( hrefParts[1] );
            anchor.attr( srcAttr, builder.toString() );
        }
    }

    /**
     * Defaults to the store base address. The one-element array lets the callback replace the
     * value, because the anonymous class can only capture effectively final variables.
     */
    private String getStoreUrlForPlugin( String pluginId )
    {
        final String[] result = new String[]{ WellKnownWebsites.STORE_BASE_URL + "pid/" + pluginId };
        // the executable is only created if the remote gui plugin is loaded
        ServerPluginManager.getInstance().runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            @Override
            public void execute()
            {
                result[0] = StoreConnector.getStoreURLForPlugin( pluginId );
            }
        } );
        return result[0];
    }

    private String normalizePluginId( String pluginId )
    {
        if( "clear-reports".equals( pluginId ) )
        {
            return "reporting";
        }
        return pluginId;
    }

    /**
     * Splits a href into path and fragment. For example, "Guide.HTML#Sec" gives ["Guide.HTML",
     * "#Sec"], "page#a#b" gives ["page", "#a#b"] and null gives ["", ""].
     */
    private String[] splitHashFragment( @Nullable String href )
    {
        if( href == null )
        {
            return new String[]{ "", "" };
        }
        String hash = "";
        String newHref = "";
        String ext = ".html";
        String hrefLowerCase = href.toLowerCase();
        // A href ending in .html, in any case, has no fragment.
        if( hrefLowerCase.endsWith( ext ) )
        {
            newHref = href;
        }
        else
        {
            // The split is made after the last ".html#", so "a.html#b.html#c" gives
            // ["a.html#b.html", "#c"]. Without it, the split falls back to the first '#'.
            int lastIndex = hrefLowerCase.lastIndexOf( ext + "#" );
            if( lastIndex >= 0 )
            {
                newHref = href.substring( 0, lastIndex + ext.length() );
                hash = href.substring( lastIndex + ext.length(), href.length() );
            }
            else
            {
                lastIndex = hrefLowerCase.indexOf( "#" );
                if( lastIndex >= 0 )
                {
                    newHref = href.substring( 0, lastIndex );
                    hash = href.substring( lastIndex, href.length() );
                }
                else
                {
                    // something else
                    newHref = href;
                }
            }
        }
        return new String[]{ newHref, hash };
    }

    /**
     * Get the title of the help page.
     *
     * @param helpPage the help page
     * @return the title or empty string
     */
    private String getPageTitle( HelpPage helpPage )
    {
        if( helpPage == null )
        {
            return "";
        }

        return HelpPageFunctions.sanitizeHelpPageTitle( helpPage.getTitle(), helpPage.getKey() );
    }

    /**
     * Escape colons in the given string
     *
     * @param httpString The string to escape
     * @return The result
     */
    private String escapeColons( String httpString )
    {
        // For example, "a:b" becomes "a%3Ab". The argument must not be null.
        return httpString.replace( ":", "%3A" );
    }

    /**
     * Normalize the given path and remove parent references and invalid ones
     *
     * @param path the path
     * @return the normalized path, null if invalid
     */
    private String normalizePath( String path )
    {
        // Any failure yields null.
        try
        {
            return removeParentReferences( path );
        }
        catch( Throwable ex )
        {
            return null;
        }
    }

    /**
     * Remove parent references <code>/../</code> from the HTTP String
     *
     * @param httpString The string to transform
     * @return The result
     */
    private String removeParentReferences( String httpString )
    {
        // Each pass removes one "/.." together with the segment before it, so "x/y/../z.html"
        // becomes "x/z.html". A "/.." at index 0 ends the loop unchanged. In "y/../z" there is no
        // slash before the segment, so the first segment is dropped, giving "z".
        for( int i = httpString.indexOf( "/.." ); i > 0; i = httpString.indexOf( "/..", i ) )
        {
            int previousDirectory = httpString.lastIndexOf( '/', i - 1 );
            if( httpString.substring( previousDirectory + 1, i ).equals( ".." ) )
            {
                // a preceding parent step cannot be removed
                i += 3;
                continue;
            }
            String rest = httpString.substring( i + 3 );
            if( previousDirectory < 0 && rest.startsWith( "/" ) )
            {
                rest = rest.substring( 1 );
            }
            httpString = httpString.substring( 0, Math.max( previousDirectory, 0 ) ) + rest;
            i = 0;
        }
        return httpString;
    }
}
