/*
 * Serves one merged CycloneDX SBOM to administrators. writeSbom reads the core sbom.json from the
 * installation's licenses folder and uses it as the root. It then merges in the sbom.json of each
 * persistence directory ending in licenses, and then that of each available plugin. The finished
 * tree is streamed as a JSON download. Each call builds a new SBOM object, and mergeSbom changes
 * it in place, so the order of merges decides the order of entries in the output.
 */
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
import java.io.InputStream;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Servlet for sending the SBOM for all currently enabled plugins and core
 *
 */
public class SbomServlet implements PluginServlet
{

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getPathSpec()
  {
    // This is the same path that SbomTokenPermission.getAllowedPaths returns, so the two values
    // must change together.
    return "/.well-known/sbom";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServletConfig config ) throws ServletException
  {
    //nothing to do
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroy()
  {
    //nothing to do here
  }

  /**
   * {@inheritDoc}
   *
   * @throws ClientMessageException
   * @throws AccessDeniedException
   * @throws ServletException
   * @throws IOException
   * @throws IllegalArgumentException
   */
  @Override
  public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    // The administrator check comes first, so a non-administrator gets AccessDeniedException
    // before any file is read.
    if( !SystemPermissionChecker.isAdministrator() )
    {
      throw new AccessDeniedException( Permission.CONFIGURATION );
    }
    String accept = request.getHeader( "accept" );
    final String contentType = "application/json; charset=utf-8";
    // The Accept header must equal this exact string. A missing header, plain application/json, or
    // a list such as "application/json, text/plain" is rejected with IllegalArgumentException.
    if( !contentType.equals( accept ) )
    {
      throw new IllegalArgumentException( "The request must accept the content type: '" + contentType + "'" );
    }
    // false means the core SBOM was missing or unreadable, or writing the body failed. Only a
    // successful write is recorded in the event log.
    boolean resStatus = writeSbom( response );
    if( !resStatus )
    {
      throw new ClientMessageException( "There was an error while genering the sbom. Please check the server logs." );
    }
    else
    {
      SbomEvent.SBOMFetched.log();
    }
  }

  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system. User input is verified against a well known location." )
  protected static boolean writeSbom( HttpServletResponse response )
  {
    Json gson = new Json();
    SBOM sbom = null;

    // Load coreSBOM and parse
    final String relPath = "licenses/sbom.json";
    // The core file is resolved against the base directory, for example <base>/licenses/sbom.json.
    // It is the root that every other SBOM is merged into, so if it is absent nothing is written
    // and false is returned.
    File corePath = new File( BaseLocator.getBaseDirectory().getAbsolutePath(), relPath );
    HelpServerPlugin.LOGGER.debug( "Checking for core SBOM at: " + corePath.getAbsolutePath() );
    if( corePath.exists() )
    {
      try( FileInputStream in = new FileInputStream( corePath ) )
      {
        HashMap<String, Object> vars = new HashMap<>();
        sbom = gson.fromJson( in, SBOM.class, vars, null );
      }
      catch( Exception e )
      {
        HelpServerPlugin.LOGGER.error( "Could not load core sbom.json file." );
        // The error line carries no details; the exception is logged only at debug level.
        HelpServerPlugin.LOGGER.debug( e );
        return false;
      }
    }
    else
    {
      HelpServerPlugin.LOGGER.error( "Did not find core SBOM file. Non-standard installation is not supported." );
      return false;
    }
    //Load persistence SBOMs and merge
    mergePersistenceSboms( sbom );

    //Load all plugins
    ServerPluginManager server = ServerPluginManager.getInstance();
    // The order of this array decides the order in which plugin components are appended to the
    // core SBOM.
    String[] availablePlugins = server.getAvailablePlugins();

    for( int i = 0; i < availablePlugins.length; i++ )
    {
      String sbPlugin = availablePlugins[i];
      SBOM partialSbom = null;
      try
      {
        ResourceFile resourceSbom = server.getPluginFile( sbPlugin, "sbom.json" );
        if( resourceSbom == null )
        {
          // A plugin without sbom.json ends up in the outer catch, where it is logged at debug
          // level and skipped. An unreadable file is logged as an error instead. In both cases the
          // loop moves on to the next plugin.
          throw new IllegalStateException( "SBOM file not found for plugin:" + sbPlugin );
        }
        try( InputStream in = resourceSbom.getInputStream() )
        {
          HashMap<String, Object> vars = new HashMap<>();
          partialSbom = gson.fromJson( in, SBOM.class, vars, null );
        }
        catch( Exception e )
        {
          HelpServerPlugin.LOGGER.error( "Could not load plugin SBOM json file for:" + sbPlugin );
          continue;
        }
      }
      catch( Exception e )
      {
        HelpServerPlugin.LOGGER.debug( "Could not load the sbom.json file for plugin: " + sbPlugin );
        continue;
      }
      // This line is reached only after a successful parse, so partialSbom is non-null here.
      mergeSbom( sbom, partialSbom );
    }

    //Set json download filename
    ServletUtils.setContentDisposition( response, "sbom.json", false );
    response.setStatus( HttpServletResponse.SC_OK );
    response.setContentType( "application/json; charset=utf-8" );

    try
    {
      // The whole merged tree is serialized in one pass. An IOException is logged and turned into
      // false.
      gson.toJson( sbom, response.getOutputStream() );
    }
    catch( IOException e )
    {
      HelpServerPlugin.LOGGER.error( e );
      return false;
    }

    return true;
  }

  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The file location is fixed by the system and can not be modified by the user to expose private information." )
  private static void mergePersistenceSboms( SBOM toMerge )
  {
    // The persistence folder is looked up inside the plugin directory. If it does not exist, the
    // core SBOM stays unchanged.
    ResourceFile persistence = ServerPluginManager.getInstance().getPluginDir().createChild( "persistence" );
    if( !persistence.exists() )
    {
      return; //There is no persistence
    }

    ResourceFile[] files = persistence.listFiles();

    for( ResourceFile resourceFile : files )
    {
      if( !resourceFile.isDirectory() )
      {
        continue;
      }
      // Only subdirectories whose names end in licenses are checked, each for a sbom.json directly
      // inside it. For example, persistence/mylicenses/sbom.json qualifies.
      if( !resourceFile.getName().endsWith( "licenses" ) )
      {
        continue;
      }
      File sbom = new File( resourceFile.getAbsolutePath(), "sbom.json" );
      HelpServerPlugin.LOGGER.debug( "Checking for persistence SBOM at: " + sbom.getAbsolutePath() );
      if( !sbom.exists() )
      {
        continue;
      }
      //Parse sbom
      try( FileInputStream in = new FileInputStream( sbom ) )
      {
        HashMap<String, Object> vars = new HashMap<>();
        // Each file is parsed with a new Json instance. A failure skips only that directory and
        // keeps earlier merges.
        SBOM parsed = new Json().fromJson( in, SBOM.class, vars, null );
        mergeSbom( toMerge, parsed );
      }
      catch( Exception e )
      {
        HelpServerPlugin.LOGGER.error( "Could not load persistence sbom.json file." );
        continue;
      }

    }
  }

  /**
   * Function to handle the merging of two {@link SBOM} objects
   * 
   * @param toSbom the base sbom to merge on
   * @param fromSbom the sbom which components will be merged onto toSbom
   */
  private static void mergeSbom( SBOM toSbom, SBOM fromSbom )
  {
    // The incoming SBOM's top-level components are nested under its metadata component, and that
    // component is then appended as a single top-level entry of toSbom. For example, a plugin
    // listing libraries A and B becomes one core entry with A and B as children. Dependencies go
    // through addDependency, which merges by ref: core a->{x} plus plugin a->{y} gives a->{x,y}.
    final SBOMComponent metaDataComponent = fromSbom.getMetadata().getComponent();
    for( SBOMComponent component : fromSbom.getComponents() )
    {
      //Copy all first level components to the plugins metadata component. So they are merged into one component.
      if( metaDataComponent != null )
      {
        metaDataComponent.addComponent( component );
      }
    }
    for( SBOMDependency dependency : fromSbom.getDependencies() )
    {
      // add the filtered dependencies to the core sbom
      toSbom.addDependency( dependency );
    }

    //add the plugins sbom to the core sbom
    toSbom.addComponent( metaDataComponent );
  }
}
