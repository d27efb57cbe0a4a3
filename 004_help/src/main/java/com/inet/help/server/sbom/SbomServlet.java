package com.inet.help.server.sbom;

import com.inet.classloader.BaseLocator;
import com.inet.help.HelpServerPlugin;
import com.inet.help.server.sbom.model.SBOM;
import com.inet.help.server.sbom.model.SBOMComponent;
import com.inet.help.server.sbom.model.SBOMDependency;
import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Servlet to handle requests to '/.well-known/sbom'.
 */
public class SbomServlet implements PluginServlet
{

  @Override
  public @Nonnull String getPathSpec()
  {
    return "/.well-known/sbom";
  }

  @Override
  public void init( @Nonnull ServletConfig servletConfig ) throws ServletException
  {
    // don't care here
  }

  @Override
  public void destroy()
  {
    // don't care here
  }

  @Override
  public void service( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
      throws ServletException, IOException
  {
    // The administrator check comes before the Accept check, so a non-administrator is denied
    // whatever header is sent.
    if( !SystemPermissionChecker.isAdministrator() )
    {
      throw new AccessDeniedException( Permission.CONFIGURATION );
    }
    // The Accept header must equal this exact string. A missing header, a list of types, or
    // different spacing or casing is rejected.
    if( !"application/json; charset=utf-8".equals( request.getHeader( "accept" ) ) )
    {
      throw new IllegalArgumentException(
          "The request must accept the content type: 'application/json; charset=utf-8'" );
    }
    // False means the core SBOM is missing or unreadable, or writing it failed. The event is
    // logged only after a successful write.
    if( !writeSbomResponse( response ) )
    {
      throw new ClientMessageException(
          "There was an error while genering the sbom. Please check the server logs." );
    }
    SbomEvent.SBOMFetched.log();
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system. User input is verified against a well known location.")
  protected static boolean writeSbomResponse( HttpServletResponse response )
  {
    Json json = new Json();
    SBOM sbom = null;
    // The core SBOM has a fixed path under the base directory. If it is absent, nothing is written
    // and false is returned.
    File coreSbomfile = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/sbom.json" );
    HelpServerPlugin.LOGGER
        .debug( "Checking for core SBOM at: " + coreSbomfile.getAbsolutePath() );
    if( coreSbomfile.exists() )
    {
      try
      {
        sbom = json.fromJson( new FileInputStream( coreSbomfile ), SBOM.class, new HashMap<>(), null );
      }
      catch( Exception e )
      {
        HelpServerPlugin.LOGGER.error( "Could not load core sbom.json file." );
        HelpServerPlugin.LOGGER.debug( e );
        // without the core sbom we can fail as it should always be present in a valid installation
        return false;
      }
      // if the core SBOM is found, we merge all other SBOM files we can find
      mergePersistenceSboms( sbom );
      ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
      String[] availablePlugins = serverPluginManager.getAvailablePlugins();
      // Every available plugin is tried. A plugin with no sbom.json, or an unreadable one, is
      // skipped and never fails the response.
      for( String plugin : availablePlugins )
      {
        SBOM pluginSbom;
        try
        {
          ResourceFile pluginSbomFile = serverPluginManager.getPluginFile( plugin, "sbom.json" );
          // A null lookup is turned into an exception so the outer catch treats it like a failing
          // lookup and logs it only at debug level.
          if( pluginSbomFile == null )
          {
            throw new IllegalStateException( "SBOM file not found for plugin:" + plugin );
          }
          try
          {
            pluginSbom = json.fromJson( pluginSbomFile.getInputStream(), SBOM.class, new HashMap<>(), null );
          }
          catch( Exception e )
          {
            // Unlike a missing file, a file that exists but cannot be parsed is logged as an
            // error.
            HelpServerPlugin.LOGGER.error( "Could not load plugin SBOM json file for:" + plugin );
            continue;
          }
        }
        catch( Exception e )
        {
          //most likely because the plugin file did not exist as we iterate over all available plugins
          HelpServerPlugin.LOGGER
              .debug( "Could not load the sbom.json file for plugin: " + plugin );
          continue;
        }
        mergeSboms( sbom, pluginSbom );
      }
      // The file name, status and content type are set before the body is streamed.
      ServletUtils.setContentDisposition( response, "sbom.json", false );
      response.setStatus( HttpServletResponse.SC_OK );
      response.setContentType( "application/json; charset=utf-8" );
      try
      {
        json.toJson( sbom, response.getOutputStream() );
        return true;
      }
      catch( IOException e )
      {
        // A write failure returns false, so service throws after the headers have already been
        // set.
        HelpServerPlugin.LOGGER.error( e );
      }
    }
    else
    {
      HelpServerPlugin.LOGGER.error( "Did not find core SBOM file. Non-standard installation is not supported." );
    }
    return false;
  }


  /**
   * Searches for sbom.json files in the persistence directory and merges them.
   * SBOM JSONs are looked up in sub directories of the persistence directory whose names end with "licenses".
   *
   * @param sbom the SBOM instance to merge the persistence SBOMs into.
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information.")
  private static void mergePersistenceSboms( SBOM sbom )
  {
    // A missing persistence directory is not an error; nothing is merged from it.
    ResourceFile persistenceDir = ServerPluginManager.getInstance().getPluginDir().createChild( "persistence" );
    if( !persistenceDir.exists() )
    {
      return;
    }
    for( ResourceFile potentialPersistenceDir : persistenceDir.listFiles() )
    {
      // Only directories whose names end in "licenses" are checked, e.g. "licenses" or
      // "reportlicenses".
      if( potentialPersistenceDir.isDirectory() && potentialPersistenceDir.getName().endsWith( "licenses" ) )
      {
        File sbomJson = new File( potentialPersistenceDir.getAbsolutePath(), "sbom.json" );
        HelpServerPlugin.LOGGER.debug( "Checking for persistence SBOM at: " + sbomJson.getAbsolutePath() );
        if( sbomJson.exists() )
        {
          try
          {
            SBOM persistenceSbom = new Json().fromJson( new FileInputStream( sbomJson ), SBOM.class, new HashMap<>(),
                                                        null );
            mergeSboms( sbom, persistenceSbom );
          }
          catch( Exception e )
          {
            // A broken persistence SBOM is skipped, and the remaining directories are still
            // merged.
            HelpServerPlugin.LOGGER.error( "Could not load persistence sbom.json file." );
          }

        }
      }
    }
  }

  /**
   * Adds the components of the second {@link SBOM} as children of its metadata component, adds its dependencies to
   * the first SBOM and then adds its metadata component to the first SBOM.
   *
   * @param sbom
   *          the {@link SBOM} instance to merge the components into.
   * @param sbomToMerge
   *          the {@link SBOM} instance to merge into the first SBOM
   */
  private static void mergeSboms( SBOM sbom, SBOM sbomToMerge )
  {
    // When the merged SBOM has no metadata component, its components are not carried over, but its
    // dependencies still are.
    SBOMComponent metadataComponent = sbomToMerge.getMetadata().getComponent();
    for( SBOMComponent component : sbomToMerge.getComponents() )
    {
      if( metadataComponent != null )
      {
        metadataComponent.addComponent( component );
      }
    }
    for( SBOMDependency dependency : sbomToMerge.getDependencies() )
    {
      sbom.addDependency( dependency );
    }
    sbom.addComponent( metadataComponent );
  }

}
