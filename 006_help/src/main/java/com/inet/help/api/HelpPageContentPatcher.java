package com.inet.help.api;

import com.inet.annotations.InternalApi;
import com.inet.help.contentmerge.HtmlContentMerger;
import com.inet.plugin.help.HelpAdminBackdoor;

import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The {@link HelpPageContentPatcher} is the most prominent way to fetch help page content for serving via non-help
 * servlet callees, so the complete help content exists now as API for it
 * represented by content patcher implementing manipulations over help page content (which makes it possible to get
 * content 'as it is' in help, but with given base path referring to e.g. main root path).
 */
@InternalApi
public class HelpPageContentPatcher
{

    private final HelpAdminBackdoor helpAdmin;

    /**
     * @param helpAdmin the help admin backdoor to fetch the help content. Must not be null.
     * @throws IllegalArgumentException when helpAdmin is null.
     */
    public HelpPageContentPatcher( HelpAdminBackdoor helpAdmin )
    {
        if( helpAdmin == null )
        {
            throw new IllegalArgumentException( "helpAdmin must not be null" );
        }
        this.helpAdmin = helpAdmin;
    }

    /**
     * Returns patched content of help page, which is ready to serve 'as is'. It includes URL/path help base
     * declaration and a stylesheet link.
     * 
     * @param locale the locale of requesting page help. Must not be null.
     * @param pageKey unique help page key, e.g. "help.overview", must not be null.
     * @param advanced true if advanced help content page mode should be returned
     * @param baseURL URL of main help page (usually e.q. http://localhost/help or /remote/help). Must not be null.
     * @return complete and patched help page content or null, if no such page exists
     * @throws Exception on errors while fetching the content
     * @throws IllegalArgumentException when locale or pageKey or baseURL are null.
     */
    public String getPatchedHelpPageContent( Locale locale, String pageKey, boolean advanced, String baseURL )
        throws Exception
    {
        // Resolved before fetching, so a null baseURL fails even when the page does not exist.
        String helpBase = toHelpBaseURL( baseURL );
        String content = getPatchedHelpPageContent( locale, pageKey, advanced );
        if( content == null )
        {
            return null;
        }
        Document doc = HtmlContentMerger.parseHtml( content );
        Element head = doc.head();
        Element body = doc.body();
        // Prepended so the base is the first head element. All relative URLs in the page,
        // including the stylesheet below, then resolve against the help base.
        head.prepend( String.format( "<base href=\"%s\" remotehref=\"%s\" publichref=\"\" privatehref=\"%s\">", helpBase,
                                     helpBase, helpBase ) );
        // Relative on purpose: with the base "/remote/help/" it loads
        // "/remote/help/weblib/remotegui.styles.css".
        head.appendElement( "link" )
            .attr( "rel", "stylesheet" )
            .attr( "href", "weblib/remotegui.styles.css" );
        body.attr( "id", "helpFrame" );
        return HtmlContentMerger.toHtml( doc );
    }

    /**
     * See {@link #getPatchedHelpPageContent(Locale,String,boolean,String)} which adds help base and styles to this
     * method's result. This method results plain help page content as is provided by the help admin.
     *
     * @param locale the locale of requesting page help. Must not be null.
     * @param pageKey unique help page key, e.g. "help.overview", must not be null.
     * @param advancedMode true if advanced help content page mode should be returned
     * @return raw help page content. Or null, if no such page exists.
     * @throws Exception on errors while fetching the content
     * @throws IllegalArgumentException when locale or pageKey are null.
     */
    public String getPatchedHelpPageContent( Locale locale, String pageKey, boolean advancedMode )
        throws Exception
    {
        // The null checks run before the fetch. A page that does not exist gives null, not an
        // exception.
        if( locale == null )
        {
            throw new IllegalArgumentException( "locale must not be null" );
        }
        if( pageKey == null )
        {
            throw new IllegalArgumentException( "key must not be null" );
        }
        return helpAdmin.getHelpPageContent( locale, pageKey, advancedMode );
    }

    /**
     * Builds the help base from the given baseURL/contextPath. Usually something like e.q. http://localhost/help or
     * /remote/help. Must not be null.
     * @return helpBase, ending with a slash
     */
    public static String toHelpBaseURL( String baseURL )
    {
        String helpBase;
        if( baseURL == null )
        {
            throw new IllegalArgumentException( "baseURL must not be null" );
        }
        else
        {
            // Example: "/remote" and "/remote/" both give "/remote/help/".
            if( !baseURL.endsWith( "/" ) )
            {
                baseURL += "/";
            }
            helpBase = baseURL + "help" + "/";
        }
        return helpBase;
    }
}
