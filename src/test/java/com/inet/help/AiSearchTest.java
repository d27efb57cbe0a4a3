/*
 * Starts the help host with its Jetty server once for the class and sends JSON questions to the
 * service method help.aiSearch over HTTP, reading status and body back as one JSON object. The
 * tests set system properties to switch the search on or off, to pick a provider or to supply the
 * provider list, and each property is cleared after every test. One test builds the plugin's
 * settings structure directly through the plugin manager, without HTTP, and checks the categories,
 * the property group, the properties with their options, and the conditions it adds.
 */
package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.help.service.ai.AiAnswerCache;
import com.inet.help.structure.AiHelpSearchStructure;
import com.inet.plugin.HelpHost;
import com.inet.plugin.ServerPluginManager;

/**
 * The AI help search "help.aiSearch" against the started plugin (stand-in AI provider) and its settings
 * structure.
 */
public class AiSearchTest {

    /**
     * Shared by all tests; started before the first and stopped after the last, so cache entries
     * made by one test remain visible to the others.
     */
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server bind to any free port; the real port is read from the connector
        // later.
        server = HelpHost.start( 0, false );
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @AfterEach
    void clearSettings() {
        // These three properties steer whether the search is active, which provider is chosen and
        // which providers exist; clearing them after each test keeps one test's setup from
        // changing the next test's result.
        System.clearProperty( "help.ai.search.active" );
        System.clearProperty( "help.ai.search.manualprovider" );
        System.clearProperty( "ai.providers" );
    }

    /** POSTs the request to the service method help.aiSearch; returns the status and the JSON answer */
    private static JsonObject ask( String question ) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty( "query", question );
        request.addProperty( "locale", "en" );
        // The port must come from the first connector, because the server was started with port 0
        // and only the bound connector knows the chosen port.
        int port = ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
        HttpResponse<String> response = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/help/service/help.aiSearch" ) )
                        .POST( HttpRequest.BodyPublishers.ofString( request.toString() ) ).build(), HttpResponse.BodyHandlers.ofString() );
        // Parsing assumes the body is a JSON object for success and error answers alike; a
        // non-JSON body would make the parser throw here.
        JsonObject answer = JsonParser.parseString( response.body() ).getAsJsonObject();
        // The HTTP status is stored into the parsed answer, so callers check status, htmlContent
        // and error on one object.
        answer.addProperty( "status", response.statusCode() );
        return answer;
    }

    // an HTML answer built from the pages found for the expanded terms; the same question again from the cache
    @Test
    void answerFromFoundPagesThenFromCache() throws Exception {
        String question = "Who sees the administration page?";
        JsonObject first = ask( question );
        assertEquals( 200, first.get( "status" ).getAsInt(), first.toString() );
        String html = first.get( "htmlContent" ).getAsString();
        assertTrue( html.startsWith( "<ul>" ), html );
        assertTrue( html.contains( "<a rel=\"nofollow\" href=\"help-administration/p/administration\">Administration</a>: Only administrators see this page" ), html );
        // The cache is keyed by locale and question; reading the entry right after the first call
        // shows the answer was stored.
        AiAnswerCache.CachedAnswer cached = AiAnswerCache.getCachedAnswer( AiAnswerCache.cacheKey( Locale.ENGLISH, question ) );
        assertNotNull( cached );
        // Leading and trailing spaces around the same question still yield the same HTML as the
        // first call.
        assertEquals( html, ask( "  " + question + " " ).get( "htmlContent" ).getAsString() );
        // The very same cached object is still there after the padded question, so the second call
        // reused the entry instead of asking the provider again and replacing it.
        assertSame( cached, AiAnswerCache.getCachedAnswer( AiAnswerCache.cacheKey( Locale.ENGLISH, question ) ) ); // not asked again
    }

    // AI search not active -> refused (403)
    @Test
    void inactiveSearchIsRefused() throws Exception {
        System.setProperty( "help.ai.search.active", "false" );
        JsonObject refused = ask( "How do I print?" );
        assertEquals( 403, refused.get( "status" ).getAsInt(), refused.toString() );
        assertEquals( "The AI search is disabled.", refused.get( "error" ).getAsString() );
    }

    // the settings structure with the providers the stand-in lists
    @Test
    void structureOffersSettingsAndProviders() {
        // Three providers, the second with a blank display name; the expected options further down
        // list only the two named ones, so a blank name yields no option.
        System.setProperty( "ai.providers", "[{\"displayname\":\"Provider A\"},{\"displayname\":\" \"},{\"displayname\":\"Provider B\"}]" );
        ConfigStructureProvider structure = ServerPluginManager.getInstance().get( ConfigStructureProvider.class ).stream()
                        .filter( AiHelpSearchStructure.class::isInstance ).findFirst().orElseThrow();
        ConfigStructureSettings settings = new ConfigStructureSettings( ConfigurationManager.getInstance().getCurrent(), Locale.ENGLISH, null );
        Set<ConfigCategory> categories = new HashSet<>();
        structure.addCategoriesTo( categories, "categorygroup.ai", true, settings );
        // Takes the first category from the set, which relies on the structure adding a single
        // category for "categorygroup.ai".
        ConfigCategory category = categories.iterator().next();
        assertEquals( "ai-integration.helpsearch", category.getHelpKey() );
        assertNotNull( structure.getCategoryIcon( category.getKey() ) );
        Set<ConfigPropertyGroup> groups = new HashSet<>();
        structure.addPropertyGroupsTo( groups, category.getKey(), true, settings );
        assertEquals( "AI Provider", groups.iterator().next().getDisplayName() );

        Set<ConfigProperty> properties = new HashSet<>();
        structure.addPropertiesTo( properties, groups.iterator().next().getKey(), true, settings );
        List<String> shown = new ArrayList<>();
        // The properties arrive in a HashSet with no order, so they are sorted by their position
        // to compare them against a fixed list.
        properties.stream().sorted( ( a, b ) -> a.getPosition() - b.getPosition() ).forEach( p -> {
            shown.add( p.getKey() + ":" + p.getType() + "=" + p.getValue() );
            if( p.getOptions() != null ) {
                p.getOptions().forEach( o -> shown.add( o.getKey() + "/" + o.getDisplayName() ) );
            }
        } );
        // Expected: the active switch defaulting to true, the provider select defaulting to the
        // default entry followed by its options in order, then an empty multi-line text for extra
        // instructions.
        assertEquals( List.of( "help.ai.search.active:Boolean=true", "help.ai.search.manualprovider:Select=__DEFAULT__",
                               "__DEFAULT__/Default provider", "Provider A/Provider A", "Provider B/Provider B",
                               "help.ai.search.extrainstructions:MultiLineText=" ), shown );
        List<ConfigConditionAction> conditions = new ArrayList<>();
        structure.addConditionsTo( conditions, category.getKey(), true, settings );
        // Two conditions are expected for the category.
        assertEquals( 2, conditions.size() );
    }

    // rules: an empty question and a missing provider are client errors with their messages
    @Test
    void emptyQuestionAndMissingProvider() throws Exception {
        JsonObject empty = ask( "" );
        assertEquals( 400, empty.get( "status" ).getAsInt() );
        assertEquals( "Please enter a question.", empty.get( "error" ).getAsString() );

        // An empty provider list counts as no provider being configured.
        System.setProperty( "ai.providers", "[]" );
        JsonObject none = ask( "How do I print?" );
        assertEquals( 400, none.get( "status" ).getAsInt() );
        assertEquals( "No AI provider is configured.", none.get( "error" ).getAsString() );

        // Clearing the list and naming a provider that is not in it gives the same error as an
        // empty list.
        System.clearProperty( "ai.providers" );
        System.setProperty( "help.ai.search.manualprovider", "Unknown provider" );
        assertEquals( "No AI provider is configured.", ask( "How do I print?" ).get( "error" ).getAsString() );
        // A refused question leaves no cache entry, so it will be asked again once a provider
        // exists.
        assertNull( AiAnswerCache.getCachedAnswer( AiAnswerCache.cacheKey( Locale.ENGLISH, "How do I print?" ) ) );
    }
}
