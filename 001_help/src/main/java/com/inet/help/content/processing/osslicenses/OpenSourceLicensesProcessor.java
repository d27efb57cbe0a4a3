/*
 * Expands the OPEN-SOURCE-SOFTWARE-LIST marker on the open-source-components page into HTML with
 * one section per component: core, persistence, then every available plugin sorted by display
 * name. Each section copies the first table of a 3rd PARTY LICENSES.html file. Local links in it
 * are rewritten to the virtual paths served by OpenSourceLicensesHelpPage, or flattened to text
 * when the file does not exist. The built HTML is cached per locale in a static map shared by all
 * instances, and hasLicenseEntry lets the help page check that a requested file is linked from a
 * table.
 */
package com.inet.help.content.processing.osslicenses;

import com.inet.classloader.BaseLocator;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.content.merge.HelpContentMerger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Replaces the ABBR with text OPEN-SOURCE-SOFTWARE-LIST with the licenses of all open source components
 */
public class OpenSourceLicensesProcessor implements HelpPageContentProcessor
{

    /**
     * Shared across instances and guarded by synchronizing on the map itself in getLicenses;
     * entries are never removed, so each locale's HTML is built once while the class is loaded.
     */
    private static final Map<Locale, String> licenseCache = new HashMap<>();

    @Override
    public void process( String pageKey, Document document, List<HelpPage> otherDocuments, Locale pageLocale )
    {
        // Every other page is left unchanged, even if it contains the marker.
        if( !"open-source-components".equals( pageKey ) )
        {
            return;
        }
        for( Element abbr : document.getElementsByTag( "abbr" ) )
        {
            if( abbr.childNodeSize() == 0 )
            {
                continue;
            }
            Node child = abbr.childNode( 0 );
            if( child.getClass().equals( TextNode.class ) && ((TextNode)child).text().trim().equals( "OPEN-SOURCE-SOFTWARE-LIST" ) )
            {

                StringBuilder html = new StringBuilder();
                html.append( "<div class='licenses'>" );
                // The paragraph pointing at the JSON download is added only when the remotegui
                // plugin is loaded.
                if( ServerPluginManager.getInstance().isPluginLoaded( "remotegui" ) )
                {
                    html.append( "<p>" + HelpServerPlugin.MSG.getMsg( "downloadOSSJson", "open-source-components-licenses.json" ) + "</p>" );
                }
                html.append( getLicenses( pageLocale ) );
                html.append( "</div>" );

                try
                {
                    // The HTML is parsed as a whole document and the first child of its body
                    // replaces the marker; a parse failure is logged and leaves the marker in
                    // place.
                    Document licenseDocument = HelpContentMerger.parseDocument( html.toString() );
                    Element body = licenseDocument.getElementsByTag( "body" ).first();
                    if( body != null )
                    {
                        abbr.replaceWith( body.childNode( 0 ) );
                    }
                }
                catch( Exception e )
                {
                    HelpServerPlugin.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * Returns the licenses. If not already present for the locales it will be readed.
     *
     * @param pageLocale the locale
     * @return the html string with all information
     */
    public String getLicenses( Locale pageLocale )
    {
        // The lookup and the build both run under the lock, so concurrent callers asking for a new
        // locale wait for one build instead of building twice.
        synchronized( licenseCache )
        {
            String licenses = licenseCache.get( pageLocale );
            if( licenses == null )
            {
                licenseCache.put( pageLocale, licenses = buildLicenses( pageLocale ) );
            }
            return licenses;
        }
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    private String buildLicenses( Locale pageLocale )
    {
        StringBuilder html = new StringBuilder();
        ServerPluginManager spm = ServerPluginManager.getInstance();
        appendLicenseFile( pageLocale, html, spm, new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" ), "core" );
        appendLicenseFile( pageLocale, html, spm, new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "plugins/persistence/licenses/" ),
                           "persistence" );
        // Arrays.asList supports sort, which reorders the backing array; display names in the page
        // locale are compared ignoring case.
        List<String> plugins = Arrays.asList( spm.getAvailablePlugins() );
        plugins.sort( ( id1, id2 ) -> spm.getPluginDescription( id1 ).getDisplayName( "id", pageLocale )
                                         .compareToIgnoreCase( spm.getPluginDescription( id2 ).getDisplayName( "id", pageLocale ) ) );
        for( int i = 0; i < plugins.size(); i++ )
        {
            String id = plugins.get( i );
            try
            {
                // Any failure, including a plugin without a license file, is logged at debug level
                // and that plugin is skipped.
                appendLicenseStream( pageLocale, html, spm, id, spm.getPluginFile( id, "3rd PARTY LICENSES.html" ).getInputStream() );
            }
            catch( Exception e )
            {
                HelpServerPlugin.LOGGER.debug( "Could not load the 3rd party license file for plugin: " + id );
            }
        }
        return html.toString();
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    private void appendLicenseFile( Locale pageLocale, StringBuilder html, ServerPluginManager spm, File directory, String id )
    {
        File file = new File( directory, "3rd PARTY LICENSES.html" );
        HelpServerPlugin.LOGGER.debug( "Checking for " + id + " licenses at: " + file.getAbsolutePath() );
        // A missing file is skipped without logging an error; read or parse failures are logged as
        // errors.
        if( file.exists() )
        {
            try
            {
                appendLicenseStream( pageLocale, html, spm, id, new FileInputStream( file ) );
            }
            catch( Exception e )
            {
                HelpServerPlugin.LOGGER.error( "Could not find the " + id + " license file" );
                HelpServerPlugin.LOGGER.error( e );
            }
        }
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    private void appendLicenseStream( Locale pageLocale, StringBuilder html, ServerPluginManager spm, String pluginName, InputStream stream )
            throws IOException, FileNotFoundException
    {
        Document doc = Jsoup.parse( stream, StandardCharsets.UTF_8.name(), "/help" );
        // Only the first table is used; a file without a table throws here, and the caller's catch
        // skips that component.
        Element table = doc.getElementsByTag( "table" ).get( 0 );
        table.attr( "class", "inline licenseTable" );
        Elements links = table.getElementsByTag( "a" );
        links.forEach( link -> {
            String hrefString = link.attr( "href" );
            // If there is a link, check if its valid
            if( hrefString != null && !hrefString.startsWith( "http" ) )
            {
                String newHref = null;
                try
                {
                    boolean exists = false;
                    // Only bare file names are checked for existence; an href containing a slash
                    // keeps exists false and is flattened to text.
                    if( !hrefString.contains( "/" ) )
                    {
                        if( "core".equals( pluginName ) )
                        {
                            exists = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" + hrefString ).exists();
                        }
                        else if( "persistence".equals( pluginName ) )
                        {
                            exists = new File( BaseLocator.getBaseDirectory().getAbsolutePath(),
                                               "plugins/persistence/licenses/" + hrefString ).exists();
                        }
                        else
                        {
                            exists = spm.getPluginFile( pluginName, hrefString ) != null;
                        }
                    }
                    if( exists )
                    {
                        // Example: file LICENSE.txt of plugin core becomes
                        // open-source-components-licenses/core/LICENSE.txt, the URL form that
                        // OpenSourceLicensesHelpPage maps back to a page key.
                        newHref = "open-source-components-licenses/" + pluginName + "/" + hrefString;
                    }
                }
                catch( Exception e )
                {
                    // treated as a missing file
                }

                if( newHref == null )
                {
                    // A link to a missing file is replaced by its plain text, so the name stays in
                    // the table without a link.
                    link.replaceWith( new TextNode( link.text() ) );
                }
                else
                {
                    link.attr( "href", newHref );
                    // Open file in new window
                    link.attr( "target", "_blank" );
                }
            }
        } );

        String label;
        String intro;
        // Core and persistence are labeled with the application name and get no intro; plugins use
        // their display name and description.
        if( "core".equals( pluginName ) || "persistence".equals( pluginName ) )
        {
            intro = "";
            label = ((ApplicationDescription)spm.getSingleInstance( ApplicationDescription.class )).getApplicationName();
        }
        else
        {
            ServerPluginDescription plugin = spm.getPluginDescription( pluginName );
            label = plugin.getDisplayName( "id", pageLocale );
            intro = plugin.getDescription( pageLocale );
        }

        // keep only the first line of the description
        if( intro != null )
        {
            // The search starts at index 10, so a newline within the first ten characters is
            // ignored. A description whose first later newline is at index 18 keeps its first 18
            // characters, trimmed.
            int index = intro.indexOf( '\n', 10 );
            if( index > 0 )
            {
                intro = intro.substring( 0, index ).trim();
            }
        }

        // Each section is an h3 heading with the localized title suffix, followed by the intro
        // paragraph and the table wrapped in level3 and table divs.
        html.append( "<h3>" + label + " " + HelpServerPlugin.MSG.getMsg( "oss.titlePrefix" ) + "</h3>" );
        html.append( "<div class='level3'><p>" );
        html.append( intro != null ? intro : "" );
        html.append( "</p><div class='table'>" );
        html.append( table.outerHtml() );
        html.append( "</div></div>" );
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    protected static boolean hasLicenseEntry( String pluginName, String fileName ) throws FileNotFoundException, IOException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Unknown plugin ids are rejected first, except core and persistence, which are read from
        // fixed folders below the base directory.
        if( spm.getPluginDescription( pluginName ) == null && !"core".equals( pluginName ) && !"persistence".equals( pluginName ) )
        {
            return false;
        }
        InputStream stream;
        if( "core".equals( pluginName ) )
        {
            File file = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/3rd PARTY LICENSES.html" );
            if( !file.exists() )
            {
                return false;
            }
            stream = new FileInputStream( file );
        }
        else if( "persistence".equals( pluginName ) )
        {
            File file = new File( BaseLocator.getBaseDirectory().getAbsolutePath(),
                                  "plugins/persistence/licenses/3rd PARTY LICENSES.html" );
            if( !file.exists() )
            {
                return false;
            }
            stream = new FileInputStream( file );
        }
        else
        {
            ResourceFile pluginFile = spm.getPluginFile( pluginName, "3rd PARTY LICENSES.html" );
            if( pluginFile == null )
            {
                return false;
            }
            stream = pluginFile.getInputStream();
        }
        Document doc = Jsoup.parse( stream, StandardCharsets.UTF_8.name(), "/help" );
        Element table = doc.getElementsByTag( "table" ).first();
        if( table == null )
        {
            return false;
        }
        // The href must equal fileName exactly, and the first element carrying it must be an a
        // tag; otherwise the file counts as not listed.
        Elements es = table.getElementsByAttributeValue( "href", fileName );
        if( es.size() == 0 )
        {
            return false;
        }
        if( "a".equals( es.first().tagName() ) )
        {
            return true;
        }
        return false;
    }
}
