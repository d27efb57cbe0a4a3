// Stand-in for the host's remote GUI content service: only the members the help plugin calls.
package com.inet.remote.gui.angular;

import com.inet.lib.util.StringFunctions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves module pages (templates), static content and errors.
 */
public class AngularContentService {

    /** the modules by path, filled by the AngularApplicationServlet constructor */
    static final Map<String, AngularApplicationServlet> MODULES = new ConcurrentHashMap<>();

    private static final Pattern PLACEHOLDER = Pattern.compile( "\\{\\{(\\w+)\\}\\}" );

    /**
     * @param modulePath a module path, e.g. "/reporterror"
     * @return the servlet of the module, null if none
     */
    public static AngularApplicationServlet findHandlerForModulePath( String modulePath ) {
        return MODULES.get( modulePath );
    }

    /**
     * Answers a resource of a module that cannot be served: 404 without a cause, 500 with one.
     * @param request the request
     * @param response the response
     * @param resource the requested resource
     * @param modulePath the module path
     * @param message a message, may be null
     * @param cause the cause, may be null
     * @throws IOException on errors
     */
    public static void handleError( HttpServletRequest request, HttpServletResponse response, String resource, String modulePath, String message, Throwable cause ) throws IOException {
        String text = message != null ? message : cause != null ? "Error: " + cause.getMessage() : "Not found: " + modulePath + "/" + resource;
        response.setStatus( cause != null ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_NOT_FOUND );
        response.setContentType( "text/plain; charset=utf-8" );
        response.getOutputStream().write( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sends a resource; the content type follows its name.
     * @param request the request
     * @param response the response
     * @param resource the resource
     * @param modulePath the module path
     * @param cache whether the client may cache it
     * @throws IOException on errors
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, URL resource, String modulePath, boolean cache ) throws IOException {
        String name = resource.getPath();
        String type = request.getServletContext() != null ? request.getServletContext().getMimeType( name ) : null;
        if( type == null ) {
            type = URLConnection.guessContentTypeFromName( name );
        }
        URLConnection connection = resource.openConnection();
        try( InputStream in = connection.getInputStream() ) {
            serveStaticContent( request, response, in, connection.getLastModified(), type != null ? type : "application/octet-stream", cache );
        }
    }

    /**
     * Sends a stream; text types without a charset are sent as UTF-8.
     * @param request the request
     * @param response the response
     * @param in the content
     * @param lastModified time of the last change, 0 if unknown
     * @param contentType the content type
     * @param cache whether the client may cache it
     * @throws IOException on errors
     */
    public static void serveStaticContent( HttpServletRequest request, HttpServletResponse response, InputStream in, long lastModified, String contentType, boolean cache ) throws IOException {
        response.setContentType( contentType.startsWith( "text/" ) && !contentType.contains( "charset" ) ? contentType + "; charset=utf-8" : contentType );
        if( lastModified > 0 ) {
            response.setDateHeader( "Last-Modified", lastModified );
        }
        response.setHeader( "Cache-Control", cache ? "max-age=3600" : "no-cache" );
        in.transferTo( response.getOutputStream() );
    }

    /**
     * Sends the module's template with its placeholders {{name}} filled: base (module URL with trailing slash),
     * title, name, scripts (script tags of the module's js paths) and the given values; unknown ones become empty.
     * @param request the request
     * @param response the response
     * @param values the values of the placeholders
     * @param module the module
     * @throws IOException on errors
     */
    public static void serveTemplate( HttpServletRequest request, HttpServletResponse response, Map<String, String> values, ModuleMetaData module ) throws IOException {
        String template;
        try( InputStream in = module.template.openStream() ) {
            template = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        Map<String, String> all = new HashMap<>( values );
        all.put( "base", request.getContextPath() + module.path + "/" );
        all.put( "title", StringFunctions.encodeHTML( module.title ) );
        all.put( "name", StringFunctions.encodeHTML( module.name ) );
        all.put( "scripts", module.jsPaths.stream().map( js -> "<script src=\"" + js + "\"></script>" ).collect( Collectors.joining( "\n" ) ) );
        String html = PLACEHOLDER.matcher( template ).replaceAll( m -> Matcher.quoteReplacement( all.getOrDefault( m.group( 1 ), "" ) ) );
        response.setContentType( "text/html; charset=utf-8" );
        response.getOutputStream().write( html.getBytes( StandardCharsets.UTF_8 ) );
    }
}
