package com.inet.help.api.utils;

import com.inet.annotations.InternalApi;
import com.inet.help.api.model.HelpPageDescription;
import com.inet.help.model.InternalHelpPage;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.help.HelpPage;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Utility methods for {@link InternalHelpPage}.
 */
@InternalApi
public class HelpPageFunctions {

    /** The filename in the resources of the remotegui application used in printing mode */
    public static final String REMOTEGUI_APP_HELP_PRINTING_FILE = "helpprinting.css";

    /** Key of the help printing html page. */
    public static final String HELP_PRINTING_KEY = "helpprinting";

    /**
     * Merge translations into the pageModel without loosing any structiure. For each page contained in specific,
     * a page with the same key must also be available in rootPages. Subpages donot need to be present in the same
     * order.
     * 
     * @param specificPages the page model from a specific locale which may contain translated titles
     * @param rootPages the page model from the root locale which must contain the basic structure
     * @return merged pageModel
     */
    @SuppressFBWarnings(
            value = "FORMAT_STRING_MANIPULATION",
            justification = "Debug output to inform about misconfiguration of the help pages" )
    public static List<InternalHelpPage> mergeTOCs( List<InternalHelpPage> specificPages,
                                                    List<InternalHelpPage> rootPages )
    {
        // rootPages is changed in place: titles and URLs from the specific locale overwrite the
        // root values. Each specific key must resolve, through its key or an alternative key,
        // somewhere in the root tree, or the whole merge fails.
        for( InternalHelpPage language : specificPages )
        {
            String key = language.getKey();
            HelpPage mainpage = findPageByKey( key, rootPages );
            if( mainpage == null )
            {
                // The error message lists only the top-level root pages, not their children.
                StringBuilder sb = new StringBuilder();
                for( InternalHelpPage page : rootPages )
                {
                    sb.append( page.getKey() + " (" + page.getTitle() + ")," );
                }
                throw new IllegalStateException( String.format(
                        "There is a page '%s' (URL=%s) which is available for a specific locale, but it is not available "
                                + "for the root-locale. This violates the contract that the root-locale must have all page-keys "
                                + "and the specific locales may not add additional keys. This is necessary to make sure the ToC "
                                + "always has all items for any supported or non-supported locale. Available Rootpages %s",
                        key, language.getUrl(), sb.toString() ) );
            }
            // A null title or URL in the specific locale keeps the root-locale value.
            if( language.getTitle() != null )
            {
                mainpage.setTitle( language.getTitle() );
            }
            if( language.getUrl() != null )
            {
                mainpage.setUrl( language.getUrl() );
            }
            // The recursion searches the whole root tree again, not just the children of mainpage.
            // This is why child pages may sit at a different position or in a different order.
            mergeTOCs( language.getChildPages(), rootPages );
        }
        // This is the same list instance that was passed in, now carrying the merged translations.
        return rootPages;
    }

    /**
     * Finds a {@link InternalHelpPage} in a {@link List} of {@link InternalHelpPage}s.
     * 
     * @param key of the HelpPage.
     * @param pages List of all Pages.
     * @return {@link InternalHelpPage} with the same {@code key}.
     */
    public static InternalHelpPage findPageByKey( String key, List<InternalHelpPage> pages )
    {
        for( InternalHelpPage page : pages )
        {
            // Depth-first pre-order search, where the first match wins. Alternative keys count as
            // matches, and every page key must be non-null.
            if( page.getKey().equals( key ) || page.getAlternativeKeys().contains( key ) )
            {
                return page;
            }
            InternalHelpPage pageByKey = findPageByKey( key, page.getChildPages() );
            if( pageByKey != null )
            {
                return pageByKey;
            }
        }
        return null;
    }

    /**
     * Convert a title and key to the url of the help page.
     * 
     * @param helpTitle the page title
     * @param helpKey the key of the page
     * @return the encoded and sanitized HelpPage URL.
     */
    public static String sanitizedHelpPageURL( String helpTitle, String helpKey )
    {
        // Example: key "abc" with title "Hello, World!" gives "abc/p/hello-world" before encoding.
        // Any colon still left after encoding becomes %3A.
        return EncodingFunctions.encodeUrlPath( helpKey + sanitizeHelpPageTitle( helpTitle, helpKey ) ).replace( ":", "%3A" );
    }

    /**
     * Converts a help title to the title part of the page URL. Every character that is not an ASCII letter or digit is
     * replaced by a dash.
     * 
     * <p>
     * PLEASE NOTE: This method does not escape the title! Take care of escaping titles when using them in unkown context!
     * </p>
     * 
     * @param helpTitle the title of the page. The url may change when title changes, but it must stay stable for same
     *            title!
     * @param helpKey the key of the page
     * @return the title part of the URL or an empty string if it is not needed
     */
    public static String sanitizeHelpPageTitle( String helpTitle, String helpKey )
    {
        // Without a title the URL consists of the key alone.
        if( helpTitle == null  )
        {
            return "";
        }

        final String title = helpTitle;
        if( title == null || title.length() == 0 )
        {
            return "";
        }


        /** replace all not allowed characters */
        String url = title.replaceAll( "[^a-zA-Z0-9]", "-" );
        /** collapse all dashes-runs */
        url = url.toLowerCase().replaceAll( "-+", "-" );
        /** remove leading dashes on the left side */
        url = url.replaceAll( "^-+", "" );
        /** remove leading dashes on the right side */
        url = url.replaceAll( "-+$", "" );

        // Example: title "Getting Started" with key "getting-started" adds nothing. The comparison
        // ignores case.
        if( url.isEmpty() || url.equalsIgnoreCase( helpKey ) )
        {
            /**
             * If the title matches the page key, attaching the URL is totally unnecessary
             */
            return "";
        }

        // This also covers keys written without dashes, e.g. title "Getting Started" with key
        // "gettingstarted".
        if( url.replace( "-", "" ).equalsIgnoreCase( helpKey ) )
        {
            /**
             * If the title matches the page key, attaching the URL is totally unnecessary
             */
            return "";
        }

        // Example: "Hello, World!" becomes "Hello--World-", then "hello-world-", then
        // "hello-world", so the result is "/p/hello-world". Non-ASCII letters such as "Ü" also
        // become dashes.
        return "/p/" + url;
    }

    /**
     * Converts a <code>HelpPage</code> object and its children to <code>HelpPageDescription</code> objects recursively.
     *
     * @param helpPage the <code>HelpPage</code> object to be converted
     * @return a <code>HelpPageDescription</code> object representing the <code>HelpPage</code> object and its children
     */
    public static HelpPageDescription convertHelpPagesToDescriptions( HelpPage helpPage )
    {
        // A null title gives a URL made of the encoded key only.
        String url = sanitizedHelpPageURL( helpPage.getTitle(), helpPage.getKey() );
        HelpPageDescription helpPageDescription = new HelpPageDescription( helpPage.getKey(), url, helpPage.getTitle() );
        helpPageDescription.setAlternativeKeys( helpPage.getAlternativeKeys() );

        List<HelpPageDescription> list = new ArrayList<>();
        list.add( helpPageDescription );

        List<HelpPage> childPages = helpPage.getChildPages();
        // Null children are treated as no children.
        if( childPages != null )
        {
            for( HelpPage childPage : childPages )
            {
                // The recursion depth equals the depth of the page tree.
                helpPageDescription.getChildPages().add( convertHelpPagesToDescriptions( childPage ) );
            }
        }

        return helpPageDescription;
    }
}
