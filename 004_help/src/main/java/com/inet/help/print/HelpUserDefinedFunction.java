package com.inet.help.print;

import com.inet.annotations.InternalApi;
import com.inet.file.FileCombiner;
import com.inet.help.HelpServerPlugin;
import com.inet.help.content.merge.HtmlDocuments;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.report.Engine;
import com.inet.report.formula.UserDefinedFunction;

import jakarta.servlet.http.HttpSession;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Allows to read the content of an help page during report design.
 */
@InternalApi
public class HelpUserDefinedFunction implements UserDefinedFunction
{
    /**
     * This {@link HttpSession} attribute specifies an extension to the key of a page (e. g. "02c/#code")
     */
    public static final String HELP_CONTENT_KEY_EXTENSION = "helpContentKeyExtension";

    /**
     * File combiner for the "helpprinting.css" css file to add to the content.
     */
    private static volatile FileCombiner helpFileCombiner;

    /**
     * The help manager to get the content
     */
    private HelpAdminBackdoor helpAdmin;

    /**
     * Create a new instance.
     * 
     * @param helpAdmin the admin for the help required for formula access.
     */
    public HelpUserDefinedFunction( HelpAdminBackdoor helpAdmin )
    {
        this.helpAdmin = helpAdmin;
    }

    /**
     * Return content of help page for given key.
     * 
     * @param key help page key
     * @param engine Report Processor Engine
     * @return help content for this key. Return empty string if key not found.
     * @throws Exception on error.
     */
    @SuppressFBWarnings( value = "TRUST_BOUNDARY_VIOLATION", justification = "Setting a session attribute temporarily for the help content patcher to use" )
    public String helpContent( String key, Engine engine ) throws Exception
    {
        // Splits at the first slash only, so "02c/#code" gives page key "02c" and extension
        // "#code". Any further slashes stay in the extension.
        String[] keyParts = key.split( "/", 2 );
        String pageKey = keyParts[0];
        if( keyParts.length > 1 )
        {
            //we add the extension as a session parameter for the help content patcher
            HttpSession session = SessionStore.getHttpSession();
            // Set before the content is fetched so the patcher sees it while building this page.
            // It is removed again as soon as the content is fetched.
            session.setAttribute( HELP_CONTENT_KEY_EXTENSION, keyParts[1] );
        }
        HelpServerPlugin.LOGGER.debug( "helpContent reqested by formula for key:" + pageKey ); //$NON-NLS-1$
        String content;
        try
        {
            content = helpAdmin.getHelpPageContent( ClientLocale.getThreadLocale(), pageKey );
        }
        finally
        {
            //remove the extension from the session again
            SessionStore.getHttpSession().removeAttribute( HELP_CONTENT_KEY_EXTENSION );
        }
        if( content == null )
        {
            HelpServerPlugin.LOGGER.debug( "helpContent page not found." ); //$NON-NLS-1$
            // A missing page yields an empty string, not an exception.
            return ""; //$NON-NLS-1$
        }

        Document newDoc = HtmlDocuments.parseHtml( content );

        /*
         * Add the css for helpprinting.css to the html.
         */

        FileCombiner combiner = getHelpPrintCombiner();
        // A null combined file means no print stylesheet is added.
        FileCombiner.CombinedFile combinedFile = combiner.getCombinedFile( "helpprinting.css" );
        String head = "head"; //$NON-NLS-1$
        if( combinedFile != null )
        {
            try( InputStream in = combinedFile.getStream() )
            {
                FastByteArrayOutputStream bout = new FastByteArrayOutputStream();
                IOFunctions.copyData( in, bout );
                Elements headElements = newDoc.getElementsByTag( head );
                // The CSS is inlined into the first head element as a style block.
                headElements.get( 0 ).appendElement( "style" ).text( bout.toString() ); //$NON-NLS-1$
            }
        }

        // The empty default keeps the link loop working when no user data or no stored rows exist.
        List<Object[]> rows = new ArrayList<>();
        try
        {
            Hashtable userData = engine.getUserData();
            if( userData != null )
            {
                //the help print service stores the help pages for the report under this key
                rows = (List<Object[]>)userData.getOrDefault( "HELPPAGE_ROWSOURCE_DATA", rows );
            }
        }
        catch( ClassCastException e )
        {
            // After a failed cast, rows still holds the empty default list.
            HelpServerPlugin.LOGGER.error( e );
        }
        // Effectively final copy for use in the lambda below.
        final List<Object[]> knownRows = rows;
        Elements links = newDoc.getElementsByTag( "a" ); //$NON-NLS-1$
        for( Element link : links )
        {
            String href = link.attr( "href" ); //$NON-NLS-1$
            // Absolute web and mail links stay clickable anchors.
            if( href.startsWith( "https:" ) || href.startsWith( "http:" ) || href.startsWith( "mailto:" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            {
                continue;
            }

            // Slot 1 of each row holds the page key (plus extension) as built by the print
            // service. The match is only logged, so known and unknown pages get the same
            // treatment.
            if( knownRows.stream().filter( e -> href.startsWith( (String)e[1] ) ).findFirst().isPresent() )
            {
                //We know the page.
                HelpServerPlugin.LOGGER.debug( "The link seems to lead to a known page." ); //$NON-NLS-1$
            }
            // Every other link becomes a span with class "a", so print CSS can still style it but
            // it no longer links.
            link.tagName( "span" ); //$NON-NLS-1$
            link.addClass( "a" ); //$NON-NLS-1$
        }

        return HtmlDocuments.serializeHtml( newDoc );
    }

    /**
     * Gets or creates a combiner instance to combine all css resources of all Products.
     *
     * @return The FileCombiner to use.
     */
    private static @Nonnull FileCombiner getHelpPrintCombiner()
    {
        // Lazy creation under the class lock. The field is read again inside the lock so only one
        // combiner is stored.
        FileCombiner fileCombiner = helpFileCombiner;
        if( fileCombiner == null )
        {
            synchronized( HelpUserDefinedFunction.class )
            {
                fileCombiner = helpFileCombiner;
                if( fileCombiner == null )
                {
                    helpFileCombiner = fileCombiner = new FileCombiner( "helpprinting" );
                }
            }
        }
        return fileCombiner;
    }

}
