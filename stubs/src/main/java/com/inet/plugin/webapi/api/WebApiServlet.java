// Stand-in for the host's web API: a plain dispatcher for the endpoints registered through ApiEndpointRegistration.
package com.inet.plugin.webapi.api;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves every registered endpoint class below the servlet's mount point (the API root). For an endpoint at path P:
 * <ul>
 * <li>GET P: the static {@link Get} method;</li>
 * <li>GET/POST P/a: the static {@link Action} method with path a and that HTTP method;</li>
 * <li>GET P/k: the {@link Get} fields of the instance that the {@link Resolve} method returns for k;</li>
 * <li>GET/POST P/k/a: the instance {@link Action} method with path a.</li>
 * </ul>
 * The action's format is picked by the request parameter "format" (none = the action without format). Arguments are
 * bound by parameter name from the query parameters, or from the members of a JSON body for POST; a POST action with
 * one non-simple parameter receives the whole body. Answers are JSON unless the action produces another type. A path
 * that resolves to nothing, or a key that resolves to null, answers 404; arguments that do not convert answer 400.
 */
public class WebApiServlet extends HttpServlet
{
    private static final String JSON = "application/json";

    private final Gson gson = new Gson();

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        ApiHttpMethod httpMethod = "POST".equals( req.getMethod() ) ? ApiHttpMethod.POST : ApiHttpMethod.GET;
        if( !"GET".equals( req.getMethod() ) && httpMethod != ApiHttpMethod.POST ) {
            resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
            return;
        }
        List<String> segments = split( req.getPathInfo() );
        Class<?> endpoint = null;
        int used = -1;
        for( ApiEndpointRegistration registration : ServerPluginManager.getInstance().get( ApiEndpointRegistration.class ) ) {
            Class<?> clazz = registration.getEndpointClass();
            List<String> path = split( clazz.getAnnotation( ApiEndpoint.class ).path() );
            // the longest endpoint path that starts the request path wins: /help/pages/x goes to /help/pages, not /help
            if( path.size() > used && path.size() <= segments.size() && segments.subList( 0, path.size() ).equals( path ) ) {
                endpoint = clazz;
                used = path.size();
            }
        }
        if( endpoint == null ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        List<String> rest = segments.subList( used, segments.size() );
        String format = req.getParameter( "format" ) == null ? "" : req.getParameter( "format" );
        try {
            Object target = null;
            Method method = null;
            if( rest.isEmpty() ) {
                method = httpMethod == ApiHttpMethod.GET ? findGet( endpoint ) : null;
            } else if( rest.size() == 1 ) {
                method = findAction( endpoint, true, rest.get( 0 ), httpMethod, format );
            }
            if( method == null && !rest.isEmpty() && rest.size() <= 2 ) {
                Method resolve = Arrays.stream( endpoint.getMethods() ).filter( m -> m.isAnnotationPresent( Resolve.class ) ).findFirst().orElse( null );
                target = resolve == null ? null : resolve.invoke( null, rest.get( 0 ) );
                if( target != null && rest.size() == 1 && httpMethod == ApiHttpMethod.GET ) {
                    writeJson( resp, fieldsOf( target ) );
                    return;
                }
                if( target != null && rest.size() == 2 ) {
                    method = findAction( endpoint, false, rest.get( 1 ), httpMethod, format );
                }
            }
            if( method == null ) {
                resp.sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            Object result = method.invoke( target, arguments( method, req, httpMethod ) );
            Action action = method.getAnnotation( Action.class );
            String produces = action == null ? JSON : action.produces();
            if( JSON.equals( produces ) ) {
                writeJson( resp, gson.toJsonTree( result ) );
            } else {
                resp.setContentType( produces + "; charset=utf-8" );
                resp.getWriter().write( result == null ? "" : result.toString() );
            }
        } catch( JsonParseException | IllegalStateException | NumberFormatException e ) {
            resp.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        } catch( InvocationTargetException e ) {
            // the endpoint's own exception goes to the host, which answers it
            if( e.getCause() instanceof RuntimeException ) {
                throw (RuntimeException)e.getCause();
            }
            throw new ServletException( e.getCause() );
        } catch( IllegalAccessException e ) {
            throw new ServletException( e );
        }
    }

    /** The static method annotated with {@link Get}, or null. */
    private static Method findGet( Class<?> endpoint )
    {
        return Arrays.stream( endpoint.getMethods() )
                        .filter( m -> m.isAnnotationPresent( Get.class ) && Modifier.isStatic( m.getModifiers() ) )
                        .findFirst().orElse( null );
    }

    /** The action of the given path, HTTP method and format, static or of an instance; null if none. */
    private static Method findAction( Class<?> endpoint, boolean isStatic, String path, ApiHttpMethod httpMethod, String format )
    {
        for( Method method : endpoint.getMethods() ) {
            Action action = method.getAnnotation( Action.class );
            if( action != null && Modifier.isStatic( method.getModifiers() ) == isStatic && action.path().equals( path )
                            && action.method() == httpMethod && action.format().equals( format ) ) {
                return method;
            }
        }
        return null;
    }

    /** The {@link Get} fields of a resolved instance as a JSON object. */
    private JsonObject fieldsOf( Object target ) throws IllegalAccessException
    {
        JsonObject json = new JsonObject();
        for( Field field : target.getClass().getDeclaredFields() ) {
            if( field.isAnnotationPresent( Get.class ) ) {
                field.setAccessible( true );
                json.add( field.getName(), gson.toJsonTree( field.get( target ) ) );
            }
        }
        return json;
    }

    /**
     * Binds the method's parameters. Without parameter names in the class file (compiled without -parameters), GET
     * parameters are bound in the order the query string names them.
     */
    private Object[] arguments( Method method, HttpServletRequest req, ApiHttpMethod httpMethod ) throws IOException
    {
        Parameter[] params = method.getParameters();
        JsonObject body = null;
        if( httpMethod == ApiHttpMethod.POST && params.length > 0 ) {
            String text = req.getReader().lines().collect( Collectors.joining( "\n" ) );
            if( params.length == 1 && !isSimple( params[0].getType() ) ) {
                return new Object[] { gson.fromJson( text, params[0].getParameterizedType() ) };
            }
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString( text ).getAsJsonObject();
        }
        List<String> ordered = queryValues( req.getQueryString() );
        Object[] args = new Object[params.length];
        for( int i = 0; i < params.length; i++ ) {
            JsonElement value;
            if( body != null ) {
                value = body.get( params[i].getName() );
            } else if( params[i].isNamePresent() ) {
                String text = req.getParameter( params[i].getName() );
                value = text == null ? null : new JsonPrimitive( text );
            } else {
                value = i < ordered.size() ? new JsonPrimitive( ordered.get( i ) ) : null;
            }
            args[i] = value == null || value.isJsonNull() ? null : gson.fromJson( value, params[i].getParameterizedType() );
        }
        return args;
    }

    private static boolean isSimple( Class<?> type )
    {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom( type ) || type == Boolean.class;
    }

    /** The values of the query string in their order, leaving out "format". */
    private static List<String> queryValues( String query )
    {
        List<String> values = new ArrayList<>();
        for( String pair : query == null ? new String[0] : query.split( "&" ) ) {
            int eq = pair.indexOf( '=' );
            if( eq > 0 && !pair.startsWith( "format=" ) ) {
                values.add( URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
            }
        }
        return values;
    }

    private void writeJson( HttpServletResponse resp, JsonElement json ) throws IOException
    {
        resp.setContentType( JSON + "; charset=utf-8" );
        gson.toJson( json, resp.getWriter() );
    }

    private static List<String> split( String path )
    {
        return path == null ? List.of() : Arrays.stream( path.split( "/" ) ).filter( s -> !s.isEmpty() ).collect( Collectors.toList() );
    }
}
