/*
 * Replaces a placeholder abbr on the open-source-components help page with one HTML block of
 * third-party license tables: a core section from the base directory's licenses folder, one
 * section per database folder under the plugin directory's persistence folder, then one section
 * per available plugin, sorted by display name. Each section comes from the first table of a "3rd
 * PARTY LICENSES.html" file. In it, relative links stay only when their target exists and are
 * redirected under open-source-components-licenses; other relative links become plain text. The
 * assembled HTML is built once per locale and kept in a static map guarded by a lock. A static
 * check tells whether a link target appears as an anchor in the license table of a plugin, the
 * core or the persistence files.
 */
package com.inet.help.content.processing.osslicenses;

import com.inet.classloader.BaseLocator;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.content.merge.HtmlDocuments;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.help.HelpPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * add for every plugin a header and the license content
 */
public class LicenseListProcessor implements HelpPageContentProcessor
{

    /**
     * Holds one plugin's section while the sections are built in parallel; each entry is written
     * by a single task and read only after the stream has finished.
     */
    private static class PluginLicenseEntry
    {
        String pluginId;

        /**
         * Sort key for the final order, so it must be set on every entry before the list is
         * sorted.
         */
        String displayName;

        /**
         * Stays empty when the plugin's license file cannot be read, so that plugin adds nothing
         * to the page.
         */
        StringBuilder licenseHtml = new StringBuilder();
    }

    /**
     * Cache the licenses html for locale
     */
    private static final Map<Locale, String> licenseCache = new HashMap<>();

    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages, @Nonnull Locale locale )
    {
        // Every other help page passes through unchanged.
        if( !"open-source-components".equals( helpKey ) )
        {
            return;
        }
        Elements abbrs = helpPage.getElementsByTag( "abbr" );
        for( Element abbr : abbrs )
        {
            // An empty abbr is skipped, and subclasses of TextNode are not matched.
            if( abbr.childNodeSize() == 0 )
            {
                continue;
            }
            Node node = abbr.childNode( 0 );
            // Only an abbr whose first child is exactly a TextNode reading
            // OPEN-SOURCE-SOFTWARE-LIST after trimming is replaced.
            if( node.getClass().equals( TextNode.class ) && ((TextNode)node).text().trim().equals( "OPEN-SOURCE-SOFTWARE-LIST" ) )
            {
                StringBuilder builder = new StringBuilder();

                // Everything is wrapped in one div so the whole list can replace the abbr as a
                // single node.
                builder.append( "<div class='licenses'>" );
                if( ServerPluginManager.getInstance().isPluginLoaded( "remotegui" ) )
                {
                    // The note about downloading the JSON list is added only when the remotegui
                    // plugin is loaded.
                    builder.append( "<p>" + HelpServerPlugin.MSG.getMsg( "downloadOSSJson", "open-source-components-licenses.json" ) + "</p>" );
                }
                builder.append( getLicensesHtml( locale ) );
                builder.append( "</div>" );
                try
                {
                    Element licensesRootElement = HtmlDocuments.parseHtml( builder.toString() ).getElementsByTag( "body" ).first();
                    if( licensesRootElement != null )
                    {
                        // Because the builder begins with the wrapping div, the first child of the
                        // parsed body is expected to be that div, which carries every section.
                        abbr.replaceWith( licensesRootElement.childNode( 0 ) );
                    }

                }
                catch( Exception e )
                {
                    // A parse failure is logged and the abbr is left in place.
                    HelpServerPlugin.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * Get the licenses html
     *
     * @param locale the locale
     * @return the licenses html
     */
    public String getLicensesHtml( Locale locale )
    {
        String licensesHtml;
        // HashMap is not thread-safe, so reads and writes share this lock. Because the lock is
        // held during the build, concurrent first requests wait for a single build instead of each
        // building the list.
        synchronized( licenseCache )
        {
            licensesHtml = licenseCache.get( locale );
            if( licensesHtml == null )
            {
                licenseCache.put( locale, licensesHtml = buildLicensesHtml( locale ) );
            }
        }
        return licensesHtml;
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    private String buildLicensesHtml( Locale locale )
    {
        StringBuilder builder = new StringBuilder();

        ServerPluginManager pm = ServerPluginManager.getInstance();

        // The order of these calls sets the page order: core first, then persistence, then
        // plugins.
        appendLicenseFile( locale, builder, pm, new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" ), "core" );

        appendPersistenceLicenses( locale, builder, pm );

        String[] pluginids = pm.getAvailablePlugins();
        List<PluginLicenseEntry> pluginLicenseEntries = new ArrayList<>( pluginids.length );
        for( String pluginid : pluginids )
        {
            PluginLicenseEntry entry = new PluginLicenseEntry();
            entry.pluginId = pluginid;
            pluginLicenseEntries.add( entry );
        }

        // create the plugin license entries
        pluginLicenseEntries.parallelStream().forEach( entry -> {
            String pluginid = entry.pluginId;
            entry.displayName = pm.getPluginDescription( pluginid ).getDisplayName( "id", locale );
            try
            {
                ResourceFile pluginFile = pm.getPluginFile( pluginid, "3rd PARTY LICENSES.html" );
                // Any exception here, including a failure to open the plugin's license file, is
                // handled by the catch below.
                appendLicenseTable( locale, entry.licenseHtml, pm, pluginid, pluginFile.getInputStream() );
            }
            catch( Exception e )
            {
                // write no 3rd party document for this plugin
                entry.licenseHtml.setLength( 0 );
                HelpServerPlugin.LOGGER.debug( "Could not load the 3rd party license file for plugin: " + pluginid );
            }
        } );
        // now sort them by displayname and append the licenses
        pluginLicenseEntries.sort( ( o1, o2 ) -> o1.displayName.compareToIgnoreCase( o2.displayName ) );
        for( PluginLicenseEntry entry : pluginLicenseEntries )
        {
            builder.append( entry.licenseHtml );
        }
        return builder.toString();
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    private void appendPersistenceLicenses( Locale locale, StringBuilder builder, ServerPluginManager pm )
    {
        ResourceFile persistenceDir = ServerPluginManager.getInstance().getPluginDir().createChild( "persistence" );
        if( !persistenceDir.exists() )
        {
            return;
        }

        // all databases can have licenses files
        for( ResourceFile dir : persistenceDir.listFiles() )
        {
            // A folder whose name ends with "licenses" is not treated as a database folder, so no
            // section is read from it.
            if( dir.isDirectory() && !dir.getName().endsWith( "licenses" ) )
            {
                // All database sections use the name "persistence", so their links are checked
                // under plugins/persistence/licenses.
                appendLicenseFile( locale, builder, pm, new File( dir.getAbsolutePath() ), "persistence" );
            }
        }
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    private void appendLicenseFile( Locale locale, StringBuilder builder, ServerPluginManager pm, File baseLocation, String pluginName )
    {
        File licensefile = new File( baseLocation, "3rd PARTY LICENSES.html" );
        HelpServerPlugin.LOGGER.debug( "Checking for " + pluginName + " licenses at: " + licensefile.getAbsolutePath() );
        if( licensefile.exists() )
        {
            try
            {
                // If this fails, nothing is appended, because appendLicenseTable writes to the
                // builder only at its end.
                appendLicenseTable( locale, builder, pm, pluginName, new FileInputStream( licensefile ) );
            }
            catch( Exception e )
            {
                HelpServerPlugin.LOGGER.error( "Could not find the " + pluginName + " license file" );
                HelpServerPlugin.LOGGER.error( e );
            }
        }
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    private void appendLicenseTable( Locale locale, StringBuilder builder, ServerPluginManager pm, String pluginName, InputStream inputStream ) throws IOException, FileNotFoundException
    {
        Document html = Jsoup.parse( inputStream, StandardCharsets.UTF_8.name(), "/help" );
        // Only the first table is used; if there is none, get(0) throws, and the callers catch
        // that.
        Element table = html.getElementsByTag( "table" ).get( 0 );
        table.attr( "class", "inline licenseTable" );
        Elements tbodies = table.getElementsByTag( "tbody" );
        // A table without a tbody or without rows produces no section.
        if( tbodies.size() == 0 )
        {
            return;
        }
        Element tbody = tbodies.get( 0 );
        Elements trs = tbody.getElementsByTag( "tr" );
        if( trs.size() == 0 )
        {
            return;
        }

        // Filled lazily with every entry name in the plugin archive on the first relative link,
        // then reused for the remaining links of the same table.
        Set<String> entries = null;
        ServerPluginDescription description = pm.getPluginDescription( pluginName );
        for( Element child : table.getElementsByTag( "a" ) )
        {
            String url = child.attr( "href" );
            // Absolute http and https links are kept unchanged; every other link must point to a
            // file that exists, or it loses its anchor.
            if( url != null && !url.startsWith( "https:" ) && !url.startsWith( "http:" ) )
            {
                try
                {
                    boolean exists = false;
                    // A link that contains a slash always counts as missing and is turned into
                    // plain text.
                    if( !url.contains( "/" ) )
                    {
                        if( "core".equals( pluginName ) )
                        {
                            File file = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" + url );
                            exists = file.exists();
                        }
                        else if( "persistence".equals( pluginName ) )
                        {
                            File file = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "plugins/persistence/licenses/" + url );
                            exists = file.exists();
                        }
                        else
                        {
                            if( entries == null )
                            {
                                entries = new HashSet<>();
                                try( ArchiveFile zip = description.getLocation().createArchiveFile() )
                                {
                                    ZipEntry nextEntry;
                                    while( (nextEntry = zip.getNextEntry()) != null )
                                    {
                                        entries.add( nextEntry.getName() );
                                    }
                                }
                            }
                            exists = entries.contains( url );
                        }
                    }
                    if( exists )
                    {
                        // For example, plugin "abc" with link "LICENSE.txt" becomes
                        // "open-source-components-licenses/abc/LICENSE.txt", which opens in a new
                        // tab.
                        url = "open-source-components-licenses/" + pluginName + "/" + url;
                    }
                    else
                    {
                        url = null;
                    }
                }
                catch( Exception e )
                {
                    url = null;
                }
                if( url == null )
                {
                    // The anchor is swapped for its visible text, so the license name remains
                    // readable without a dead link.
                    child.replaceWith( new TextNode( child.text() ) );
                }
                else
                {
                    child.attr( "href", url );
                    child.attr( "target", "_blank" );
                }
            }
        }
        String displayName;
        String descriptionText;
        // Core and persistence sections are titled with the application name and have no
        // description text.
        if( "core".equals( pluginName ) || "persistence".equals( pluginName ) )
        {
            descriptionText = "";
            displayName = pm.getSingleInstance( ApplicationDescription.class ).getApplicationName();
        }
        else
        {
            displayName = description.getDisplayName( "id", locale );
            descriptionText = description.getDescription( locale );
        }
        if( descriptionText != null )
        {
            // The search starts at index 10, so a newline before that index does not shorten the
            // text: "Short desc\nmore" is cut to "Short desc", while "Ab\ncdefghijk" is kept
            // whole.
            int index = descriptionText.indexOf( '\n', 10 ); // maximum 1 lines
            if( index > 0 )
            {
                descriptionText = descriptionText.substring( 0, index ).trim();
            }
        }

        // Each section consists of a heading, then a level3 div holding the description paragraph
        // and the styled table.
        builder.append( "<h3>" + displayName + " " + HelpServerPlugin.MSG.getMsg( "oss.titlePrefix" ) + "</h3>" );
        builder.append( "<div class='level3'><p>" );
        builder.append( descriptionText != null ? descriptionText : "" );
        builder.append( "</p><div class='table'>" );
        builder.append( table.outerHtml() );
        builder.append( "</div></div>" );
    }

    /**
     * Check if the link is from within specified plugin possibly not broken or invalid link. Core and persistence are
     * also accepted.
     *
     * @param pluginIdOrCore must be a correct plugin id, "core" or "persistence" in order to check for validity
     * @param linkTarget the link target in the license list of the given plugin
     * @return {@code true} if the linked reference is found
     * @throws FileNotFoundException in case the file for license list is not present
     * @throws IOException in case of any filesystem based error
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
    protected static boolean isLicenseLinkValid( String pluginIdOrCore, String linkTarget ) throws FileNotFoundException, IOException
    {
        ServerPluginManager pm = ServerPluginManager.getInstance();

        // plugin is neither available nor is a core plugin
        if( pm.getPluginDescription( pluginIdOrCore ) == null && !"core".equals( pluginIdOrCore ) && !"persistence".equals( pluginIdOrCore ) )
        {
            return false;
        }

        InputStream inputStream = null;
        // Core and persistence read their license files from fixed places, while any other id
        // reads the file from its own plugin.
        if( "core".equals( pluginIdOrCore ) )
        {
            File parties = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/3rd PARTY LICENSES.html" );
            if( !parties.exists() )
            {
                return false;
            }
            inputStream = new FileInputStream( parties );
        }
        else if( "persistence".equals( pluginIdOrCore ) )
        {
            ResourceFile persistenceFile = OpenSourceSoftwareListGeneratorHelpPage.getPersistenceLicenseFile( "3rd PARTY LICENSES.html" );
            // A missing persistence license file means the link cannot be valid, so false is
            // returned instead of an exception being thrown.
            if( persistenceFile == null || !persistenceFile.exists() )
            {
                return false;
            }
            inputStream = persistenceFile.getInputStream();
        }
        else
        {
            ResourceFile pluginLicenseFileReference = pm.getPluginFile( pluginIdOrCore, "3rd PARTY LICENSES.html" );
            if( pluginLicenseFileReference == null )
            {
                return false;
            }
            inputStream = pluginLicenseFileReference.getInputStream();
        }

        // Only the first table of the license file is searched, the same table that
        // appendLicenseTable renders.
        Document document = Jsoup.parse( inputStream, StandardCharsets.UTF_8.name(), "/help" );
        Element table = document.getElementsByTag( "table" ).first();
        if( table == null )
        {
            return false;
        }
        // The href must equal linkTarget exactly, and the first element with that href must be an
        // a tag; for example, a matching href on a td element gives false.
        Elements tds = table.getElementsByAttributeValue( "href", linkTarget );
        Element first = tds.first();
        if( tds.size() == 0 || ( first == null ) || !"a".equals( first.tagName() ) )
        {
            return false;
        }

        return true;
    }
}
