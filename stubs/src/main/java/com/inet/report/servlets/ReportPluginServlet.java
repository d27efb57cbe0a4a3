// Stand-in for the host's report servlet: only the members the help plugin calls. It renders no PDF: the "document"
// it writes is one HTML document holding, per data row, the result of the report's formula fields.
package com.inet.report.servlets;

import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.formula.UserDefinedFunction;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;

/**
 * Serves a cached report: the request parameters select the engine prepared in the report cache.
 */
public class ReportPluginServlet
{
    /**
     * Finds the cached engine for the request parameters, lets the registered {@link PluginPermissionChecker}s admit
     * its report file, runs the formula fields of the detail area (area 2, section 0) for each data row through the
     * registered {@link UserDefinedFunction}s, inlines the images they embed (if a checker admits their URL), and
     * writes the result (title, locale and prompts in the head, one div per row and field) with the content type of "export_fmt" and the disposition and file name of the parameters.
     *
     * @param request the request; its parameters are the report properties
     * @param response the response
     * @throws ServletException if there is no such report, it is not admitted, or running it fails
     * @throws IOException on write errors
     */
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        Properties props = new Properties();
        for( String name : Collections.list( request.getParameterNames() ) )
        {
            String value = request.getParameter( name );
            if( value != null )
            {
                props.setProperty( name, value );
            }
        }
        Cache cache = Cache.getCache();
        Engine engine = cache.getEngine( cache.createKey( props, Cache.getPropertiesChecker(), request ) );
        if( engine == null )
        {
            throw new ServletException( "No prepared report for these parameters." );
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<PluginPermissionChecker> checkers = spm.get( PluginPermissionChecker.class );
        URL reportFile = engine.getReportFile();
        if( reportFile == null || !checkers.stream().anyMatch( c -> c.checkExecutePermission( reportFile ) ) || !isAdmitted( reportFile, checkers ) )
        {
            throw new ServletException( "The report may not be executed: " + reportFile );
        }

        Document out = Document.createShell( "" );
        out.title( String.valueOf( engine.getSummaryInfo().getReportTitle() ) );
        if( engine.getClientLocale() != null )
        {
            out.selectFirst( "html" ).attr( "lang", engine.getClientLocale().toLanguageTag() );
        }
        engine.getPrompts().forEach( ( name, value ) -> out.head().appendElement( "meta" ).attr( "name", name ).attr( "content", String.valueOf( value ) ) );
        try
        {
            List<Element> elements = engine.getArea( 2 ).getSection( 0 ).getElements();
            for( Object[] row : engine.getRows() )
            {
                for( Element element : elements )
                {
                    if( !(element instanceof FieldElement) )
                    {
                        continue;
                    }
                    FieldElement field = (FieldElement)element;
                    Object value = row[engine.getColumns().indexOf( field.getColumn() )];
                    Document page = Jsoup.parse( callFunction( spm, field.getFunction(), value, engine ) );
                    inlineImages( page, field.getBaseUrl(), checkers );
                    org.jsoup.nodes.Element div = out.body().appendElement( "div" ).addClass( "page" ).attr( "data-key", String.valueOf( value ) );
                    page.head().select( "style" ).forEach( style -> div.appendChild( style.clone() ) );
                    for( Node node : page.body().childNodes() )
                    {
                        div.appendChild( node.clone() );
                    }
                }
            }
        }
        catch( ReportException e )
        {
            throw new ServletException( e.getMessage(), e );
        }

        String format = props.getProperty( "export_fmt", engine.getFormat() );
        String filename = props.getProperty( "filename", "report" ) + "." + format;
        byte[] bytes = out.outerHtml().getBytes( StandardCharsets.UTF_8 );
        response.setContentType( "pdf".equals( format ) ? "application/pdf" : "text/html; charset=utf-8" );
        response.setHeader( "Content-Disposition", props.getProperty( "disposition", "inline" ) + "; filename=\"" + filename.replaceAll( "[^\\x20-\\x7e]|\"", "_" )
                        + "\"; filename*=UTF-8''" + URLEncoder.encode( filename, StandardCharsets.UTF_8 ).replace( "+", "%20" ) );
        response.setContentLength( bytes.length );
        response.getOutputStream().write( bytes );
    }

    /**
     * @return whether one of the checkers admits reading the URL
     */
    private static boolean isAdmitted( URL url, List<PluginPermissionChecker> checkers )
    {
        return checkers.stream().anyMatch( c -> c.checkReportLocation( url ) );
    }

    /**
     * Calls the formula function <code>name(value, engine)</code> of the first registered function extension that has it.
     */
    private static String callFunction( ServerPluginManager spm, String name, Object value, Engine engine ) throws ServletException
    {
        for( UserDefinedFunction udf : spm.get( UserDefinedFunction.class ) )
        {
            try
            {
                Method method = udf.getClass().getMethod( name, String.class, Engine.class );
                return String.valueOf( method.invoke( udf, value == null ? null : value.toString(), engine ) );
            }
            catch( NoSuchMethodException e )
            {
                // the next extension may have it
            }
            catch( IllegalAccessException | InvocationTargetException e )
            {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                throw new ServletException( "Formula function " + name + " failed: " + cause, cause );
            }
        }
        throw new ServletException( "Unknown formula function: " + name );
    }

    /**
     * Resolves the image sources against the field's base URL and embeds admitted ones as data URLs; the source of an
     * image that is not admitted or cannot be read is removed.
     */
    private static void inlineImages( Document page, String baseUrl, List<PluginPermissionChecker> checkers )
    {
        for( org.jsoup.nodes.Element img : page.select( "img[src]" ) )
        {
            if( img.attr( "src" ).startsWith( "data:" ) )
            {
                continue;
            }
            try
            {
                URL url = baseUrl == null ? new URL( img.attr( "src" ) ) : new URL( new URL( baseUrl ), img.attr( "src" ) );
                if( isAdmitted( url, checkers ) )
                {
                    try( InputStream in = url.openStream() )
                    {
                        String type = URLConnection.guessContentTypeFromName( url.getPath() );
                        img.attr( "src", "data:" + (type == null ? "application/octet-stream" : type) + ";base64," + Base64.getEncoder().encodeToString( in.readAllBytes() ) );
                        continue;
                    }
                }
            }
            catch( IOException e )
            {
                // not readable: dropped below
            }
            img.removeAttr( "src" );
        }
    }
}
