// Stand-in for the host's start: loads the help plugin as the host does and serves it with Jetty on localhost.
package com.inet.plugin;

import com.inet.authentication.AccessForbiddenException;
import com.inet.file.CombinedFileDescription;
import com.inet.help.HelpServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.webapi.api.WebApiServlet;
import com.inet.remote.gui.angular.AngularApplicationServlet;

import com.google.gson.JsonObject;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Start of the stand-in host: {@code mvn compile exec:java -Dhelp.port=9090}, then open http://localhost:9090/help/.
 */
public class HelpHost {

    /** The plugins HelpServerPlugin asks about, loaded unless named in the system property inet.plugins.off. */
    public static final String[] PLUGINS = { "help", "remotegui", "theme", "reporting", "diagnostics", "ai", "authentication.token", "webapi.core" };

    /**
     * @param args not used
     * @throws Exception if the server does not start
     */
    public static void main( String[] args ) throws Exception {
        Server server = start( Integer.getInteger( "help.port", 9090 ) );
        System.out.println( "Help: http://localhost:" + ( (ServerConnector)server.getConnectors()[0] ).getLocalPort() + "/help/" );
        server.join();
    }

    /**
     * Loads the help plugin with a class loader of its own, as the host does, see {@link #start(int, boolean)}.
     * @param port the port on localhost, 0 for a free one
     * @return the started server
     * @throws Exception if the server does not start
     */
    public static Server start( int port ) throws Exception {
        return start( port, true );
    }

    /**
     * Loads the help plugin into a new ServerPluginManager (registerHelp, registerExtension, init) and serves its
     * servlets, its combined files and the web API.
     * @param port the port on localhost, 0 for a free one
     * @param ownClassLoader true: the plugin's classes come from a DependencyClassLoader of plugin "help", as in the
     *            host; false: from the class path, for tests that reach into the plugin's classes
     * @return the started server
     * @throws Exception if the server does not start
     */
    public static Server start( int port, boolean ownClassLoader ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.reset();
        spm.setLoadedPlugins( PLUGINS );
        spm.addPlugin( new ServerPluginDescription( spm.getCorePluginId(), spm.getPluginDir().createChild( spm.getCorePluginId() ) ) );
        ClassLoader loader = HelpHost.class.getClassLoader();
        if( ownClassLoader ) {
            loader = new DependencyClassLoader( "help", new URL[] { HelpServerPlugin.class.getProtectionDomain().getCodeSource().getLocation() }, loader );
        }
        ServerPlugin plugin = (ServerPlugin)loader.loadClass( HelpServerPlugin.class.getName() ).getDeclaredConstructor().newInstance();
        plugin.registerHelp( new HelpProviderContainer( spm ) );
        plugin.registerExtension( spm );
        plugin.init( spm );

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        for( PluginServlet servlet : spm.get( PluginServlet.class ) ) {
            context.addServlet( new ServletHolder( new HostServlet( servlet ) ), servlet.getPathSpec() );
        }
        for( CombinedFileDescription file : spm.get( CombinedFileDescription.class ) ) {
            context.addServlet( new ServletHolder( new CombinedFileServlet( file ) ), "/" + file.getContext() + "/" + file.getName() );
            if( "remotegui".equals( file.getContext() ) ) { // the remote GUI's files are linked relative to each application
                for( PluginServlet app : spm.get( PluginServlet.class ) ) {
                    if( app instanceof AngularApplicationServlet ) {
                        context.addServlet( new ServletHolder( new CombinedFileServlet( file ) ), ( (AngularApplicationServlet)app ).getPath() + "/" + file.getName() );
                    }
                }
            }
        }
        if( spm.isPluginLoaded( "webapi.core" ) ) {
            context.addServlet( new ServletHolder( new HostServlet( new WebApiServlet() ) ), "/api/*" );
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "localhost" );
        connector.setPort( port );
        server.addConnector( connector );
        server.setHandler( context );
        server.start();
        return server;
    }

    /**
     * The host's part around every servlet: binds locale ("locale" parameter, else the request's) and request to
     * the thread, and answers exceptions: ClientMessageException and IllegalArgumentException 400,
     * AccessDeniedException and AccessForbiddenException 403, others 500, with the JSON body {"error": message}.
     */
    static class HostServlet extends HttpServlet {

        private static final Pattern LOCALE_PARAM = Pattern.compile( "(?:^|&)locale=([\\w-]+)" );

        private final Servlet servlet;

        HostServlet( Servlet servlet ) {
            this.servlet = servlet;
        }

        @Override
        public void init() throws ServletException {
            servlet.init( getServletConfig() );
        }

        @Override
        protected void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            // from the query string only: reading the parameters would consume a form-encoded service body
            Matcher locale = LOCALE_PARAM.matcher( request.getQueryString() != null ? request.getQueryString() : "" );
            ClientLocale.setThreadLocale( locale.find() ? Locale.forLanguageTag( locale.group( 1 ).replace( '_', '-' ) ) : request.getLocale() );
            SessionStore.setHttpServletRequest( request );
            try {
                servlet.service( request, response );
            } catch( Exception e ) {
                int status = e instanceof ClientMessageException || e instanceof IllegalArgumentException ? HttpServletResponse.SC_BAD_REQUEST : e instanceof AccessDeniedException || e instanceof AccessForbiddenException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                if( status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR ) {
                    HelpServerPlugin.LOGGER.error( e );
                }
                if( !response.isCommitted() ) {
                    JsonObject error = new JsonObject();
                    error.addProperty( "error", String.valueOf( e.getMessage() ) );
                    response.reset();
                    response.setStatus( status );
                    response.setContentType( "application/json; charset=utf-8" );
                    response.getOutputStream().write( error.toString().getBytes( StandardCharsets.UTF_8 ) );
                }
            } finally {
                ClientLocale.setThreadLocale( null );
                SessionStore.setHttpServletRequest( null );
            }
        }
    }

    /**
     * Sends a combined file.
     */
    static class CombinedFileServlet extends HttpServlet {

        private final CombinedFileDescription file;

        CombinedFileServlet( CombinedFileDescription file ) {
            this.file = file;
        }

        @Override
        protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            response.setContentType( file.getFile().getContentType() );
            response.getOutputStream().write( file.getFile().getContent() );
        }
    }
}
