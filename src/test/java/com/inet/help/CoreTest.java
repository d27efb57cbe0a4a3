/*
 * Builds the help plugin by hand the way the host does and reaches its HelpManager through the
 * HelpAdminBackdoor registered with the plugin manager. Each test fetches processed page content
 * by locale and key and checks the result of the processor chain: stylesheets and abbreviations
 * removed, links rewritten to page keys, sections filtered by core plugin, loaded plugins and
 * permissions, and several sources of one key merged. The system property "inet.user.permissions"
 * switches between full and empty permissions and is cleared after each test. Pages added at run
 * time from temporary files show how arbitrary HTML passes through the same chain.
 */
package com.inet.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;

/**
 * Loading the help books, merging a page and running it through the content processors, through the
 * HelpManager as the plugin creates it.
 */
public class CoreTest {

    /**
     * Created once for all tests from the plugin manager's single backdoor instance; pages added
     * by one test stay registered for the others.
     */
    private static HelpManager manager;

    @BeforeAll
    static void startPlugin() {
        // Resets the plugin manager so this class starts from a fresh registry.
        ServerPluginManager spm = ServerPluginManager.reset();
        HelpServerPlugin plugin = new HelpServerPlugin();
        // Help is registered, then the extensions, then init runs, in the same order as the host
        // uses.
        plugin.registerHelp( new HelpProviderContainer( spm ) );
        plugin.registerExtension( spm );
        plugin.init( spm );
        // The backdoor registered by the plugin is expected to be the HelpManager itself, which
        // the cast depends on.
        manager = (HelpManager)spm.getSingleInstance( HelpAdminBackdoor.class );
    }

    @AfterEach
    void restorePermissions() {
        // With the property unset the content is built with full permissions, as the admin cases
        // below expect; setting it to an empty string drops all permissions.
        System.clearProperty( "inet.user.permissions" );
    }

    private static String content( Locale locale, String key ) {
        return manager.getHelpPageContent( locale, key, false );
    }

    // a page of each book, through the whole processor chain
    @Test
    void pageOfEachBookIsProcessed() {
        String using = content( Locale.ENGLISH, "help-using" );
        assertTrue( using.contains( "Questions about Help Server go to" ), using );
        assertTrue( using.contains( "<a href=\"mailto:support@example.com\" title=\"support@example.com\" class=\"mail\">" ), using );
        assertTrue( using.contains( "The server listens on port 9000 by default." ), using );
        // Abbreviation elements and the exported stylesheet are both gone after processing.
        assertFalse( using.contains( "<abbr>" ) || using.contains( "dokuwiki.css" ), using );
        assertTrue( using.contains( "href=\"help-sections/p/sections-for-products-and-permissions#permissions\"" ), using );

        String programming = content( Locale.ENGLISH, "programming" );
        assertTrue( programming.contains( "href=\"programming.api/p/the-help-api\">The Help API</a>" ), programming );

        // An unknown key gives null, while a known key whose page has no body content gives an
        // empty string.
        assertNull( content( Locale.ENGLISH, "no-such-page" ) );
        assertEquals( "", content( Locale.ENGLISH, "help-topics" ) );
    }

    // a translated page in its language, an untranslated locale falls back to the root language
    @Test
    void translatedPageAndFallback() {
        assertTrue( content( Locale.GERMAN, "help-using" ).contains( "<h1 id=\"benutzen\">Die Hilfe benutzen</h1>" ) );
        // French has no translation of this page, so the root language text with its English
        // heading id is returned.
        assertTrue( content( Locale.FRENCH, "help-using" ).contains( "<h1 id=\"using\">Using the Help</h1>" ) );
    }

    // the backdoor other plugins use
    @Test
    void backdoorFindsKeysAndPages() {
        HelpAdminBackdoor backdoor = ServerPluginManager.getInstance().getSingleInstance( HelpAdminBackdoor.class );
        assertSame( manager, backdoor );
        // A resource path of a page file maps back to that page's key.
        assertEquals( "help-sections", backdoor.getPageKeyForUrl( "com/inet/help/help/en/sections.html", Locale.ENGLISH ) );
        HelpPage page = backdoor.getHelpPageForKey( Locale.GERMAN, "help-sections" );
        assertEquals( "Abschnitte für Produkte und Rechte", page.getTitle() );
    }

    // a page added at run time is served by its key
    @Test
    void addedPageIsServed( @TempDir Path dir ) throws Exception {
        Path file = dir.resolve( "added.html" );
        Files.writeString( file, "<html><body><div id=\"inet_page\"><div class=\"dokuwiki\"><h1>Added</h1><p>Made by <abbr>INETAPP</abbr>.</p><p><abbr title=\"empty\"></abbr></p></div>"
                        + "<div class=\"inet_footer\"></div></div></body></html>" );
        manager.addPage( "added-page", file.toUri().toURL() );
        // The filled abbr element is replaced by text in the output, the empty one leaves no
        // trace, and the paragraph ends up as plain text.
        assertTrue( content( Locale.ENGLISH, "added-page" ).contains( "<p>Made by Help Server.</p>" ) );
    }

    // the open-source list from the installation folder and a linked licence file
    @Test
    void openSourceListAndLicenceFile() throws Exception {
        String oss = content( Locale.ENGLISH, "open-source-components" );
        assertTrue( oss.contains( "<table class=\"inline licenseTable\">" ), oss );
        // Licence names in the table become links into the licence folder and open in a new
        // window.
        assertTrue( oss.contains( "<a href=\"open-source-components-licenses/core/jsoup-LICENSE.txt\" target=\"_blank\">MIT License</a>" ), oss );
        // A licence file that does not exist in the folder stays plain text and gets no link.
        assertFalse( oss.contains( "missing-LICENSE.txt" ), oss ); // not in the folder: plain text

        // The link URL from the table is turned back into a key, and that key serves the file's
        // content.
        String key = manager.getPageKeyForUrl( "open-source-components-licenses/core/jsoup-LICENSE.txt", Locale.ENGLISH );
        try( InputStream in = manager.getResource( key ).openStream() ) {
            assertTrue( new String( in.readAllBytes(), StandardCharsets.UTF_8 ).startsWith( "The MIT License" ) );
        }
        // a file of the folder that the table does not link is not served
        assertNull( manager.getResource( manager.getPageKeyForUrl( "open-source-components-licenses/core/sbom.json", Locale.ENGLISH ) ) );
    }

    @Test
    void sectionFilters() {
        String admin = content( Locale.ENGLISH, "help-sections" );
        // Empty permissions stand for a user without the configuration permission.
        System.setProperty( "inet.user.permissions", "" );
        String user = content( Locale.ENGLISH, "help-sections" );
        // The core-plugin and loaded-plugin filters give the same result for both users; only the
        // permission sections differ below.
        for( String page : List.of( admin, user ) ) {
            // core plugin "reporting"
            assertTrue( page.contains( "Shown when the core plugin is reporting." ) && page.contains( "Shown unless the core plugin is helpdesk." ) );
            assertFalse( page.contains( "Shown when the core plugin is helpdesk." ) );
            // only "help" and "reporting" are loaded
            assertTrue( page.contains( "Shown when the remotegui plugin is not loaded." ) );
            assertFalse( page.contains( "Shown when the remotegui plugin is loaded." ) );
        }
        assertTrue( admin.contains( "Shown to users with the configuration permission." ) );
        assertFalse( admin.contains( "Shown to users without the configuration permission." ) );
        assertFalse( user.contains( "Shown to users with the configuration permission." ) );
        assertTrue( user.contains( "Shown to users without the configuration permission." ) );
    }

    @Test
    void linkRewriting( @TempDir Path dir ) throws Exception {
        String using = content( Locale.ENGLISH, "help-using" );
        assertTrue( using.contains( "href=\"help-administration/p/administration\"" ), using );
        assertTrue( using.contains( "href=\"help-using/p/using-the-help#links\"" ), using );
        assertTrue( using.contains( "href=\"https://www.jsoup.org/\"" ), using );
        assertTrue( using.contains( "src=\"com/inet/help/help/en/img/help.png\"" ), using );
        // a link from the other book and one from a translation that climb up folders
        assertTrue( content( Locale.ENGLISH, "programming.api" ).contains( "href=\"help-using/p/using-the-help\"" ) );
        assertTrue( content( Locale.GERMAN, "help-using" ).contains( "href=\"help-sections/p/abschnitte-f-r-produkte-und-rechte#permissions\"" ) );
        // '$' and '\' are plain characters of a link, and a root-relative path gets no page folder
        Path file = dir.resolve( "links.html" );
        Files.writeString( file, "<html><body><p><a href=\"a.html?x=$5\\b\">a</a><img src=\"/logo.png\" srcset=\"/logo2.png 2x\"><img src=\"//cdn.example.com/b.png\"></p></body></html>" );
        manager.addPage( "links-page", file.toUri().toURL() );
        String links = content( Locale.ENGLISH, "links-page" );
        assertTrue( links.contains( "a.html?x=$5\\b\"" ) && links.contains( "src=\"/logo.png\" srcset=\"/logo2.png 2x\"" ) && links.contains( "src=\"//cdn.example.com/b.png\"" ), links );
    }

    @Test
    void sourcesOfOneKeyAreMerged() {
        String page = content( Locale.ENGLISH, "help-extending" );
        assertTrue( page.contains( "Pages with the same key are shown as one page." ) && page.contains( "<h2 id=\"developers\">For Developers</h2>" ), page );
        // Splitting with limit -1 keeps trailing parts, so the number of parts minus one counts
        // the heading; for example one heading gives two parts, so 1, which shows the duplicate
        // heading of the merged sources was dropped.
        assertEquals( 1, page.split( "Extending the Help</h1>", -1 ).length - 1, page );
        // the text under the second book's heading of the same name is kept
        assertTrue( page.contains( "Programmers can change every page before it is shown." ), page );
        // The merged key also appears only once in the table of contents.
        assertEquals( 1, tocKeys( Locale.ENGLISH ).stream().filter( "help-extending"::equals ).count() );
    }

    @Test
    void permissionsInTheTableOfContents() {
        List<String> admin = tocKeys( Locale.ENGLISH );
        assertTrue( admin.contains( "help-administration" ) && admin.contains( "programming.api" ), admin.toString() );
        System.setProperty( "inet.user.permissions", "" );
        List<String> user = tocKeys( Locale.ENGLISH );
        // the tag permission:configuration hides the page, the permission of the "programming" provider the book
        assertFalse( user.contains( "help-administration" ) || user.contains( "programming.api" ), user.toString() );
        assertTrue( user.contains( "help-using" ), user.toString() );
    }

    /**
     * Flattens the table of contents of a locale into a list of keys.
     */
    private static List<String> tocKeys( Locale locale ) {
        List<String> keys = new ArrayList<>();
        collectKeys( manager.getRootHelpPages( locale ), keys );
        return keys;
    }

    /**
     * Walks depth first and adds each page before its children, so the list follows the reading
     * order of the table of contents.
     */
    private static void collectKeys( List<? extends HelpPage> pages, List<String> keys ) {
        for( HelpPage page : pages ) {
            keys.add( page.getKey() );
            collectKeys( page.getChildPages(), keys );
        }
    }
}
