/*
 * Builds a PDF of the help pages. sendPdf chooses the page tree to print from the optional key
 * parameter, and collectRows flattens that tree into parent/key/title rows held in the rows field.
 * A report engine loaded with the bundled report file receives these rows. The engine's field
 * elements get a base URL built from the innermost request's scheme, local address, port and
 * context path. Every rendered page is then streamed to the response as a PDF attachment named
 * after the document title.
 */
package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.help.HelpPageUtils;
import com.inet.help.HelpServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The report
 */
public class HelpPrintHandler
{
    /**
     * Help repository
     */
    private final HelpManager repository;

    /**
     * A list of all help pages
     */
    private final List<Object[]> rows = new ArrayList<Object[]>();

    /**
     * Default constructor
     * 
     * @param repository the repository
     */
    public HelpPrintHandler( HelpManager repository )
    {
        this.repository = repository;
    }

    /**
     * Sends the help report as pdf based on the parameter:
     * <ul>
     * <li>"key" - export this page and sub pages
     * </ul>
     * 
     * @param request the request object
     * @param response the response object
     * @throws IOException the IOException
     * @throws RuntimeException the unexpected exception
     */
    public void sendPdf( HttpServletRequest request, HttpServletResponse response ) throws IOException, RuntimeException
    {
        // Starts from the root pages for the calling thread's client locale; without a key, the
        // whole tree under them is printed.
        List<HelpPage> helpPages = repository.getRootHelpPages( ClientLocale.getThreadLocale() );
        String rootTitle = null;
        String key = request.getParameter( "key" );
        if( key != null )
        {
            // A root page with this key narrows the print to that page and its subtree, and its
            // title is added to the document title.
            HelpPage root = HelpPageUtils.findPageByKey( key, helpPages );
            if( root == null )
            {
                // If no root page matches, the full page list for the locale is searched. When
                // that finds nothing either, a warning is logged and this full list stays as the
                // pages to print.
                helpPages = repository.getHelpPages( ClientLocale.getThreadLocale() );
                root = HelpPageUtils.findPageByKey( key, helpPages );
                if( root != null )
                {
                    // key is not among the root pages
                    helpPages = new ArrayList<HelpPage>();
                    helpPages.add( new HelpPage( root.getKey(), root.getUrl(), root.getTitle() ) );
                    rootTitle = root.getTitle();
                }
                else
                {
                    HelpServerPlugin.LOGGER.warn( "[Print] Cannot find page for key: " + key );
                }
            }
            else
            {
                helpPages = new ArrayList<HelpPage>();
                helpPages.add( root );
                rootTitle = root.getTitle();
            }
        }
        else
        {
            helpPages.get( 0 ).getKey();
        }
        // Fills rows with a null parent for each top-level page; the engine data below reads this
        // list.
        collectRows( null, helpPages );

        HttpServletRequest inetRequest = request;
        try
        {
            // Unwraps any chain of request wrappers so the URI, context path and local address
            // come from the innermost request.
            while( inetRequest instanceof HttpServletRequestWrapper && ((HttpServletRequestWrapper)inetRequest).getRequest() != null )
            {
                inetRequest = (HttpServletRequest)( (HttpServletRequestWrapper)inetRequest ).getRequest();
            }

            String uri = inetRequest.getRequestURI();
            String contextPath = inetRequest.getContextPath();
            if( !uri.startsWith( contextPath ) )
            {
                // the request URI does not contain the context path as is, so encode it
                contextPath = EncodingFunctions.encodeUrlPath( contextPath );
            }

            String hostName = inetRequest.getLocalAddr();
            if( hostName != null && hostName.contains( ":" ) )
            {
                // IPv6 addresses must be enclosed in square brackets
                int percentpos = hostName.indexOf( '%' );
                if( percentpos >= 0 )
                {
                    hostName = hostName.substring( 0, percentpos );
                }
                hostName = "[" + hostName + "]";
            }
            String baseUrl = inetRequest.getScheme() + "://" + hostName + ':' + inetRequest.getLocalPort() + contextPath + "/help" + '/';

            Engine engine = new Engine( "pdf" );
            engine.setReportFile( PrintReportPermissionChecker.reportUrl );
            // Each element of type 36 in section 0 of area 2 is cast to FieldElement and receives
            // the base URL built above.
            for( Element element : engine.getArea( 2 ).getSection( 0 ).getElements() )
            {
                if( element.getType() == 36 )
                {
                    ( (FieldElement)element ).setBaseUrl( baseUrl );
                }
            }
            String docTitle = ( (ApplicationDescription)ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ) ).getApplicationName();
            // A null or blank root title leaves the plain application name, e.g. App; a root title
            // of Setup gives App - Setup, which is also used for the file name.
            if( rootTitle != null && !rootTitle.trim().isEmpty() )
            {
                docTitle += " - " + rootTitle.trim();
            }
            engine.getSummaryInfo().setReportTitle( docTitle );
            // These column names line up with the row indexes filled in collectRows: 0 parent, 1
            // key, 2 title.
            engine.setData( Arrays.asList( "parent", "key", "title" ), rows, false );
            engine.execute();

            response.setContentType( "application/pdf" );
            String fileName = docTitle + ".pdf";
            String contentDisposition = "attachment;filename=\"" + fileName + "\"";
            String encodedFileName = EncodingFunctions.encodeUrlPath( fileName );
            // When the encoded name differs from the raw one, the header also carries it as a
            // UTF-8 filename* parameter, and the quoted filename stays for clients that read only
            // that.
            if( !fileName.equals( encodedFileName ) )
            {
                contentDisposition += ";filename*=UTF-8''" + encodedFileName;
            }
            response.setHeader( "Content-Disposition", contentDisposition );

            OutputStream out = response.getOutputStream();
            // Pages are numbered from 1 to getPageCount inclusive, and their bytes are written
            // back to back into one response body.
            for( int i = 1; i <= engine.getPageCount(); i++ )
            {
                byte[] pageData = engine.getPageData( i );
                out.write( pageData );
            }
            out.close();
        }
        catch( IOException e )
        {
            // IOException passes through unchanged; any other exception from the engine or request
            // handling is wrapped in a RuntimeException.
            throw e;
        }
        catch( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Collects all sub pages
     * 
     * @param parentKey the parent key
     * @param pages the pages
     */
    private void collectRows( @Nullable String parentKey, List<HelpPage> pages )
    {
        for( HelpPage page : pages )
        {
            // Rows are added in pre-order: a page's row comes before its children's rows, and each
            // child row names the page's key as parent. For example, A with child B gives [null,
            // A, ...] then [A, B, ...].
            Object[] row = new Object[3];
            rows.add( row );
            row[0] = parentKey;
            row[1] = page.getKey();
            row[2] = page.getTitle();
            collectRows( page.getKey(), page.getChildPages() );
        }
    }

}
