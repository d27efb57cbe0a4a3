package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.Section;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.shared.utils.Version;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The print service is used to create a report for printing the help pages.
 */
public class HelpPrintService extends ServiceMethod<HelpPrintRequest, HelpPrintResponse>
{

    /**
     * Source of the root and all help pages, looked up for the thread's client locale.
     */
    private final HelpManager helpProvider;

    /**
     * Creates a new help print service.
     * 
     * @param helpProvider provider for the help pages
     */
    public HelpPrintService( HelpManager helpProvider )
    {
        this.helpProvider = helpProvider;
    }

    /**
     * Build a print command with the informations from the request.
     *
     * @param request the request
     * @param response the response
     * @param in the parameter for the print
     * @return the response for the print
     * @throws IOException on creation errors
     */
    public HelpPrintResponse buildPrintResponse( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, HelpPrintRequest in ) throws IOException
    {
        String helpKey = in.getHelpKey();
        String keyExtension = "";

        Logger logger = LogManager.getLogger( "Reporting" );
        List<InternalHelpPage> pages = helpProvider.getRootHelpPages( ClientLocale.getThreadLocale() );
        String title = "";
        List<String> path = new LinkedList<>();
        // With no key, the full root list stays in pages, so the whole tree is printed. An empty
        // root list makes get(0) throw IndexOutOfBoundsException.
        if( helpKey == null || helpKey.isEmpty() )
        {
            // default is the first root page in the current displayed location
            helpKey = pages.get( 0 ).getKey();
        }
        else
        {
            // the pageKey may be extended by a keyExtension
            String[] keyParts = helpKey.split( "/", 2 );
            // "abc/#x" gives page key "abc" and extension "/#x". Unlike the formula function, the
            // slash is kept, because the extension is appended directly to each row key.
            String pageKey = keyParts[0];
            if( keyParts.length > 1 )
            {
                keyExtension = "/" + keyParts[1];
            }
            InternalHelpPage page = HelpPageFunctions.findPageByKey( pageKey, pages );

            // The key is not under the current root pages, so every help page is searched.
            if( page == null )
            {
                // since pages from other locations was also searched we create a new collection of pages to print
                pages = helpProvider.getAllHelpPages( ClientLocale.getThreadLocale() );

                InternalHelpPage indeep = HelpPageFunctions.findPageByKey( pageKey, pages );
                if( indeep != null )
                {
                    // only print the page we have found
                    pages = new ArrayList<>();
                    // The copy gets key, URL, title and the visibility flag. The found page's
                    // child list and parent are not passed on.
                    InternalHelpPage copy = new InternalHelpPage( indeep.getKey(), indeep.getUrl(), indeep.getTitle() );
                    copy.setIsVisibleForCurrentProduct( indeep.isVisibleForCurrentProduct() );
                    pages.add( copy );
                    title = indeep.getTitle();
                    path = getPagePath( indeep );
                }
                else
                {
                    // pages is left as the list of all pages, and title and path stay empty.
                    HelpServerPlugin.LOGGER.warn( "[Print] Cannot find page for key: " + pageKey );
                }
            }
            else
            {
                // create a new collection for the pages to print
                pages = new ArrayList<>();
                // A page found under the roots is printed with its whole subtree, because
                // buildPrintRows recurses into its children.
                pages.add( page );
                title = page.getTitle();
                path = getPagePath( page );
            }
        }
        // Each row is {parentKey, key + extension, title}, depth first with parents before
        // children. Top-level rows have a null parent.
        List<Object[]> rows = buildPrintRows( null, pages, keyExtension );

        try
        {
            HttpServletRequest apiBase = request;
            while( apiBase instanceof HttpServletRequestWrapper && ((HttpServletRequestWrapper)apiBase).getRequest() != null )
            {
                apiBase = (HttpServletRequest)((HttpServletRequestWrapper)apiBase).getRequest();
            }
            // Field elements resolve their links against this scheme, which checkReportLocation
            // admits only for existing help resources or the store icon.
            String baseUrl = "helpref:///";
            ApplicationDescription applicationDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
            String filename = applicationDescription.getApplicationName();
            // Example: path [Admin, Users, Roles] gives "App - Admin - Roles". A single-entry path
            // gives "App - " plus the trimmed title.
            if( !StringFunctions.isEmpty( title ) )
            {
                filename += " - ";
                if( path.size() > 1 )
                {
                    filename += path.get( 0 );
                    filename += " - ";
                    filename += path.get( path.size() - 1 );
                }
                else
                {
                    filename += title.trim();
                }
            }

            //create a cache key for the resulting report
            Cache cache = Cache.getCache();
            if( cache == null )
            {
                throw new ClientMessageException( "Cache not yet available." );
            }
            // Every property here feeds the cache key, so another locale, time zone or file name
            // gets its own report.
            Properties prop = new Properties();
            prop.setProperty( "export_fmt", "pdf" );
            prop.setProperty( "locale", ClientLocale.getThreadLocale().toString() );
            prop.setProperty( "timezone", ClientTimezone.getTimeZone().getID() );
            prop.setProperty( "report", "help.rpt" );
            // Only the hash of the full key, extension included, goes into the key.
            prop.setProperty( "hash", Objects.hashCode( helpKey ) + "" );//use the key as a property here to get a unique cache key easily
            prop.setProperty( "filename", filename );
            prop.setProperty( "disposition", "attachment" ); // we want to download the pdf file

            ReportCacheKey reportCacheKey = cache.createKey( prop, Cache.getPropertiesChecker(), request );
            // Reports already in the cache are reused without building a new engine.
            if( !cache.exists( reportCacheKey ) )
            {
                //if the key is not in cache create a report for the key
                Engine engine = new Engine( "pdf" );
                engine.setReportFile( HelpPrintPermissionChecker.getPrintReportUrl() );
                engine.setClientLocale( ClientLocale.getThreadLocale() );
                Section mainSec = engine.getArea( 2 ).getSection( 0 );
                for( Element ele : mainSec.getElements() )
                {
                    switch( ele.getType() )
                    {
                        case Element.FIELD :
                            //set the base url parameter on all field elements
                            ((FieldElement)ele).setBaseUrl( baseUrl );
                            break;
                    }
                }
                engine.getSummaryInfo().setReportTitle( filename );
                // The column names must match the three row slots built in buildPrintRows.
                engine.setData( Arrays.asList( "parent", "key", "title" ), rows, false );
                Hashtable userData = new Hashtable( 1 );
                // The formula function reads the rows back under this key to recognise links to
                // printed pages.
                userData.put( "HELPPAGE_ROWSOURCE_DATA", rows );
                engine.setUserData( userData );

                Version v = applicationDescription.getVersion();
                engine.setPrompt( "applicationName", applicationDescription.getApplicationName() );
                // Example: 24, 10, 512 becomes "24.10.512".
                engine.setPrompt( "version", String.join( ".", v.getMajor() + "", v.getMinor() + "", v.getBuild() + "" ) );
                engine.setPrompt( "title", title );
                engine.setPrompt( "pagePath", String.join( " / ", path ) );
                // The request URL and the help key are joined with no separator.
                engine.setPrompt( "helpPage", request.getRequestURL() + helpKey );

                cache.addEngine( engine, reportCacheKey );
                logger.debug( "HelpPrint: Created new engine." );
            }
            else
            {
                logger.debug( "HelpPrint: Engine already existed." );
            }
            logger.debug( reportCacheKey );
            // The client gets the parameters derived from prop, which identify the cached report,
            // along with the title.
            return new HelpPrintResponse( ReportKeyFactory.getRelevantParamsNoSort( prop ), title );
        }

        catch( ReportException e )
        {
            throw new ClientMessageException( e.getLocalizedMessage() );
        }
    }

    /**
     * Collects the titles of all parent help pages down to the root help page starting with the root page.
     * 
     * @param indeep help page found on low level
     * @return a list of page titles helping to identify the page. with the most top level page first.
     */
    private List<String> getPagePath( HelpPage indeep )
    {
        // Walks up through parents and inserts each title at the front, so the root comes first.
        // Example: Admin > Users > Roles gives [Admin, Users, Roles]. Empty and repeated titles
        // are skipped.
        List<String> retPath = new LinkedList<>();
        HelpPage currentPage = indeep;
        do
        {
            String pageTitle = currentPage.getTitle();
            if( !StringFunctions.isEmpty( pageTitle ) && !retPath.contains( pageTitle ) )
            {
                retPath.add( 0, pageTitle );
            }
            currentPage = currentPage.getParentPage();
        }
        while( currentPage != null );
        return retPath;
    }

    /**
     * Recursive: each child row uses its parent's extended key as parentKey.
     */
    private List<Object[]> buildPrintRows( @Nullable String parentKey, List<InternalHelpPage> pages, String keyExtension )
    {
        List<Object[]> rows = new ArrayList<>();
        for( InternalHelpPage page : pages )
        {
            Object[] row = new Object[3]; // add three elements: parentKey, key, title
            rows.add( row );

            row[0] = parentKey;
            String key = page.getKey() + keyExtension;
            row[1] = key;
            row[2] = page.getTitle();

            List<Object[]> children = buildPrintRows( key, page.getChildPages(), keyExtension );
            rows.addAll( children );
        }
        return rows;
    }

    @Override
    public String getMethodName()
    {
        return "print";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public HelpPrintResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, HelpPrintRequest in ) throws IOException
    {
        return buildPrintResponse( req, resp, in );
    }

}
