package com.inet.help;

import com.inet.plugin.help.HelpPage;

import java.util.List;

/**
 * Static helpers for the help page tree: locale merging, key lookup and URL slugs.
 */
public class HelpPageUtils
{
    /**
     * Merges child pages which are defined in locale-specific pages. Returns list with merged pages. This method
     * assumes a valid locale file like
     * 
     * <pre>
     * {@code
     * <pages locale="de">
     *     <page i18nKey="id2" title="MyTitle not translated">
     *         <childPages>
     *             <page i18nKey="id22" title="not translated"/>
     *         </childPages>
     *     </page>
     * </ pages>}
     * </pre>
     * 
     * @param common pages or parent page's children, all available pages translated for the specific locale
     * @param localeSpecific pages or parent page's children defined in specific locale help.xml
     * @return page (or parent page's children) candidates for use for specific locale, merged with configured
     *         locale-specific node content, links and titles
     */
    public static List<HelpPage> mergeLocalePages( List<HelpPage> common, List<HelpPage> localeSpecific )
    {
        // Every page in common must resolve in the locale-specific tree by key or alternative key.
        // The first page without a match throws IllegalStateException, and pages handled before it
        // stay updated.
        for( HelpPage page : common )
        {
            String pageKey = page.getKey();
            HelpPage localePage = findPageByKey( pageKey, localeSpecific );
            if( localePage == null )
            {
                throw new IllegalStateException( String.format( "There is a page '%s' (URL=%s) which is available "
                                                                + "for a specific locale, but it is not available "
                                                                + "for the root-locale. This violates the contract "
                                                                + "that the root-locale must have all page-keys and "
                                                                + "the specific locales may not add additional keys. "
                                                                + "This is necessary to make sure the ToC always has "
                                                                + "all items for any supported or non-supported locale.",
                                                                pageKey, page.getUrl() ) );
            }
            else
            {
                // A non-null title or URL from the common page overwrites the matching locale page
                // in place. Null values keep the locale page's own.
                if( page.getTitle() != null )
                {
                    localePage.setTitle( page.getTitle() );
                }
                if( page.getUrl() != null )
                {
                    localePage.setUrl( page.getUrl() );
                }
            }
            // Children are looked up across the whole locale-specific tree, because findPageByKey
            // searches recursively.
            mergeLocalePages( page.getChildPages(), localeSpecific );
        }
        // Returns the localeSpecific list itself after mutation. An empty common list returns it
        // unchanged.
        return localeSpecific;
    }

    /**
     * Finds first pages recursively matching the given key. That also triggers for pages with alternative keys, which
     * has to be respected when traversing/working with the tree model. Otherwise there can be items which cannot be
     * accessed by the key when working along the tree.
     * 
     * @return page matching the given key if any, otherwise null
     */
    public static HelpPage findPageByKey( String pageKey, List<HelpPage> pages )
    {
        // Depth-first with the parent before its children, so an earlier match by alternative key
        // shadows a later page with that primary key. An empty list gives null.
        for( HelpPage page : pages )
        {
            if( page.getKey().equals( pageKey ) || page.getAlternativeKeys().contains( pageKey ) )
            {
                return page;
            }
            HelpPage candidateChild = findPageByKey( pageKey, page.getChildPages() );
            if( candidateChild != null )
            {
                return candidateChild;
            }
        }
        return null;
    }

    /**
     * Converts string to url name appendable safe string. E.q. 'My help page title' will be translated to just
     * 'my-help-page-title'
     * @param title a string to be converted
     * @param key the help page key
     * @return The slug, if the slug equals the key it returns an empty string.
     */
    public static String toPageSlug( String title, String key )
    {
        if( title == null )
        {
            return "";
        }
        String s = title;
        if( s != null && s.length() != 0 )
        {
            // Example: "My help page - Intro" becomes "my-help-page-intro". Non-alphanumerics turn
            // into dashes, runs of dashes collapse, and dashes at either end are dropped.
            s = s.replaceAll( "[^a-zA-Z0-9]", "-" )
                 .toLowerCase()
                 .replaceAll( "-+", "-" )
                 .replaceAll( "^-+", "" )
                 .replaceAll( "-+$", "" );
            // Example: title "Overview" with key "overview" gives an empty slug. So does title
            // "Help Overview" with key "helpoverview", through the dash-free check below.
            if( s.equalsIgnoreCase( key ) )
            {
                return "";
            }
            if( s.replace( "-", "" ).equalsIgnoreCase( key ) )
            {
                return "";
            }
            // The "/p/" prefix puts the slug in a later path segment, which HelpServlet ignores
            // when it resolves the key.
            return "/p/" + s;
        }
        else
        {
            return "";
        }
    }

}
