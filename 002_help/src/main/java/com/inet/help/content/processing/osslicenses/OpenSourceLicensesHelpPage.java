package com.inet.help.content.processing.osslicenses;

import com.inet.classloader.BaseLocator;
import com.inet.help.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Class responsible for mapping the url the resource.
 *
 */

public class OpenSourceLicensesHelpPage extends VirtualHelpPage
{
    private String key = null;

    public OpenSourceLicensesHelpPage()
    {
        this( "open-source-components-licenses", null );
    }

    /**
     * The locale is not stored.
     */
    private OpenSourceLicensesHelpPage( String key, Locale requestLocale )
    {
        this.key = key;
    }

    @Nonnull
    public String getExtensionName()
    {
        return "open-source-components-licenses";
    }

    @Nonnull
    @Override
    public String getKey()
    {
        return key;
    }

    /**
     * Test if requested page is in this class.
     *
     * @param pathToTest path like "open-source-components-licenses/{plugin-name|core}/{file-name}"
     * @param requestLocale the locale to use
     * @return null or the page key with the slashes replaced by the delimiter
     */
    @Override
    public String getPageKeyForUrl( String pathToTest, Locale requestLocale )
    {
        // Expects a non-empty path; a leading `/` is dropped.
        if( pathToTest.charAt( 0 ) == '/' )
        {
            pathToTest = pathToTest.substring( 1 );
        }
        if( pathToTest.startsWith( "open-source-components-licenses" ) )
        {
            // `open-source-components-licenses/core/a.txt` becomes three parts,
            // `open-source-components-licenses`, `core` and `a.txt`, joined by the delimiter.
            return pathToTest.replaceAll( "/", "-\u00a7\u00a7\u00a7-" );
        }
        return null;
    }

    @Nonnull
    @Override
    public String getTitle()
    {
        return "open-source-components-licenses";
    }

    @Nonnull
    @Override
    public String getUrl()
    {
        return "/" + key;
    }

    @Override
    public boolean isKeyFromPage( @Nonnull String keyToTest, Locale requestLocale )
    {
        // The bare prefix key has one part and is rejected, as is a file name that itself contains
        // the delimiter.
        return keyToTest.startsWith( "open-source-components-licenses" ) && keyToTest.split( "-\u00a7\u00a7\u00a7-" ).length == 3;
    }

    @Override
    public URL getResourceForName( String path )
    {
        if( path.charAt( 0 ) == '/' )
        {
            path = path.substring( 1 );
        }
        if( path.startsWith( "open-source-components-licenses" ) && path.split( "-\u00a7\u00a7\u00a7-" ).length == 3 )
        {
            // will be processed, path is open-source-components-licenses{delimiter}{plugin-name|core}{delimiter}{file-name}
            String[] parts = path.split( "-\u00a7\u00a7\u00a7-" );
            String pluginNameOrCore = parts[1];
            String fileName = parts[2];
            try
            {
                // test path
                if( !OpenSourceLicensesProcessor.hasLicenseEntry( pluginNameOrCore, fileName ) )
                {
                    return null;
                }

                if( "core".equals( pluginNameOrCore ) )
                {
                    // Core files live in `licenses` under the base directory.
                    return new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" + fileName ).toURI().toURL();
                }
                else
                {
                    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
                    VirtualFile coreLicenseFile = (VirtualFile)pluginManager.getPluginFile( pluginNameOrCore, fileName );
                    // The wrapper yields a URL that serves the file's content, with non-html files
                    // wrapped in `<pre>`.
                    ResourceFile resourceFile = new VirtualLicenseFile( coreLicenseFile );
                    return resourceFile.getURL();
                }
            }
            catch( IOException e )
            {
                // use default return null
            }
        }
        return null;
    }

    @Override
    public VirtualHelpPage getSpecificHelpPage( @Nonnull String pagePath, Locale requestLocale )
    {
        return new OpenSourceLicensesHelpPage( pagePath, requestLocale );
    }
}
