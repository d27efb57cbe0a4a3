/*
 * Provides virtual help pages that serve the single license files linked from the open source
 * components list. A page key has exactly three parts joined by -§§§-: the fixed prefix, the
 * plugin id and the file name. getPageKeyForUrl builds such keys from URLs and isKeyFromPage
 * checks them. getResourceForName splits a name and serves the file only when that plugin's
 * license table links it, reading it from the base directory for core and persistence and from the
 * plugin otherwise.
 */
package com.inet.help.content.processing.osslicenses;

import com.inet.classloader.BaseLocator;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Page for file contents in Open Source Components List
 */
public class OpenSourceLicensesHelpPage extends VirtualHelpPage
{
    /**
     * The root instance uses the bare prefix; instances from getSpecificHelpPage carry a full
     * three-part key.
     */
    private String pageKey = null;

    /**
     * Creates the root page of the license files
     */
    public OpenSourceLicensesHelpPage()
    {
        this( "open-source-components-licenses" );
    }

    private OpenSourceLicensesHelpPage( String pageKey )
    {
        this.pageKey = pageKey;
    }

    @Nonnull
    public String getExtensionName()
    {
        return "open-source-components-licenses";
    }

    @Override
    @Nonnull
    public String getKey()
    {
        return pageKey;
    }

    @Override
    public String getPageKeyForUrl( String url, Locale pageLocale )
    {
        // strip a leading slash
        if( url.charAt( 0 ) == '/' )
        {
            url = url.substring( 1 );
        }
        if( url.startsWith( "open-source-components-licenses" ) )
        {
            // Example: /open-source-components-licenses/core/LICENSE.txt becomes
            // open-source-components-licenses-§§§-core-§§§-LICENSE.txt, matching the link paths
            // written by OpenSourceLicensesProcessor.
            return url.replaceAll( "/", "-§§§-" );
        }
        return null;
    }

    @Override
    @Nonnull
    public String getTitle()
    {
        return "open-source-components-licenses";
    }

    @Override
    public boolean isKeyFromPage( @Nonnull String key, Locale pageLocale )
    {
        return key.startsWith( "open-source-components-licenses" ) && key.split( "-§§§-" ).length == 3;
    }

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system. User input is verified against a well known location." )
    public URL getResourceForName( String name )
    {
        if( name.charAt( 0 ) == '/' )
        {
            name = name.substring( 1 );
        }
        // A file name containing a slash would add more parts, so only names with exactly a plugin
        // and a file after the prefix pass.
        if( !name.startsWith( "open-source-components-licenses" ) || name.split( "-§§§-" ).length != 3 )
        {
            return null;
        }
        String[] split = name.split( "-§§§-" );
        String pluginName = split[1];
        String fileName = split[2];

        try
        {
            // Only files linked from that plugin's own license table are served.
            if( !OpenSourceLicensesProcessor.hasLicenseEntry( pluginName, fileName ) )
            {
                return null;
            }
            if( "core".equals( pluginName ) )
            {
                File file = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" + fileName );
                // The canonical path must stay inside the licenses folder, so a name such as ../x
                // that resolves elsewhere returns null.
                if( !file.getCanonicalPath().startsWith( BaseLocator.getBaseDirectory().getAbsolutePath() + "/licenses/" ) )
                {
                    return null;
                }
                return file.toURI().toURL();
            }
            if( "persistence".equals( pluginName ) )
            {
                File file = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "plugins/persistence/licenses/" + fileName );
                if( !file.getCanonicalPath().startsWith( BaseLocator.getBaseDirectory().getAbsolutePath() + "/plugins/persistence/licenses/" ) )
                {
                    return null;
                }
                return file.toURI().toURL();
            }

            ServerPluginManager spm = ServerPluginManager.getInstance();
            return new PluginLicenseFile( (VirtualFile)spm.getPluginFile( pluginName, fileName ) ).getURL();
        }
        catch( IOException e )
        {
            return null;
        }
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale pageLocale )
    {
        return new OpenSourceLicensesHelpPage( key );
    }

}
