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
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Receives the sbom request.
 */
public class SbomServlet implements PluginServlet
{

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getPathSpec()
  {
    // This path must stay equal to the one in SbomTokenPermission.getAllowedPaths.
    return "/.well-known/sbom";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServletConfig config ) throws ServletException
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    // The permission check runs before the header check and before any file is read. A
    // non-administrator therefore gets AccessDeniedException whatever the Accept header says.
    if( !SystemPermissionChecker.isAdministrator() )
    {
      throw new AccessDeniedException( Permission.CONFIGURATION );
    }
    // Only this exact string is accepted. A missing header, a different case or spacing, or a list
    // with extra types is rejected.
    if ( !"application/json; charset=utf-8".equals( request.getHeader( "accept" ) ))
    {
      throw new IllegalArgumentException("The request must accept the content type: 'application/json; charset=utf-8'" );
    }
    // The event is logged only after a successful write, because every failure path throws first.
    if ( !writeSbom(response) )
    {
      throw new ClientMessageException( "There was an error while genering the sbom. Please check the server logs." );
    }

    // Log event
    SbomEvent.SBOMFetched.logEvent();
  }

  /**
   * Helper method to write the response
   * @param response The http response to write to
   * @return True if the writing was successful, or false otherwise.
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system. User input is verified against a well known location.")
  protected static boolean writeSbom(HttpServletResponse response)
  {
    Json json = new Json();
    SBOM sbom = null;
    // The core SBOM path is fixed relative to the base directory, and no request data goes into
    // it.
    File coreSbom = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), "licenses/sbom.json" );
    HelpServerPlugin.LOGGER.debug( "Checking for core SBOM at: " + coreSbom.getAbsolutePath() );

    // Without the core file nothing is written and false is returned. Plugin and persistence SBOMs
    // are never served on their own.
    if ( coreSbom.exists() )
    {
      try
      {
        Map<String, SBOM> replacements = new HashMap<>();
        sbom = json.fromJson(new FileInputStream( coreSbom ), SBOM.class, replacements, null);
      }
      catch ( Exception e )
      {
        HelpServerPlugin.LOGGER.error( "Could not load core sbom.json file." );
        HelpServerPlugin.LOGGER.debug( e );
        return false;
      }

      //Merge sbom for persistence
      mergePersistenceSboms(sbom);

      //Merge sbom for plugins
      ServerPluginManager manager = ServerPluginManager.getInstance();
      // Plugins are merged in the order getAvailablePlugins returns them, and the output component
      // order follows it.
      String[] pluginNames = manager.getAvailablePlugins();
      for( int i = 0; i < pluginNames.length; i++ )
      {
        //Open SBOM file
        String pluginName = pluginNames[i];
        SBOM pluginSbom = null;
        try
        {
          ResourceFile sbomFile = manager.getPluginFile( pluginName, "sbom.json" );
          if ( sbomFile != null )
          {
            try
            {
              Map<String, SBOM> replacements = new HashMap<>();
              pluginSbom = json.fromJson( sbomFile.getInputStream(), SBOM.class, replacements, null );
            }
            catch (Exception e)
            {
              HelpServerPlugin.LOGGER.error( "Could not load plugin SBOM json file for:" + pluginName );
              // A plugin whose sbom.json cannot be parsed is logged at error level and skipped.
              // The other plugins and the response are unaffected.
              continue;
            }
          }
          else
          {
            // A plugin without sbom.json throws here only to reach the outer catch. That catch
            // logs at debug level and skips the plugin.
            throw new IllegalStateException("SBOM file not found for plugin:" + pluginName);
          }
        }
        catch ( Exception e )
        {
          HelpServerPlugin.LOGGER.debug( "Could not load the sbom.json file for plugin: " + pluginName );
          continue;
        }

        //Merge plugin into core sbom
        mergeSbom( sbom, pluginSbom );
      }

      //Write out sbom
      ServletUtils.setContentDisposition( response, "sbom.json", false );
      // Status and content type are set before the body, since they cannot change once output has
      // started.
      response.setStatus(HttpServletResponse.SC_OK );
      response.setContentType( "application/json; charset=utf-8" );
      try
      {
        // An IOException here returns false, so service throws ClientMessageException and no event
        // is logged.
        json.toJson( sbom, response.getOutputStream() );
      }
      catch (IOException e)
      {
        HelpServerPlugin.LOGGER.error( e );
        return false;
      }
    }
    else
    {
      HelpServerPlugin.LOGGER.error( "Did not find core SBOM file. Non-standard installation is not supported." );
      return false;
    }

    return true;
  }

  /**
   * Helper method to append persistence sboms onto the core sbom model. <br>
   * If persistence sbom can not be loaded a message is logged but no other action is taken.
   * @param sbom The core sbom to append peristence sboms to.
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information.")
  private static void mergePersistenceSboms( SBOM sbom )
  {
    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    // Only a "persistence" folder directly inside the plugin directory is searched. If it is
    // absent, nothing is merged.
    ResourceFile pluginBaseFolder = pluginManager.getPluginDir().createChild( "persistence" );
    if ( !pluginBaseFolder.exists() )
    {
      return;
    }

    //Collect the sboms
    for ( ResourceFile project : pluginBaseFolder.listFiles() )
    {
      // Only subdirectories whose name ends with "licenses" are checked, and each must hold its
      // own sbom.json.
      if ( project.isDirectory() && project.getName().endsWith( "licenses" ) )
      {
        //Get the license sbom
        File licenseSbom = new File( project.getAbsolutePath(), "sbom.json" );
        HelpServerPlugin.LOGGER.debug( "Checking for persistence SBOM at: " + licenseSbom.getAbsolutePath() );
        if ( licenseSbom.exists() )
        {
          try
          {
            Map<String, SBOM> replacements = new HashMap<>();
            SBOM persistenceSbom = new Json().fromJson(new FileInputStream( licenseSbom ), SBOM.class, replacements, null);
            mergeSbom( sbom, persistenceSbom );
          }
          catch ( Exception e )
          {
            // A broken persistence SBOM is logged and skipped, and the remaining folders are still
            // merged.
            HelpServerPlugin.LOGGER.error( "Could not load persistence sbom.json file." );
          }
        }
      }
    }
  }

  /**
   * Helper to merge two sbom objects.<br>
   * The components of the mergedSbom are added to the metadata component of the mergedSbom.<br>
   * That metadata component is then added to the core sbom component list, and the dependencies of the mergedSbom are merged into the core sbom.
   * @param coreSbom the sbom to add other sbom to.
   * @param mergedSbom the sbom to merge into the core sbom.
   */
  private static void mergeSbom( SBOM coreSbom, SBOM mergedSbom )
  {
    // The merged SBOM's components are nested under its metadata component, not added flat. If the
    // metadata has no component, they are not attached anywhere.
    SBOMComponent coreComponent = mergedSbom.getMetadata().getComponent();
    for( SBOMComponent component : mergedSbom.getComponents() )
    {
      if ( coreComponent != null )
      {
        coreComponent.addComponent( component );
      }
    }
    // Dependencies go into the flat core list. An entry with an existing ref is combined through
    // addDependency.
    for ( SBOMDependency dependency : mergedSbom.getDependencies() )
    {
      coreSbom.addDependency( dependency );
    }
    // The metadata component, now carrying the nested components, becomes one top-level entry of
    // the core list.
    coreSbom.addComponent(coreComponent);
  }
}
