package com.inet.help.api;

import com.inet.help.HelpPageUtils;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The help pages might contain relative URLs to other help pages. If this happens the path are based on the help pages
 * that may have different paths. This {@link HelpPageContentProcessor} fix this paths to forward to the right help
 * page.
 */
public class HelpPageURLProcessor implements HelpPageContentProcessor
{

    private HelpAdminBackdoor helpAdmin;

    /**
     * @param helpAdmin the help admin.
     */
    public HelpPageURLProcessor( HelpAdminBackdoor helpAdmin )
    {
        this.helpAdmin = helpAdmin;
    }

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages,
                         @Nonnull Locale locale )
    {
        // Links and embedded sources are handled in one pass. href wins when an element has both.
        Elements elementsByAttribute = helpPage.getElementsByAttribute( "href" );
        elementsByAttribute.addAll( helpPage.getElementsByAttribute( "src" ) );
        for( Element element : elementsByAttribute )
        {
            String attribute = "href";
            String attributeValue = element.attr( attribute );
            if( attributeValue.isEmpty() )
            {
                attribute = "src";
                attributeValue = element.attr( attribute );
            }
            // Absolute http(s) and mailto links stay as they are.
            if( attributeValue.startsWith( "http" ) || attributeValue.startsWith( "mailto:" ) )
            {
                continue;
            }
            if( attributeValue.startsWith( "#" ) )
            {
                // redirect to page with anchor
                StringBuilder key = new StringBuilder();
                // Example: key "a:b" with slug "/p/page" and "#top" gives "a%3Ab/p/page#top". The
                // slug always comes from the first page of the tree.
                key.append( encodeColon( helpKey ) )
                   .append( pageTitleSlug( pages.get( 0 ) ) )
                   .append( attributeValue );
                element.attr( attribute, key.toString() );
                continue;
            }
            String contextId = element.attr( "data-contextid" );
            // The context id becomes the link target, and the original value is kept in
            // data-orig-href.
            if( !contextId.isEmpty() )
            {
                // Link to the context id and keep the original value in data-orig-href
                element.attr( attribute, encodeColon( contextId ) );
                element.attr( "data-orig-href", attributeValue );
            }
            else
            {
                // relative url to help page
                String relativePath = normalizePathSafely( attributeValue );
                // Paths that cannot be normalized leave the link unchanged.
                if( relativePath == null )
                {
                    continue;
                }
                final String path;
                final String anchor;
                String testPath = ".html";
                String testRelativePath = relativePath.toLowerCase();
                String relativeH1 = relativePath;
                // The anchor is split off case-insensitively: "sub/Page.HTML#sec" gives path
                // "sub/Page.HTML" and anchor "#sec". Without ".html", the split is at the first
                // "#".
                if( testRelativePath.endsWith( testPath ) )
                {
                    path = relativeH1;
                    anchor = "";
                }
                else
                {
                    int index = testRelativePath.lastIndexOf( testPath + "#" );
                    if( index >= 0 )
                    {
                        int pos = index + testPath.length();
                        path = relativePath.substring( 0, pos );
                        anchor = relativePath.substring( pos );
                    }
                    else
                    {
                        index = testRelativePath.indexOf( "#" );
                        if( index >= 0 )
                        {
                            path = relativePath.substring( 0, index );
                            anchor = relativePath.substring( index );
                        }
                        else
                        {
                            path = relativeH1;
                            anchor = "";
                        }
                    }
                }
                // Links that resolve to no page key for the locale keep their original value.
                String key = helpAdmin.getPageKeyForUrl( path, locale );
                if( key != null )
                {
                    StringBuilder urlNew = new StringBuilder();
                    urlNew.append( encodeColon( key ) )
                          .append( pageTitleSlug( helpAdmin.getHelpPageForKey( locale, key ) ) )
                          .append( anchor );
                    element.attr( attribute, urlNew.toString() );
                }
            }
        }
    }

    private String pageTitleSlug( HelpPage helpPage )
    {
        return helpPage == null ? "" : HelpPageUtils.toPageSlug( helpPage.getTitle(), helpPage.getKey() );
    }

    /**
     * Encodes the colons of the given path as %3A.
     */
    private String encodeColon( final String pathWithUnknownCaseOfEscaping )
    {
        return pathWithUnknownCaseOfEscaping.replace( ":", "%3A" );
    }

    private String normalizePathSafely( final String pathWithUnknownCaseOfEscaping )
    {
        try
        {
            // Catches any failure.
            return removeParentReferences( pathWithUnknownCaseOfEscaping );
        }
        catch( Throwable throwable )
        {
            // path cannot be normalized, skip it
            return null;
        }
    }

    /**
     * Method to remove parent references like, <code>/somewhere/../other</code> -> <code>/other</code>.
     */
    private String removeParentReferences( final String pathWithUnknownCaseOfEscaping )
    {
        // Example: in "a/b/../c", "/.." is found at 3 and the slash before it at 1, giving "a/c".
        // A "/.." at the very start is left in place; "b/../c" drops its first segment, giving "c".
        String relativePath = pathWithUnknownCaseOfEscaping;
        int parentRefernceIndex = relativePath.indexOf( "/.." );
        // remove all '/../' elements
        while( parentRefernceIndex > 0 )
        {
            final int firstPart = relativePath.lastIndexOf( '/', parentRefernceIndex - 1 );
            if( relativePath.substring( firstPart + 1, parentRefernceIndex ).equals( ".." ) )
            {
                // a preceding parent step cannot be removed
                parentRefernceIndex = relativePath.indexOf( "/..", parentRefernceIndex + 3 );
                continue;
            }
            String rest = relativePath.substring( parentRefernceIndex + 3 );
            if( firstPart < 0 && rest.startsWith( "/" ) )
            {
                rest = rest.substring( 1 );
            }
            relativePath = relativePath.substring( 0, Math.max( firstPart, 0 ) ) + rest;
            parentRefernceIndex = relativePath.indexOf( "/.." );
        }
        return relativePath;
    }

}
