package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.inet.help.model.HelpSearchServiceResult;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.service.SearchService;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.remote.gui.shared.model.StringWrapped;

/**
 * The help search through the HelpManager as the plugin creates it, over the shipped help books.
 */
public class SearchTest {

    private static HelpManager manager;

    @BeforeAll
    static void startPlugin() {
        ServerPluginManager spm = ServerPluginManager.reset();
        HelpServerPlugin plugin = new HelpServerPlugin();
        plugin.registerHelp( new HelpProviderContainer( spm ) );
        plugin.registerExtension( spm );
        plugin.init( spm );
        manager = (HelpManager)spm.getSingleInstance( HelpAdminBackdoor.class );
        manager.resetSearch(); // the engines are shared by all managers of the JVM
    }

    @AfterEach
    void restoreProduct() {
        if( System.getProperty( "inet.core.plugin" ) != null ) {
            System.clearProperty( "inet.core.plugin" );
            manager.resetSearch();
        }
    }

    private static List<String> keys( HelpSearchResult result ) {
        return result.getHelpPageRecords().stream().map( HelpSearchRecord::getKey ).collect( Collectors.toList() );
    }

    // ranked records (title hit before body hit before keyword hit), each page once, the tokens to highlight
    @Test
    void searchRanksTitleAboveBody() {
        HelpSearchResult result = manager.search( Locale.ENGLISH, "administration" );
        // title and text, then the text of two pages (same score: by title), then a keyword
        assertEquals( List.of( "help-administration", "module_help", "help-using", "help-sections" ), keys( result ) );
        assertEquals( List.of( "*administration" ), result.getSearchableTokens() );
        assertTrue( keys( manager.search( Locale.ENGLISH, "zzzz" ) ).isEmpty() );
        HelpSearchResult blank = manager.search( Locale.ENGLISH, "  " );
        assertTrue( blank.getHelpPageRecords().isEmpty() && blank.getSearchableTokens().isEmpty() );
    }

    // the service method "search" in the client's locale, after the index was built by initSearch
    @Test
    void searchServiceInClientLocale() throws Exception {
        manager.initSearch( Locale.GERMAN );
        for( int i = 0; i < 500 && !manager.isSearchCacheInitialized( Locale.GERMAN ); i++ ) {
            Thread.sleep( 10 );
        }
        assertTrue( manager.isSearchCacheInitialized( Locale.GERMAN ) );
        ClientLocale.setThreadLocale( Locale.GERMAN );
        HelpSearchServiceResult result = new SearchService( manager ).invoke( null, null, new StringWrapped( "benutzen" ) );
        assertEquals( "benutzen", result.getSearchTerm() );
        JsonObject hit = new Gson().toJsonTree( result.getResult().get( 0 ) ).getAsJsonObject(); // as the client gets it
        assertEquals( "help-using", hit.get( "key" ).getAsString() );
        assertEquals( "Die Hilfe benutzen", hit.get( "title" ).getAsString() );
        assertEquals( "help-using/p/die-hilfe-benutzen", hit.get( "url" ).getAsString() );
        String context = hit.get( "context" ).getAsString();
        assertTrue( context.contains( "benutzen" ), context );
    }

    // a page whose keywords name another product is left out
    @Test
    void pageOfOtherProductIsLeftOut() {
        assertTrue( keys( manager.search( Locale.ENGLISH, "tickets" ) ).isEmpty() );
        System.setProperty( "inet.core.plugin", "helpdesk" );
        manager.resetSearch();
        assertEquals( List.of( "help-tickets" ), keys( manager.search( Locale.ENGLISH, "tickets" ) ) );
    }

    // searchPages (AI search) returns at most max pages, the best ones
    @Test
    void searchPagesIsCapped() {
        List<InternalHelpPage> all = manager.searchPages( Locale.ENGLISH, "help", 0 );
        List<InternalHelpPage> two = manager.searchPages( Locale.ENGLISH, "help", 2 );
        assertTrue( all.size() > 2 );
        assertEquals( all.subList( 0, 2 ), two );
    }

    // rules: the tokens to highlight carry the operator and the spellings of the term in HTML
    @Test
    void tokensWithEntitySpellings() {
        HelpSearchResult result = manager.search( Locale.GERMAN, "Wählen =Seite" );
        assertEquals( List.of( "*Wählen", "*W&auml;hlen", "*W&#228;hlen", "*wählen", "=Seite", "=seite" ), result.getSearchableTokens() );
        assertEquals( List.of( "help-using" ), keys( result ) );
        // "=" needs the whole word: "Seiten" of the start page does not match, a contains term does
        assertTrue( keys( manager.search( Locale.GERMAN, "Seite" ) ).contains( "module_help" ) );
    }

    // rules: title of the record, a page without title in the ToC is named after its key, the context line around the match
    @Test
    void displayNamesAndContext() {
        HelpSearchRecord api = manager.search( Locale.ENGLISH, "getHelpPageContent" ).getHelpPageRecords().get( 0 );
        assertEquals( "The Help API", api.getPageTitle() );
        assertFalse( api.isMayContainHTML() );
        assertTrue( api.getSecondLine().startsWith( "…" ) && api.getSecondLine().contains( "getHelpPageContent" ), api.getSecondLine() );
        System.setProperty( "inet.core.plugin", "helpdesk" );
        manager.resetSearch();
        assertEquals( "Help Tickets", manager.search( Locale.ENGLISH, "request" ).getHelpPageRecords().get( 0 ).getPageTitle() );
    }

}
