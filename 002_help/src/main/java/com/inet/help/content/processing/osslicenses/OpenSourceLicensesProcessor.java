/*
 * On the help page with key `open-source-components`, replaces the OPEN-SOURCE-SOFTWARE-LIST
 * `abbr` with a `div` of license tables. The tables are gathered from the core `licenses/3rd PARTY
 * LICENSES.html` and from each available plugin's file of that name, with plugins sorted by
 * display name. Each section has a heading, a description and the first table of the license file.
 * Local links in the table are pointed at `open-source-components-licenses/{plugin}/{file}` or
 * flattened to text. The built html is held in a static cache shared by all instances.
 * hasLicenseEntry lets other classes check that a requested file is linked from such a table.
 */
package com.inet.help.content.processing.osslicenses;

import com.inet.classloader.BaseLocator;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.HelpPageContentProcessor;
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
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

/**
 * Processor that insert the licenses from the core and all plugins into one html page.
 *
 */
public class OpenSourceLicensesProcessor implements HelpPageContentProcessor
{
    /**
     * Built with the locale of the first request that fills it, then reused for every locale; an
     * empty result is rebuilt on the next request.
     */
    private static String cachedLicenses = null;

    @Override
    public void process( String key, Document document, List<HelpPage> intermediateHelpPages, Locale requestLocale )
    {
        if( !"open-source-components".equals( key ) )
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
                if( cachedLicenses == null || cachedLicenses.isEmpty() )
                {
                    cachedLicenses = buildLicensesHtml( requestLocale );
                }
                StringBuilder sb = new StringBuilder();
                sb.append( "<div class='licenses'>" );
                // The JSON download hint appears only when the `remotegui` plugin is loaded.
                if( ServerPluginManager.getInstance().isPluginLoaded( "remotegui" ) )
                {
                    sb.append( "<p>" + HelpServerPlugin.MSG.getMsg( "downloadOSSJson", new Object[] {"open-source-components-licenses.json"} ) + "</p>" );
                }
                sb.append( cachedLicenses );
                sb.append( "</div>" );
                // Jsoup wraps the fragment in html and body, so the body's first child is the
                // outer `div`.
                abbr.replaceWith( Jsoup.parse( sb.toString() ).getElementsByTag( "body" ).first().childNode( 0 ) );
            }
        }
    }

    /**
     * Core comes first, then plugins; a missing core file is skipped without a log entry.
     */
    private String buildLicensesHtml( Locale requestLocale )
    {
        StringBuilder builder = new StringBuilder();
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();

        // add licenses from core
        File coreLicenses = new File( com.inet.classloader.BaseLocator.getBaseDirectory()
                                                                      .getAbsolutePath(),
                "licenses/3rd PARTY LICENSES.html" );
        HelpServerPlugin.LOGGER.debug( "Checking for core licenses at: " + coreLicenses.getAbsolutePath() );
        if( coreLicenses.exists() )
        {
            try
            {
                appendLicenseSection( requestLocale, builder, pluginManager, "core", new FileInputStream( coreLicenses ) );
            }
            catch( Exception e )
            {
                HelpServerPlugin.LOGGER.error( "Could not find the core license file" );
                HelpServerPlugin.LOGGER.error( e );
            }
        }

        // add licenses from plugins
        List<String> plugins = Arrays.asList( pluginManager.getAvailablePlugins() );
        // Sorts in place, case-insensitively, by display name in the request locale.
        plugins.sort( ( id1, id2 ) -> {
            ServerPluginDescription info1 = pluginManager.getPluginDescription( id1 );
            ServerPluginDescription info2 = pluginManager.getPluginDescription( id2 );
            return info1.getDisplayName( "id", requestLocale ).compareToIgnoreCase( info2.getDisplayName( "id", requestLocale ) );
        } );
        for( int i = 0; i < plugins.size(); i++ )
        {
            String pluginID = plugins.get( i );
            try
            {
                ResourceFile resourceFile = pluginManager.getPluginFile( pluginID, "3rd PARTY LICENSES.html" );
                // A missing plugin file, an unreadable file or one without a table throws, and
                // that plugin is skipped with an info log.
                appendLicenseSection( requestLocale, builder, pluginManager, pluginID, resourceFile.getInputStream() );
            }
            catch( Exception e )
            {
                HelpServerPlugin.LOGGER.info( "Could not load the 3rd party license file for plugin: " + pluginID );
            }
        }
        return builder.toString();
    }

    private void appendLicenseSection( Locale requestLocale, StringBuilder builder, ServerPluginManager pluginManager, String pluginID,
                                       InputStream inputStream )
            throws
            IOException,
            FileNotFoundException
    {
        // parse the license html and take its first table
        Document document = Jsoup.parse( inputStream, StandardCharsets.UTF_8.name(), "/help" );
        // Only the first table is used, and a file without one throws.
        Element table = document.getElementsByTag( "table" ).get( 0 );
        table.attr( "class", "inline licenseTable" );

        // replace links to missing files with their plain text
        table.getElementsByTag( "a" ).forEach( a -> {
            String href = a.attr( "href" );
            // http and https links stay as they are.
            if( href == null || href.startsWith( "http" ) )
            {
                return;
            }
            String validLink = null;
            try
            {
                boolean fileExists = false;
                // Only bare file names are checked; any href with a `/` ends up as plain text.
                if( !href.contains( "/" ) )
                {
                    if( "core".equals( pluginID ) )
                    {
                        // check for file in core
                        fileExists = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" + href ).exists();
                    }
                    else
                    {
                        // check for file in plugin
                        fileExists = pluginManager.getPluginFile( pluginID, href ) != null;
                    }
                }
                if( fileExists )
                {
                    // link should be ok :)
                    validLink = "open-source-components-licenses/" + pluginID + "/" + href;
                }
            }
            catch( Exception e )
            {
                // no link necessary
            }
            if( validLink == null )
            {
                // Keeps the visible link text while dropping the link.
                a.replaceWith( new TextNode( a.text() ) );
            }
            else
            {
                a.attr( "href", validLink );
                a.attr( "target", "_blank" );
            }
        } );

        // prepare header and descriptions
        String description, displayName;
        if( "core".equals( pluginID ) )
        {
            // Core shows the application name and no description.
            description = "";
            ApplicationDescription desc = pluginManager.getSingleInstance( ApplicationDescription.class );
            displayName = desc.getApplicationName();
        }
        else
        {
            ServerPluginDescription description2 = pluginManager.getPluginDescription( pluginID );
            displayName = description2.getDisplayName( "id", requestLocale );
            description = description2.getDescription( requestLocale );
        }
        // header
        builder.append( "<h3>" + displayName + " " + HelpServerPlugin.MSG.getMsg( "oss.titlePrefix" ) + "</h3>" );

        // description
        builder.append( "<div class='level3'><p>" );
        builder.append( description != null ? description : "" );

        // license table
        builder.append( "</p><div class='table'>" );
        builder.append( table.outerHtml() );
        builder.append( "</div></div>" );
    }

    /**
     * Test if requested file is in the licenses html table.
     *
     * @param pluginNameOrCore plugin name or "core"
     * @param fileName file name to test request
     */
    protected static boolean hasLicenseEntry( String pluginNameOrCore, String fileName ) throws FileNotFoundException, IOException
    {
        // Returns true only when the first table has an element whose `href` equals fileName
        // exactly and the first such element is an `a`; `./a.txt` does not match `a.txt`.
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // Ids that are neither a known plugin nor `core` are rejected before any file is read.
        if( pluginManager.getPluginDescription( pluginNameOrCore ) == null && !"core".equals( pluginNameOrCore ) )
        {
            return false;
        }

        InputStream is = null;
        if( "core".equals( pluginNameOrCore ) )
        {
            File coreLicenses = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/3rd PARTY LICENSES.html" );
            if( !coreLicenses.exists() )
            {
                return false;
            }
            is = new FileInputStream( coreLicenses );
        }
        else
        {
            ResourceFile resourceFile = pluginManager.getPluginFile( pluginNameOrCore, "3rd PARTY LICENSES.html" );
            if( resourceFile != null )
            {
                is = resourceFile.getInputStream();
            }
            else
            {
                return false;
            }
        }

        Document doc = Jsoup.parse( is, StandardCharsets.UTF_8.name(), "/help" );
        Element table = doc.getElementsByTag( "table" ).first();
        if( table == null )
        {
            return false;
        }
        Elements links = table.getElementsByAttributeValue( "href", fileName );
        if( links.size() != 0 )
        {
            if( "a".equals( links.first().tagName() ) )
            {
                return true;
            }
        }
        return false;
    }
}
