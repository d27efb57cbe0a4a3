/*
 * Rewrites `href` and `src` attributes of a help page so that links inside the help move between
 * page keys. External http and mailto links are left alone. Anchors of the form `#x` are prefixed
 * with the current key and page label. Elements with a `data-contextid` get that id instead. All
 * other paths are normalized, split from their anchor and resolved to a page key through the admin
 * backdoor. Paths that fail to normalize or resolve stay unchanged.
 */
package com.inet.help.content.processing;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.HelpPageUtil;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Processor that rewrites the &lt;a href="" /&gt; tags to navigate correctly within the application.
 *
 *
 */
public class LinkRewritingProcessor implements HelpPageContentProcessor
{
    /**
     * Resolves a URL to a page key and a page key to its HelpPage.
     */
    private HelpAdminBackdoor adminBackdoor;

    /**
     * Create the processor instance with ref to backdoor.
     *
     * @param testHelpPageBackdoor used to resolve the page keys of linked urls
     */
    public LinkRewritingProcessor( HelpAdminBackdoor testHelpPageBackdoor )
    {
        this.adminBackdoor = testHelpPageBackdoor;
    }

    @Override
    public void process( @Nonnull String key, @Nonnull Document document, @Nonnull List<HelpPage> memBasedHelpPages, @Nonnull Locale requestLocale )
    {
        // An element carrying both attributes is in this list twice.
        Elements honeyPots = document.getElementsByAttribute( "href" );
        honeyPots.addAll( document.getElementsByAttribute( "src" ) );

        for( Element element : honeyPots )
        {
            String attributeName = "href";
            // `href` wins; `src` is used only when `href` is empty or absent.
            String href = element.attr( attributeName );
            if( href.isEmpty() )
            {
                attributeName = "src";
                href = element.attr( attributeName );
            }
            // The `http` prefix covers `https` too.
            if( href.startsWith( "http" ) || href.startsWith( "mailto:" ) )
            {
                // cannot process external links
            }
            else if( href.startsWith( "#" ) )
            {
                // local jump
                StringBuilder sb = new StringBuilder();
                // Needs a non-empty page list, since the label comes from its first page. For
                // example, key `a:b` with label L and `#top` gives `a%3AbL#top`.
                sb.append( escapeColon( key ) );
                sb.append( getPageLabel( memBasedHelpPages.get( 0 ) ) );
                sb.append( href );
                element.attr( attributeName, sb.toString() );
            }
            else
            {
                String realUrl;
                String contextId = element.attr( "data-contextid" );
                if( !contextId.isEmpty() )
                {
                    element.attr( attributeName, escapeColon( contextId ) );
                    // Keeps the original target next to the rewritten one.
                    element.attr( "data-orig-href", href );
                }
                else if( ( realUrl = normalizeSafely( href ) ) != null )
                {
                    String target = realUrl;
                    String postHash = "";

                    String realUrlLower = realUrl.toLowerCase();
                    String htmlSuffix = ".html";
                    // URLs ending in `.html` have no anchor to split. The checks run on a
                    // lower-case copy but cut the original, so `Dir/Page.HTML#Top` gives target
                    // `Dir/Page.HTML` and anchor `#Top`.
                    if( !realUrlLower.endsWith( htmlSuffix ) )
                    {
                        int indexOf = realUrlLower.lastIndexOf( htmlSuffix + "#" );
                        if( indexOf >= 0 )
                        {
                            int index = indexOf + htmlSuffix.length();
                            target = realUrl.substring( 0, index );
                            postHash = realUrl.substring( index );
                        }
                        else if( ( indexOf = realUrlLower.indexOf( "#" ) ) >= 0 )
                        {
                            // split the anchor from the target url
                            target = realUrl.substring( 0, indexOf );
                            postHash = realUrl.substring( indexOf );
                        }
                    }
                    String pageKey = adminBackdoor.getPageKeyForUrl( target, requestLocale);
                    if( pageKey == null )
                    {
                        // Unknown targets keep their original attribute value.
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append( escapeColon( pageKey ) );
                    // The label comes from the resolved page; if no page is found it is empty.
                    sb.append( getPageLabel( adminBackdoor.getHelpPageForKey( requestLocale, pageKey ) ) );
                    sb.append( postHash );
                    element.attr( attributeName, sb.toString() );
                }
            }
        }
    }

    /**
     * Returns an empty label for a missing page, so callers can always append it.
     */
    private String getPageLabel( HelpPage helpPage )
    {
        if( helpPage == null )
        {
            return "";
        }
        return HelpPageUtil.toPageUrl( helpPage.getTitle(), helpPage.getKey() );
    }

    private String escapeColon( String keyWithColon )
    {
        // Percent-encodes every colon, e.g. `a:b` becomes `a%3Ab`.
        return keyWithColon.replace( ":", "%3A" );
    }

    /**
     * Any Throwable from normalization is swallowed and reported as null.
     */
    private String normalizeSafely( String s )
    {
        try
        {
            return removeParentReferences( s );
        }
        catch( Throwable e )
        {
        }
        return null;
    }

    /**
     * Collapses `segment/..` pairs and returns the input unchanged when it has no `/..` after
     * index 0.
     */
    private String removeParentReferences( String uriToNormalize )
    {
        String normalizedUri = uriToNormalize;

        // leading "../" cannot be normalized and will be ignored
        int leadingParents = normalizedUri.indexOf( "/.." );
        // Example: in "a/b/../c", "/.." is at 3 and the previous '/' is at 1, giving "a" + "/c" =
        // "a/c". A "/.." at index 0 ends the loop. "b/../c" has no earlier '/', so the first
        // segment is dropped, giving "c".
        while( leadingParents > 0 )
        {
            int previousDirectory = normalizedUri.lastIndexOf( '/', leadingParents - 1 );
            // For `../../x`, `/..` is at 2 and the segment before it is `..`, so the search moves
            // past it to index 5, finds none, and the path stays as it is.
            if( normalizedUri.substring( previousDirectory + 1, leadingParents ).equals( ".." ) )
            {
                // a preceding parent step cannot be removed
                leadingParents = normalizedUri.indexOf( "/..", leadingParents + 3 );
                continue;
            }
            String rest = normalizedUri.substring( leadingParents + 3 );
            // Without a preceding `/`, the rest starts with `/`, which is stripped so the result
            // is relative, e.g. `b/../c` gives `c`.
            if( previousDirectory < 0 && rest.startsWith( "/" ) )
            {
                rest = rest.substring( 1 );
            }
            normalizedUri = normalizedUri.substring( 0, Math.max( previousDirectory, 0 ) ) + rest;
            // The search restarts from the beginning after each removal, so nested pairs such as
            // `a/b/../../c` collapse to `c`.
            leadingParents = normalizedUri.indexOf( "/.." );
        }
        return normalizedUri;
    }
}
