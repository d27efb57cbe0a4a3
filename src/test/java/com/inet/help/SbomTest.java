/*
 * Checks the SBOM download end to end against a Jetty server that HelpHost.start opens once for
 * the whole class. Each test sends a GET with a chosen Accept header and parses the JSON body with
 * Gson. A test that needs other inputs sets JVM system properties for the user's permissions or
 * the install folder, then loads the plugins again through ServerPluginManager.setLoadedPlugins so
 * that the next request sees them. restore undoes both after every test, so one test's settings do
 * not carry into the next. The dump test skips HTTP and calls the DumpWidgetExtension directly
 * with a proxied response.
 */
package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.authentication.token.api.TokenPermission;
import com.inet.authentication.token.api.TokenPermissionGroup;
import com.inet.plugin.HelpHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.diagnostics.shared.DumpWidgetExtension;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The SBOM at /.well-known/sbom, served by the started plugin in the stand-in host.
 */
public class SbomTest {

    /**
     * The exact Accept value the endpoint insists on: plain application/json without the charset
     * is answered with 400, as nonAdminDeniedAndOtherAcceptRejected shows.
     */
    private static final String ACCEPT = "application/json; charset=utf-8";

    /**
     * Shared by all tests of the class, started in start and stopped in stop.
     */
    private static Server server;

    /**
     * JUnit makes a fresh folder for each test; the server only uses it after useInstall points
     * inet.install.dir at it.
     */
    @TempDir
    Path install;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port; get reads the bound port back from the first
        // connector.
        server = HelpHost.start( 0 );
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @AfterEach
    void restore() {
        System.clearProperty( "inet.user.permissions" );
        System.clearProperty( "inet.install.dir" );
        // The plugin list is set again after clearing the properties, just as useInstall does
        // after setting the folder, so the next test starts from the default install and
        // permissions.
        ServerPluginManager.getInstance().setLoadedPlugins( HelpHost.PLUGINS );
    }

    private static HttpResponse<String> get( String accept ) throws Exception {
        // Read on every call because the port was chosen at start.
        int port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        HttpRequest request = HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/.well-known/sbom" ) ).header( "Accept", accept ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() );
    }

    /** An installation in the temp folder with the sample core SBOM and the given plugin SBOMs (file name → content). */
    private void useInstall( boolean withCore, Map<String, String> files ) throws Exception {
        // With withCore false, licenses/sbom.json is absent, which the endpoint answers with 400.
        if( withCore ) {
            Files.createDirectories( install.resolve( "licenses" ) );
            // Files.copy without options fails if the target already exists, so one test can add
            // the core SBOM only once.
            Files.copy( Path.of( "stubs/install/licenses/sbom.json" ), install.resolve( "licenses/sbom.json" ) );
        }
        for( Map.Entry<String, String> file : files.entrySet() ) {
            // Keys are paths relative to the install folder, such as plugins/help/sbom.json;
            // writeString does not create parent folders, so they are made first.
            Files.createDirectories( install.resolve( file.getKey() ).getParent() );
            Files.writeString( install.resolve( file.getKey() ), file.getValue() );
        }
        System.setProperty( "inet.install.dir", install.toString() );
        // Setting the property alone is not enough: the plugins are loaded again so that the next
        // request reads the new folder.
        ServerPluginManager.getInstance().setLoadedPlugins( HelpHost.PLUGINS );
    }

    private static List<String> names( JsonElement components ) {
        List<String> names = new ArrayList<>();
        // Keeps the order of the array, which the tests compare as lists; an element without a
        // name fails with an exception.
        components.getAsJsonArray().forEach( c -> names.add( c.getAsJsonObject().get( "name" ).getAsString() ) );
        return names;
    }

    private static JsonObject component( JsonObject sbom, String name ) {
        // Searches only the top-level components, not those nested inside a plugin component.
        for( JsonElement c : sbom.getAsJsonArray( "components" ) ) {
            if( name.equals( c.getAsJsonObject().get( "name" ).getAsString() ) ) {
                return c.getAsJsonObject();
            }
        }
        // The message carries the whole SBOM so that a failing test shows what was merged.
        throw new AssertionError( name + " missing in " + sbom );
    }

    // the administrator gets core and plugin SBOM as one download; the fetch is written to the event log
    @Test
    void adminGetsMergedSbom() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The event log is written to System.out in this JVM, so standard output is captured into
        // log for the request; the autoflush stream encodes UTF-8 to match the decoding below.
        System.setOut( new PrintStream( log, true, StandardCharsets.UTF_8 ) );
        HttpResponse<String> response;
        try {
            response = get( ACCEPT );
        } finally {
            // Restored in finally so that a failing request does not leave System.out redirected
            // for later tests.
            System.setOut( out );
        }
        assertEquals( 200, response.statusCode(), response.body() );
        assertTrue( response.headers().firstValue( "Content-Type" ).get().startsWith( "application/json" ) );
        assertTrue( response.headers().firstValue( "Content-Disposition" ).get().startsWith( "attachment; filename=\"sbom.json\"" ) );
        JsonObject sbom = JsonParser.parseString( response.body() ).getAsJsonObject();
        assertEquals( "CycloneDX", sbom.get( "bomFormat" ).getAsString() );
        // Core components come first (gson and jetty-server from the sample core SBOM), then the
        // plugin SBOM as one component named help.
        assertEquals( List.of( "gson", "jetty-server", "help" ), names( sbom.get( "components" ) ) );
        // The plugin's own components stay nested inside its help component instead of being
        // flattened into the top level.
        assertEquals( List.of( "jsoup", "commons-digester3" ), names( component( sbom, "help" ).get( "components" ) ) );
        // Both the log category and the message text must appear; the captured output is the
        // failure message.
        assertTrue( log.toString( StandardCharsets.UTF_8 ).contains( "[EventLog system]" ) && log.toString( StandardCharsets.UTF_8 ).contains( "SBOMFetched: The Software Bill of Materials was downloaded." ), log.toString() );
    }

    // a user who is not an administrator is denied; another Accept header is rejected
    @Test
    void nonAdminDeniedAndOtherAcceptRejected() throws Exception {
        // No permissions property is set here, so only the missing charset in the Accept header
        // makes this request fail.
        HttpResponse<String> wrongAccept = get( "application/json" );
        assertEquals( 400, wrongAccept.statusCode() );
        assertTrue( wrongAccept.body().contains( "The request must accept the content type: 'application/json; charset=utf-8'" ), wrongAccept.body() );

        // A user whose only permission is CONFIGURATION gets 403; restore clears the property
        // afterwards.
        System.setProperty( "inet.user.permissions", "CONFIGURATION" );
        HttpResponse<String> denied = get( ACCEPT );
        assertEquals( 403, denied.statusCode() );
        assertTrue( denied.body().contains( "Access denied" ), denied.body() );
    }

    // without the core SBOM the request fails; a plugin SBOM that cannot be read is left out
    @Test
    void noCoreSbomFailsAndUnreadablePluginSbomIsSkipped() throws Exception {
        // With no core SBOM and no plugin files the endpoint answers 400.
        useInstall( false, Map.of() );
        HttpResponse<String> noCore = get( ACCEPT );
        assertEquals( 400, noCore.statusCode() );
        assertTrue( noCore.body().contains( "There was an error while genering the sbom" ), noCore.body() );

        // The second call adds the core SBOM and a plugin SBOM with broken JSON; the answer is
        // still 200, and help is simply missing from the components.
        useInstall( true, Map.of( "plugins/help/sbom.json", "{ \"components\": [ oops" ) );
        HttpResponse<String> skipped = get( ACCEPT );
        assertEquals( 200, skipped.statusCode(), skipped.body() );
        assertEquals( List.of( "gson", "jetty-server" ), names( JsonParser.parseString( skipped.body() ).getAsJsonObject().get( "components" ) ) );
    }

    // the token permission opens the SBOM path; the dump extension writes the merged SBOM into the dump
    @Test
    void tokenPermissionAndDump() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Takes the first group; StartTest expects exactly one when all plugins are loaded.
        TokenPermissionGroup group = spm.get( TokenPermissionGroup.class ).get( 0 );
        TokenPermission permission = group.getPermissions().get( 0 );
        assertEquals( List.of( "/.well-known/sbom" ), permission.getAllowedPaths() );
        // The permission refers back to the very group instance that lists it.
        assertSame( group, permission.getGroup() );
        assertEquals( "Read the SBOM", permission.getTitle() );

        DumpWidgetExtension dump = spm.get( DumpWidgetExtension.class ).get( 0 );
        assertEquals( "sbomdump", dump.getKey() );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, Object> headers = new HashMap<>();
        // The proxy below stores the body in body and each other setter call in headers, keyed by
        // method name.
        dump.includeDump( response( body, headers ) );
        // The proxy records the last argument of setContentType, here the content type string.
        assertEquals( "application/json; charset=utf-8", headers.get( "setContentType" ) );
        assertTrue( names( JsonParser.parseString( body.toString( StandardCharsets.UTF_8 ) ).getAsJsonObject().get( "components" ) ).contains( "help" ) );
    }

    // rules of the merge: persistence SBOMs before plugin SBOMs, each nested under its metadata component;
    // dependencies united by ref; unmodelled fields dropped; excluded nulls left out, other nulls written
    @Test
    void mergeRules() throws Exception {
        // A persistence SBOM whose metadata component extra holds one component x and adds
        // dependencies to the server entry.
        String persistence = "{\"metadata\":{\"component\":{\"name\":\"extra\",\"type\":\"library\"}},"
                        + "\"components\":[{\"name\":\"x\",\"type\":\"library\",\"hashes\":[]}],"
                        + "\"dependencies\":[{\"ref\":\"server\",\"dependsOn\":[\"extra\",\"pkg:maven/com.google.code.gson/gson@2.11.0\"]}]}";
        // The same SBOM is written under a second persistence folder with extra renamed to
        // ignored; the expected list below holds extra but not ignored, so only the customlicenses
        // copy is merged.
        useInstall( true, Map.of( "plugins/persistence/customlicenses/sbom.json", persistence,
                                  "plugins/persistence/other/sbom.json", persistence.replace( "extra", "ignored" ),
                                  "plugins/help/sbom.json", Files.readString( Path.of( "stubs/install/plugins/help/sbom.json" ) ) ) );
        JsonObject sbom = JsonParser.parseString( get( ACCEPT ).body() ).getAsJsonObject();

        // Order: core components, then persistence SBOMs, then plugin SBOMs.
        assertEquals( List.of( "gson", "jetty-server", "extra", "help" ), names( sbom.get( "components" ) ) );
        assertEquals( List.of( "x" ), names( component( sbom, "extra" ).get( "components" ) ) );
        JsonArray dependencies = sbom.getAsJsonArray( "dependencies" );
        // Entries with the same ref are united, which leaves three dependency entries in all.
        assertEquals( 3, dependencies.size() );
        List<String> serverDependsOn = new ArrayList<>();
        dependencies.get( 0 ).getAsJsonObject().getAsJsonArray( "dependsOn" ).forEach( d -> serverDependsOn.add( d.getAsString() ) );
        // The united server entry holds four references, among them extra from the persistence
        // SBOM and help for the plugin.
        assertEquals( 4, serverDependsOn.size() );
        assertTrue( serverDependsOn.containsAll( List.of( "extra", "help", "pkg:maven/com.google.code.gson/gson@2.11.0" ) ) );
        // An entry without dependencies has no dependsOn key at all, not even an empty array.
        assertFalse( dependencies.get( 1 ).getAsJsonObject().has( "dependsOn" ) );

        JsonObject gson = component( sbom, "gson" );
        // Fields the merge does not model (licenses, hashes, description) are dropped from the
        // components.
        assertFalse( gson.has( "licenses" ) || gson.has( "hashes" ) || gson.has( "description" ) );
        // A null that is not excluded is written as a JSON null instead of being left out.
        assertTrue( component( sbom, "help" ).get( "group" ).isJsonNull() );
        assertEquals( "http://cyclonedx.org/schema/bom-1.4.schema.json", sbom.get( "$schema" ).getAsString() );
    }

    /** A response that keeps the body and the content type. */
    private static HttpServletResponse response( ByteArrayOutputStream body, Map<String, Object> calls ) {
        // Copies each written byte into body; isReady is always true and the write listener is
        // ignored.
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write( int b ) {
                body.write( b );
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener( WriteListener listener ) {
            }
        };
        // getOutputStream returns the stream above; every other call stores its last argument
        // (null without arguments) under the method name, overwriting an earlier call, and returns
        // null, so only calls whose return value is not used as a primitive work.
        return (HttpServletResponse)Proxy.newProxyInstance( SbomTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
            if( method.getName().equals( "getOutputStream" ) ) {
                return out;
            }
            calls.put( method.getName(), args == null ? null : args[args.length - 1] );
            return null;
        } );
    }
}
