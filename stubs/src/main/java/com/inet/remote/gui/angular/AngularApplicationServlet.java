// Stand-in for the host's remote GUI application servlet: only the members the help plugin calls.
package com.inet.remote.gui.angular;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.inet.http.PluginServlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A remote GUI module served at its path. Protocol: {@code <path>/service/<methodName>} calls the service method of
 * that name with the request body as JSON argument and answers its result as JSON; every other GET goes to
 * {@link #handleGet}.
 */
public abstract class AngularApplicationServlet implements PluginServlet {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new HashMap<>();

    /**
     * @param path the module path, e.g. "/help"
     */
    public AngularApplicationServlet( String path ) {
        this.path = path;
        AngularContentService.MODULES.put( path, this );
    }

    /**
     * @return the module path
     */
    public String getPath() {
        return path;
    }

    @Override
    public String getPathSpec() {
        return path + "/*";
    }

    /**
     * @param method a method the client may call by its name
     */
    public void addServiceMethod( ServiceMethod<?, ?> method ) {
        serviceMethods.put( method.getMethodName(), method );
    }

    /**
     * Serves a GET of a path below the module path.
     * @param request the request
     * @param response the response
     * @param path the path below the module path
     * @param params the request parameters (first value each)
     * @throws IOException on errors
     */
    public abstract void handleGet( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> params ) throws IOException;

    /**
     * Dispatches a path below the module path: "service/<name>" to the service method, anything else to handleGet.
     * @param request the request
     * @param response the response
     * @param path the path below the module path
     * @param params the request parameters
     * @throws IOException on errors
     */
    @SuppressWarnings( "unchecked" )
    public void handle( HttpServletRequest request, HttpServletResponse response, String path, HashMap<String, String> params ) throws IOException {
        String rest = path.startsWith( "/" ) ? path.substring( 1 ) : path;
        if( !rest.startsWith( "service/" ) ) {
            handleGet( request, response, path, params );
            return;
        }
        String name = rest.substring( "service/".length() );
        ServiceMethod<Object, Object> method = (ServiceMethod<Object, Object>)serviceMethods.get( name );
        Object result;
        if( method == null ) {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            result = Map.of( "error", "Unknown service method: " + name );
        } else {
            String body = new String( request.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            Object argument;
            try {
                argument = body.isBlank() || method.getArgumentType() == Void.class ? null : GSON.fromJson( body, method.getArgumentType() );
            } catch( JsonParseException e ) {
                throw new IllegalArgumentException( "Invalid JSON argument: " + e.getMessage(), e );
            }
            result = method.invoke( request, response, argument );
            if( method.getMethodType() == 2 && result == null ) {
                return; // the method has written the response itself
            }
        }
        response.setContentType( "application/json; charset=utf-8" );
        response.getOutputStream().write( GSON.toJson( result ).getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public void service( ServletRequest req, ServletResponse res ) throws IOException {
        HttpServletRequest request = (HttpServletRequest)req;
        String path = request.getPathInfo() == null ? "" : request.getPathInfo();
        HashMap<String, String> params = new HashMap<>();
        if( !path.startsWith( "/service/" ) ) { // reading parameters would consume a form-encoded body
            request.getParameterMap().forEach( ( key, values ) -> params.put( key, values[0] ) );
        }
        handle( request, (HttpServletResponse)res, path, params );
    }

    @Override
    public void init( ServletConfig config ) {
        // nothing to do
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
