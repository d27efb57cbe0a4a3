/*
 * Calls the help plugin's web API over HTTP below /api on the server from HelpHost.start, shared
 * by the class. get returns request builders so that a test can add headers or turn them into
 * POSTs before send. json asserts status 200 and a JSON content type before parsing.
 * inet.plugins.off switches plugins off, and localeAndReporting shows that the running host's tree
 * follows it without a restart. noWebApiWithoutItsPlugin starts a second host, and restorePlugins
 * clears the property after each test.
 */
package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.plugin.HelpHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;

/**
 * The web API endpoints /help and /help/pages, as the started host serves them below /api.
 */
public class WebApiTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private static Server server;

    @BeforeAll
    static void startHost() throws Exception {
        // Port 0 picks a free port, which get reads back on every call.
        server = HelpHost.start( 0 );
    }

    @AfterAll
    static void stopHost() throws Exception {
        server.stop();
    }

    @AfterEach
    void restorePlugins() {
        // Cleared after every test so that a switched-off plugin does not leak into the next.
        System.clearProperty( "inet.plugins.off" );
    }

    private static HttpResponse<String> send( HttpRequest.Builder request ) throws Exception {
        return CLIENT.send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static HttpRequest.Builder get( String path ) {
        // Read on every call because noWebApiWithoutItsPlugin replaces the server and its port.
        int port = ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
        return HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/api" + path ) );
    }

    private static JsonElement json( HttpRequest.Builder request ) throws Exception {
        HttpResponse<String> response = send( request );
        // The body is the failure message, so a server error shows its text.
        assertEquals( 200, response.statusCode(), response.body() );
        assertTrue( response.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "application/json" ) );
        return JsonParser.parseString( response.body() );
    }

    private static List<String> keys( JsonArray hits ) {
        List<String> keys = new ArrayList<>();
        // Keeps the order of the hits, which the tests compare as lists.
        hits.forEach( hit -> keys.add( hit.getAsJsonObject().get( "key" ).getAsString() ) );
        return keys;
    }

    // the help tree, and the search by GET and by POST, capped at the limit
    @Test
    void treeAndSearch() throws Exception {
        JsonObject tree = json( get( "/help" ) ).getAsJsonObject();
        assertEquals( List.of( "module_help" ), keys( tree.getAsJsonArray( "applicationModules" ) ), tree.toString() );
        assertEquals( List.of( "programming" ), keys( tree.getAsJsonArray( "other" ) ) );
        // canPrint is true only while reporting is loaded; localeAndReporting checks the other
        // case.
        assertTrue( tree.get( "canPrint" ).getAsBoolean() ); // "reporting" is loaded

        JsonArray all = json( get( "/help/search?query=help" ) ).getAsJsonObject().getAsJsonArray( "result" );
        assertTrue( all.size() > 2, all.toString() );
        JsonObject byGet = json( get( "/help/search?query=help&limit=2" ) ).getAsJsonObject();
        assertEquals( "help", byGet.get( "searchTerm" ).getAsString() );
        // limit=2 returns the first two hits of the unlimited search, in the same order.
        assertEquals( keys( all ).subList( 0, 2 ), keys( byGet.getAsJsonArray( "result" ) ) );
        JsonObject byPost = json( get( "/help/search" ).POST( HttpRequest.BodyPublishers.ofString( "{\"query\":\"help\",\"limit\":2}" ) ) ).getAsJsonObject();
        // A POST with the same query and limit as a JSON body yields the same object as the GET,
        // searchTerm included.
        assertEquals( byGet, byPost );
    }

    // the root pages with their children, one page by key, an unknown key
    @Test
    void pagesAndPageByKey() throws Exception {
        JsonArray roots = json( get( "/help/pages" ) ).getAsJsonArray();
        // The root pages are the two books in this order, and the first has child pages.
        assertEquals( List.of( "module_help", "programming" ), keys( roots ) );
        assertFalse( roots.get( 0 ).getAsJsonObject().getAsJsonArray( "childPages" ).isEmpty(), roots.toString() );

        JsonObject page = json( get( "/help/pages/help-using" ) ).getAsJsonObject();
        assertEquals( "help-using", page.get( "key" ).getAsString() );
        assertEquals( "Using the Help", page.get( "title" ).getAsString() );
        // The url points at the page's HTML file.
        assertTrue( page.get( "url" ).getAsString().endsWith( "using.html" ), page.toString() );

        assertEquals( 404, send( get( "/help/pages/no-such-page" ) ).statusCode() );
    }

    // the content of a page as Markdown and as HTML
    @Test
    void pageContent() throws Exception {
        HttpResponse<String> markdown = send( get( "/help/pages/help-using/content" ) );
        assertTrue( markdown.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "text/markdown" ) );
        // Markdown starts with a setext heading that keeps the anchor id as {#using}, and links
        // are rewritten to key/p/slug paths.
        assertTrue( markdown.body().startsWith( "Using the Help {#using}\n=====" ), markdown.body() );
        assertTrue( markdown.body().contains( "the [administration](help-administration/p/administration)" ), markdown.body() );
        assertFalse( markdown.body().contains( "<h1" ), markdown.body() );

        HttpResponse<String> html = send( get( "/help/pages/help-using/content?format=html" ) );
        assertTrue( html.headers().firstValue( "Content-Type" ).orElse( "" ).startsWith( "text/html" ) );
        // format=html returns the page HTML with the anchor id on the h1.
        assertTrue( html.body().contains( "<h1 id=\"using\">Using the Help</h1>" ), html.body() );
    }

    // the client locale of the request picks the language; the tree tells whether "reporting" is loaded
    @Test
    void localeAndReporting() throws Exception {
        // Accept-Language de selects the German title of the same page.
        JsonObject german = json( get( "/help/pages/help-sections" ).header( "Accept-Language", "de" ) ).getAsJsonObject();
        assertEquals( "Abschnitte für Produkte und Rechte", german.get( "title" ).getAsString() );

        // The running host answers with canPrint false without a restart.
        System.setProperty( "inet.plugins.off", "reporting" );
        assertFalse( json( get( "/help" ) ).getAsJsonObject().get( "canPrint" ).getAsBoolean() );
    }

    // without the plugin "webapi.core" the endpoints are not registered and /api is not served
    @Test
    void noWebApiWithoutItsPlugin() throws Exception {
        System.setProperty( "inet.plugins.off", "webapi.core" );
        // A second host started while inet.plugins.off excludes webapi.core; getInstance now
        // returns its plugin manager, which has no endpoint registrations.
        Server other = HelpHost.start( 0 );
        try {
            assertTrue( ServerPluginManager.getInstance().get( ApiEndpointRegistration.class ).isEmpty() );
            int port = ( (ServerConnector)other.getConnectors()[0] ).getLocalPort();
            HttpResponse<String> response = send( HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/api/help" ) ) );
            assertEquals( 404, response.statusCode() );
        } finally {
            other.stop();
            // Cleared before startHost so that the restarted shared host loads webapi.core again;
            // restorePlugins only runs after this block.
            System.clearProperty( "inet.plugins.off" );
            // The second start replaced the plugin manager, so the shared host is started again
            // for the other tests.
            stopHost(); // the start replaced the plugin manager: start the host of the other tests again
            startHost();
        }
    }
}
