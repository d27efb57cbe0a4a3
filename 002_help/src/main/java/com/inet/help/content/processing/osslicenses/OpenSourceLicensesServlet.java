package com.inet.help.content.processing.osslicenses;

import com.inet.classloader.BaseLocator;
import com.inet.help.HelpServerPlugin;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the handling of the licenses link
 * <p>
 * Format: <br>
 * A/B <br>
 * <br>
 * A : Plugin id or the word "core" if the core application licenses should be used<br>
 * B : Name of license file
 * <br>
 */
@SuppressWarnings("unchecked")
public class OpenSourceLicensesServlet
{
    /**
     * Filled on the first JSON request and kept from then on. Later changes to the license files
     * are not picked up while it is non-empty.
     */
    private static HashMap<String, Object> licenseCache = new HashMap<String, Object>();
    /**
     * Serves the license file or the collected licenses json to the specified client request.
     *
     * @param req The request.
     * @param res The response.
     * @param path The path to the license file or "json".
     * @return true if the resource was sent
     * @throws Exception if sending the resource fails.
     */
    public static boolean serveLicense( HttpServletRequest req, HttpServletResponse res, String path ) throws Exception
    {
        // Accepted forms are "json" or "A/B", e.g. "core/a.txt" gives ["core", "a.txt"]. Any other
        // single segment falls through to the length check and returns false.
        String[] segments = path.split( "/" );
        if( segments.length == 1 )
        {
            if( "json".equals( path ) )
            {
                sendLicensesJson( req, res );
                return true;
            }
        }

        if( segments.length != 2 )
        {
            return false;
        }
        String pluginNameOrCore = segments[0];
        String fileName = segments[1];

        // test path
        if( !OpenSourceLicensesProcessor.hasLicenseEntry( pluginNameOrCore, fileName ) )
        {
            return false;
        }

        if( "core".equals( pluginNameOrCore ) )
        {
            ServletUtils.sendStaticContent( new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/" + fileName ), req, res );
        }
        else
        {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            ResourceFile resourceFile = pluginManager.getPluginFile( pluginNameOrCore, fileName );
            ServletUtils.sendStaticContent( resourceFile, req, res );
        }
        return true;
    }

    private static void sendLicensesJson( HttpServletRequest req, HttpServletResponse res ) throws Exception
    {
        Json json = new Json();
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // If no file could be read, the cache stays empty and loading is retried on every request.
        if( licenseCache.isEmpty() )
        {
            File coreLicenses = new File( com.inet.classloader.BaseLocator.getBaseDirectory()
                                                                          .getAbsolutePath(),
                    "licenses/3rd PARTY LICENSES.json" );
            HelpServerPlugin.LOGGER.debug( "Checking for core licenses at: " + coreLicenses.getAbsolutePath() );
            if( coreLicenses.exists() )
            {
                try
                {
                    Object readValue = json.fromJson( new FileInputStream( coreLicenses ), licenseCache.getClass() );
                    // Core entries are loaded first. putAll lets a later plugin overwrite entries
                    // with the same key.
                    licenseCache.putAll( (Map<String, Object>)readValue );
                }
                catch( Exception e )
                {
                    HelpServerPlugin.LOGGER.error( "Could not load core licenses json file." );
                }
            }

            // add licenses from plugins
            String[] plugins = pluginManager.getAvailablePlugins();
            for( int i = 0; i < plugins.length; i++ )
            {
                String pluginName = plugins[i];
                try
                {
                    ResourceFile resourceFile = pluginManager.getPluginFile( pluginName, "3rd PARTY LICENSES.json" );
                    try
                    {
                        // If getPluginFile returns null, the resulting exception is caught here
                        // and logged as an error. Errors from getPluginFile itself are logged at
                        // info level.
                        Object readValue = json.fromJson( resourceFile.getInputStream(), licenseCache.getClass() );
                        licenseCache.putAll( (Map<String, Object>)readValue );
                    }
                    catch( Exception e )
                    {
                        HelpServerPlugin.LOGGER.error( "Could not load plugin licenses json file for:" + pluginName );
                    }
                }
                catch( Exception e )
                {
                    HelpServerPlugin.LOGGER.info( "Could not load the 3rd party license file for plugin: " + pluginName );
                }
            }
        }
        res.setContentType( "application/json" );
        // The whole cache is written as one JSON object.
        json.toJson( licenseCache, res.getOutputStream() );
    }
}
