/*
 * Starts the help host once and drives printing over HTTP in two steps: "print" takes a JSON help
 * key and answers with report parameters and a title, then "printCommand" gets those parameters as
 * URL query and returns the rendered document, whose page divs carry the printed keys. Other tests
 * reach the plugin's registered report function and permission checker through the plugin manager.
 * The report function needs a session and client locale on the current thread, which one test
 * fakes with proxies and clears afterwards. The helpref URL scheme is checked for resource
 * loading, escaping the help folder and the checker's admission rules.
 */
package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.help.print.HelpUserDefinedFunction;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.plugin.HelpHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.cache.Cache;
import com.inet.report.formula.UserDefinedFunction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * Printing help pages through the report engine (stand-in), with the plugin started as the host does it
 * (HelpHost.start: new HelpServerPlugin, registerHelp, registerExtension, init, with "reporting" loaded).
 */
public class PrintTest {

    /**
     * Shared by all tests and stopped after the last one.
     */
    private static Server server;

    private static String base;

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        server = HelpHost.start( 0, false );
        // Built after start because port 0 lets the server choose the port, which only the
        // connector knows.
        base = "http://localhost:" + ( (ServerConnector)server.getConnectors()[0] ).getLocalPort() + "/help/service/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static JsonObject print( String json ) throws Exception {
        // The locale goes in the query string, while the JSON body carries only the help key or
        // nothing.
        HttpResponse<String> resp = HTTP.send( HttpRequest.newBuilder( URI.create( base + "print?locale=en" ) ).POST( HttpRequest.BodyPublishers.ofString( json ) ).build(), HttpResponse.BodyHandlers.ofString() );
        // Every print call must succeed; a failure shows the response body in the message.
        assertEquals( 200, resp.statusCode(), resp.body() );
        return JsonParser.parseString( resp.body() ).getAsJsonObject();
    }

    private static HttpResponse<String> printCommand( String params ) throws Exception {
        return HTTP.send( HttpRequest.newBuilder( URI.create( base + "printCommand?" + params ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static List<String> printedKeys( HttpResponse<String> resp ) {
        assertEquals( 200, resp.statusCode(), resp.body() );
        // Each printed page is a div with its key in data-key, and the list keeps document order,
        // so tests can check both which pages were printed and in what order.
        return Jsoup.parse( resp.body() ).select( "div.page" ).eachAttr( "data-key" );
    }

    // a book's root page: parameters and title, then the document of the page and its sub-pages in order
    @Test
    void printBook() throws Exception {
        JsonObject answer = print( "{\"helpKey\":\"module_help\"}" );
        assertEquals( "Help", answer.get( "title" ).getAsString() );
        HttpResponse<String> resp = printCommand( answer.get( "params" ).getAsString() );
        // The root page comes first and its sub-pages follow in table of contents order.
        assertEquals( List.of( "module_help", "help-using", "help-topics", "help-sections", "help-extending", "help-administration", "open-source-components" ), printedKeys( resp ) );
        assertEquals( "application/pdf", resp.headers().firstValue( "Content-Type" ).get() );
        // The document is sent as a download named after the product and the page title.
        assertTrue( resp.headers().firstValue( "Content-Disposition" ).get().startsWith( "attachment; filename=\"Help Server - Help.pdf\"" ) );
        Document doc = Jsoup.parse( resp.body() );
        // The page path reaches the report as a prompt and shows up in a meta element.
        assertEquals( "Help", doc.select( "meta[name=pagePath]" ).attr( "content" ) ); // the report's prompts
        assertTrue( doc.select( "div.page[data-key=help-using] style" ).html().contains( "span.a" ) ); // print.css inlined
        // Every link left in the printed document is absolute, either http, https or mailto; links
        // between help pages do not survive as anchors.
        assertTrue( doc.select( "a[href]" ).stream().allMatch( a -> a.attr( "href" ).matches( "(https?|mailto):.*" ) ), resp.body() );
        // Internal links appear as span elements of class a instead, whose style comes from the
        // inlined print stylesheet.
        assertFalse( doc.select( "span.a" ).isEmpty() );
    }

    // a leaf page alone; no key prints the whole help
    @Test
    void printLeafAndWholeHelp() throws Exception {
        JsonObject leaf = print( "{\"helpKey\":\"help-sections\"}" );
        assertEquals( "Sections for Products and Permissions", leaf.get( "title" ).getAsString() );
        assertEquals( List.of( "help-sections" ), printedKeys( printCommand( leaf.get( "params" ).getAsString() ) ) );

        JsonObject all = print( "{}" );
        assertEquals( "", all.get( "title" ).getAsString() );
        List<String> keys = printedKeys( printCommand( all.get( "params" ).getAsString() ) );
        assertTrue( keys.containsAll( List.of( "module_help", "help-sections", "open-source-components", "programming", "programming.api" ) ), keys.toString() );
    }

    // the report function gives the page's processed content for the report
    @Test
    void helpContentFunction() throws Exception {
        // The report function is taken from the plugin manager as the first registered
        // user-defined function.
        HelpUserDefinedFunction udf = (HelpUserDefinedFunction)ServerPluginManager.getInstance().get( UserDefinedFunction.class ).get( 0 );
        Map<String, Object> attributes = new HashMap<>();
        // A session proxy that records setAttribute and removeAttribute calls in a map and returns
        // null for every other method.
        HttpSession session = (HttpSession)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpSession.class }, ( p, m, a ) -> {
            return "setAttribute".equals( m.getName() ) ? attributes.put( (String)a[0], a[1] ) : "removeAttribute".equals( m.getName() ) ? attributes.remove( a[0] ) : null;
        } );
        // The request proxy answers every method with the session, so getSession in any form
        // yields the recording session.
        SessionStore.setHttpServletRequest( (HttpServletRequest)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, ( p, m, a ) -> session ) );
        ClientLocale.setThreadLocale( Locale.ENGLISH );
        try {
            Engine engine = new Engine( "pdf" );
            Hashtable<String, Object> userData = new Hashtable<>();
            // The row source data gives the report one row with the extended key and the page
            // title, the data the function works from.
            userData.put( "HELPPAGE_ROWSOURCE_DATA", List.<Object[]> of( new Object[] { null, "help-using/#x", "Using the Help" } ) );
            engine.setUserData( userData );
            // The key extension "/#x" is passed along with the page key.
            Document page = Jsoup.parse( udf.helpContent( "help-using/#x", engine ) );
            assertTrue( page.select( "h1" ).text().contains( "Using the Help" ), page.html() );
            assertTrue( page.select( "head style" ).html().contains( "#inet_footer" ) );
            // The internal link of the page is kept as a span with the target's page URL in href.
            assertEquals( "help-sections/p/sections-for-products-and-permissions#permissions", page.select( "span.a" ).attr( "href" ) );
            // The map is empty again, so the key extension was put into the session only while the
            // content was built and removed afterwards.
            assertTrue( attributes.isEmpty() ); // the key extension was only set while the content was built
            // An unknown key, with or without an extension, gives an empty string and leaves no
            // session attribute behind.
            assertEquals( "", udf.helpContent( "no-such-page", engine ) );
            assertEquals( "", udf.helpContent( "no-such-page/#x", engine ) );
            assertTrue( attributes.isEmpty() );
        } finally {
            // Thread-bound request and locale are cleared even on failure, so later tests on the
            // same thread do not see them.
            SessionStore.setHttpServletRequest( null );
            ClientLocale.setThreadLocale( null );
        }
    }

    // helpref URLs resolve to help resources; a path leaving the help is refused
    @Test
    void helprefResources() throws Exception {
        // The expected bytes are read straight from the classpath for comparison.
        byte[] image = getClass().getResourceAsStream( "/com/inet/help/help/en/img/help.png" ).readAllBytes();
        assertArrayEquals( image, new URL( "helpref:///com/inet/help/help/en/img/help.png" ).openStream().readAllBytes() );
        // A path that climbs out of the help with ".." is refused with FileNotFoundException.
        assertThrows( FileNotFoundException.class, () -> new URL( "helpref:///../../../pom.xml" ).openStream() );
        // A missing file inside the help gives an empty stream instead of an exception.
        assertEquals( 0, new URL( "helpref:///com/inet/help/help/en/img/missing.png" ).openStream().readAllBytes().length );

        HttpResponse<String> resp = printCommand( print( "{\"helpKey\":\"help-using\"}" ).get( "params" ).getAsString() );
        // The image of the page, loaded through helpref, ends up embedded as a base64 data URI.
        assertTrue( resp.body().contains( "src=\"data:image/png;base64," ), resp.body() ); // the report embedded the image
    }

    // the checker admits the help report and its helpref resources, and nothing else
    @Test
    void permissionChecker() throws Exception {
        PluginPermissionChecker checker = ServerPluginManager.getInstance().get( PluginPermissionChecker.class ).get( 0 );
        Properties props = new Properties();
        // The params string is a URL query; each pair is split at the first "=" only, and its
        // value is URL-decoded into properties.
        for( String param : print( "{\"helpKey\":\"help-using\"}" ).get( "params" ).getAsString().split( "&" ) ) {
            String[] kv = param.split( "=", 2 );
            props.setProperty( kv[0], java.net.URLDecoder.decode( kv[1], "UTF-8" ) );
        }
        Cache cache = Cache.getCache();
        // The properties produce the same cache key the server used, so the cached engine yields
        // the report file of the print.
        URL report = cache.getEngine( cache.createKey( props, Cache.getPropertiesChecker(), null ) ).getReportFile();
        assertTrue( report.getPath().endsWith( "com/inet/help/print/help.rpt" ) );
        assertTrue( checker.checkExecutePermission( report ) && checker.checkReportLocation( report ) );
        // A new URL with the same text is refused, so execution is admitted for the report's own
        // URL only.
        assertFalse( checker.checkExecutePermission( new URL( report.toExternalForm() ) ) ); // only the report itself
        assertFalse( checker.checkReportLocation( new URL( "file:/etc/passwd" ) ) );
        // helpref resources inside the help that exist are admitted, while missing or escaping
        // paths are refused.
        assertTrue( checker.checkReportLocation( new URL( "helpref:///com/inet/help/help/en/img/help.png" ) ) );
        assertFalse( checker.checkReportLocation( new URL( "helpref:///com/inet/help/help/en/img/missing.png" ) ) );
        assertFalse( checker.checkReportLocation( new URL( "helpref:///img/../../../../pom.xml" ) ) );
        // The store icon method is admitted only when it names the help plugin with pid.
        assertTrue( checker.checkReportLocation( new URL( "helpref:///?method=store.icon&pid=help" ) ) );
        assertFalse( checker.checkReportLocation( new URL( "helpref:///?method=store.icon" ) ) );
    }

    // rule of printCommand: the document is always an attachment
    @Test
    void printCommandRules() throws Exception {
        String params = print( "{\"helpKey\":\"help-extending\"}" ).get( "params" ).getAsString();
        // The client asks for an inline document by changing the disposition parameter.
        HttpResponse<String> inline = printCommand( params.replace( "disposition=attachment", "disposition=inline" ) );
        assertEquals( List.of( "help-extending" ), printedKeys( inline ) );
        // The pages are still printed, but the answer is sent as an attachment regardless.
        assertTrue( inline.headers().firstValue( "Content-Disposition" ).get().startsWith( "attachment;" ) );
    }
}
