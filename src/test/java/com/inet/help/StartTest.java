/*
 * Starts the help plugin's HTTP host on a free port once for the class and calls it as a browser
 * would. get fetches paths below base, and call posts JSON to the service dispatcher at
 * /help/service/<method>. Behaviour that the tests change is set through JVM system properties for
 * user permissions and switched-off plugins, and restoreSettings clears them after each test.
 * Methods run in @Order order, and only registrationsWithPluginsOff has a value,
 * Integer.MAX_VALUE, so it runs last. It stops the server and starts a new one with plugins off,
 * replacing server and base, and no later test would see the full plugin set.
 */
package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.http.PluginServlet;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.HelpHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.theme.server.ThemeResource;

/**
 * HelpServerPlugin started in the stand-in host (HelpHost) and called over HTTP as a browser would.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
public class StartTest {

    /**
     * One client for all requests of the class.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static Server server;

    /**
     * Built from the bound port; reassigned when the last test starts a new host.
     */
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = HelpHost.start( 0 );
        // Port 0 picks a free port, which is read back from the first connector.
        base = "http://localhost:" + ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops whichever server is current, including the one the last test started.
        server.stop();
    }

    @AfterEach
    void restoreSettings() {
        System.clearProperty( "inet.user.permissions" );
        // The server started by the last test keeps its plugins off after this is cleared; only
        // @AfterAll stops it.
        System.clearProperty( "inet.plugins.off" );
    }

    private static HttpResponse<String> get( String path ) throws Exception {
        // A plain GET without headers, so each request carries the client defaults.
        return CLIENT.send( HttpRequest.newBuilder( URI.create( base + path ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static HttpResponse<String> call( String method, String json ) throws Exception {
        // The service method is the last path segment; the body is sent unchanged, and getTree
        // accepts both an empty string and "null".
        HttpRequest request = HttpRequest.newBuilder( URI.create( base + "/help/service/" + method ) ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build();
        return CLIENT.send( request, HttpResponse.BodyHandlers.ofString() );
    }

    // the help screen with its scripts; the table of contents holds both books, programming only with CONFIGURATION
    @Test
    void helpScreen() throws Exception {
        HttpResponse<String> page = get( "/help/" );
        assertEquals( 200, page.statusCode() );
        assertTrue( page.body().contains( "<script src=\"help.app.js\"></script>" ), page.body() );
        assertTrue( page.body().contains( "<base href=\"/help/\">" ) );
        assertTrue( get( "/help/help.app.js" ).body().contains( "helpController" ) );
        assertTrue( get( "/help/help.shared.js" ).body().contains( "function highlightTerms" ) );
        assertTrue( get( "/help/defaulttheme.css" ).body().contains( "#helpToc" ) );

        // With the permissions property unset, the tree holds both books.
        String tree = call( "getTree", "" ).body();
        assertTrue( tree.contains( "\"key\":\"module_help\"" ) && tree.contains( "\"key\":\"programming\"" ), tree );
        // An empty permission string means no permissions, which removes the programming book that
        // needs CONFIGURATION.
        System.setProperty( "inet.user.permissions", "" );
        tree = call( "getTree", "" ).body();
        assertTrue( tree.contains( "\"key\":\"module_help\"" ) && !tree.contains( "\"key\":\"programming\"" ), tree );
    }

    // a page in the screen by key and by key/p/slug, the page alone by key/<key>, an unknown key
    @Test
    void pages() throws Exception {
        // The bare key and key/p/slug both render the full screen for the same page, titled after
        // the page.
        for( String path : new String[] { "/help/help-using", "/help/help-using/p/using-the-help" } ) {
            HttpResponse<String> page = get( path );
            assertEquals( 200, page.statusCode() );
            assertTrue( page.body().contains( "<div id=\"helpBody\">" ) && page.body().contains( "Pick a page in the table of contents" ), page.body() );
            assertTrue( page.body().contains( "<title>Help - Using the Help</title>" ), page.body() );
        }
        // The key/ form renders the page alone, without the table of contents.
        HttpResponse<String> alone = get( "/help/key/help-using?isSearch=true" );
        assertEquals( 200, alone.statusCode() );
        assertTrue( alone.body().contains( "Pick a page in the table of contents" ) && !alone.body().contains( "helpToc" ), alone.body() );

        HttpResponse<String> unknown = get( "/help/key/no-such-page" );
        assertEquals( 404, unknown.statusCode() );
        // An unknown key gives 404 with this exact plain message.
        assertEquals( "Page with key 'no-such-page' not found.", unknown.body() );
    }

    // getTree sorts the books (no core book for "reporting"; module_<id of the plugin's class loader> is an
    // application module, the rest other books) and sets the flags
    @Test
    void tree() throws Exception {
        // "null" as the body is accepted just like the empty string.
        JsonObject tree = JsonParser.parseString( call( "getTree", "null" ).body() ).getAsJsonObject();
        assertFalse( tree.has( "coreApplication" ) );
        assertEquals( "module_help", tree.getAsJsonArray( "applicationModules" ).get( 0 ).getAsJsonObject().get( "key" ).getAsString() );
        assertEquals( "programming", tree.getAsJsonArray( "other" ).get( 0 ).getAsJsonObject().get( "key" ).getAsString() );
        assertTrue( tree.get( "canPrint" ).getAsBoolean() );
        assertTrue( tree.get( "aiHelpSearchEnabled" ).getAsBoolean() );
    }

    // one absolute URL per page
    @Test
    void sitemap() throws Exception {
        // One URL per line; more than five lines means several pages of both books are listed.
        String[] lines = get( "/help/sitemap.txt" ).body().split( "\n" );
        assertTrue( lines.length > 5 );
        for( String line : lines ) {
            // Each line must be absolute, with host and port, and contain no spaces.
            assertTrue( line.matches( "http://localhost:\\d+/help/[^ ]+" ), line );
        }
        assertTrue( get( "/help/sitemap.txt" ).headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "text/plain" ) );
        // built for the locale of each request
        assertTrue( get( "/help/sitemap.txt?locale=de" ).body().contains( "/p/abschnitte-f-r-produkte-und-rechte" ) );
        assertTrue( get( "/help/sitemap.txt" ).body().contains( "/p/sections-for-products-and-permissions" ) );
    }

    // the merged licence JSON, a linked licence file, a file outside the table
    @Test
    void openSourceLicenses() throws Exception {
        assertTrue( get( "/help/open-source-components-licenses.json" ).body().contains( "\"jsoup\"" ) );
        HttpResponse<String> file = get( "/help/open-source-components-licenses/core/jsoup-LICENSE.txt" );
        assertEquals( 200, file.statusCode() );
        assertTrue( file.body().contains( "MIT" ), file.body() );
        // sbom.json lies in the core licence folder but is not one of the listed licence files, so
        // it is not served.
        assertEquals( 404, get( "/help/open-source-components-licenses/core/sbom.json" ).statusCode() );
    }

    // static resources of the help sets and of the plugin
    @Test
    void staticResources() throws Exception {
        HttpResponse<String> image = get( "/help/img/help_48.png" );
        assertEquals( 200, image.statusCode() );
        // The content type is taken from the file extension of the resource.
        assertEquals( "image/png", image.headers().firstValue( "Content-Type" ).orElse( "" ) );
        assertEquals( 200, get( "/help/com/inet/help/help/en/img/help.png" ).statusCode() );
        assertEquals( 404, get( "/help/no/such/file.png" ).statusCode() );
    }

    // all plugins loaded: every registration reaches the registry, the service methods are dispatched by name
    @Test
    void registrationsWithAllPlugins() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Counts with every plugin loaded; the last test checks which of them drop to zero when
        // plugins are off.
        assertEquals( 2, spm.get( PluginServlet.class ).size() );
        assertEquals( 4, spm.get( CombinedFileDescription.class ).size() );
        assertTrue( spm.get( ThemeResource.class ).stream().allMatch( t -> t.getURL() != null ) );
        assertEquals( 2, spm.get( ThemeResource.class ).size() );
        assertEquals( 1, spm.get( UserDefinedFunction.class ).size() );
        assertEquals( 1, spm.get( PluginPermissionChecker.class ).size() );
        assertEquals( 1, spm.get( DumpWidgetExtension.class ).size() );
        assertEquals( 1, spm.get( ConfigStructureProvider.class ).size() );
        assertEquals( 2, spm.get( ApiEndpointRegistration.class ).size() );
        assertEquals( 1, spm.get( TokenPermissionGroup.class ).size() );
        assertEquals( 200, get( "/helpprinting/helpprinting.css" ).statusCode() );
        // An unknown service method gives 404.
        assertEquals( 404, call( "noSuchMethod", "" ).statusCode() );
        // help.aiSearch exists while the ai plugin is loaded, so an empty query gives 400; with ai
        // off it gives 404.
        assertEquals( 400, call( "help.aiSearch", "{\"query\":\"\"}" ).statusCode() );
        assertTrue( get( "/api/help" ).body().contains( "module_help" ) );
    }

    // rule: the meta tags of a server that is not the documentation site keep robots out
    @Test
    void robotsOutsideTheDocumentationSite() throws Exception {
        assertTrue( get( "/help/help-using" ).body().contains( "<meta name=\"robots\" content=\"noindex, nofollow, noarchive\">" ) );
    }

    // plugins switched off: without theme, reporting, diagnostics, ai, token and web API their registrations and service methods are absent
    @Test
    @Order( Integer.MAX_VALUE )
    void registrationsWithPluginsOff() throws Exception {
        // The running host is stopped first so that the new one is the only host and the plugin
        // manager is built again with the plugins off.
        server.stop();
        System.setProperty( "inet.plugins.off", "theme,reporting,diagnostics,ai,authentication.token,webapi.core" );
        server = HelpHost.start( 0 );
        base = "http://localhost:" + ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( Class<?> type : new Class<?>[] { ThemeResource.class, UserDefinedFunction.class, PluginPermissionChecker.class, DumpWidgetExtension.class,
                                              ConfigStructureProvider.class, ApiEndpointRegistration.class, TokenPermissionGroup.class } ) {
            // The type name is the failure message, showing which registration stayed.
            assertEquals( 0, spm.get( type ).size(), type.getName() );
        }
        // Both servlets stay registered even with these plugins off.
        assertEquals( 2, spm.get( PluginServlet.class ).size() );
        // Printing needs reporting, so the print method is missing and getTree reports canPrint
        // false.
        assertEquals( 404, call( "print", "{\"helpKey\":\"help-using\"}" ).statusCode() );
        assertEquals( 404, call( "help.aiSearch", "{\"query\":\"help\"}" ).statusCode() );
        assertTrue( call( "getTree", "" ).body().contains( "\"canPrint\":false" ) );
        assertEquals( 404, get( "/api/help" ).statusCode() );
    }
}
