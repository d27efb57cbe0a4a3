package com.inet.help;

import com.inet.help.api.HelpPageContentPatcher;
import com.inet.help.content.processing.osslicenses.OpenSourceLicensesServlet;
import com.inet.help.model.HelpPageDescription;
import com.inet.help.model.HelpPageList;
import com.inet.help.model.HelpServiceResult;
import com.inet.help.print.PrintCommandMethod;
import com.inet.help.print.PrintMethod;
import com.inet.help.util.HelpIndexServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.report.config.LicenseKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the help pages, their resources and the service methods of the help module.
 */
public class HelpServlet extends AngularApplicationServlet
{

  private HelpManager helpAdmin;

  private HelpPageContentPatcher contentPatcher;

  /**
   * Create the servlet for the given help admin.
   * 
   * @param helpManager The help manager providing the pages and their content.
   */
  public HelpServlet( HelpManager helpManager )
  {
    super( "/help" );
    this.helpAdmin = helpManager;
    this.contentPatcher = new HelpPageContentPatcher( helpManager );
    // Evaluated once at construction. The print service methods below are registered only if the
    // reporting plugin is loaded at that moment, while the license check in buildTree is repeated
    // on each call.
    boolean printFeatureAvailable = ServerPluginManager.getInstance().isPluginLoaded( "reporting" );
    addServiceMethod( new ServiceMethod<Void, HelpPageList>()
    {
      @Override
      public String getMethodName()
      {
        return "getTree";
      }

      @Override
      public short getMethodType()
      {
        return 1;
      }

      @Override
      public HelpPageList invoke( HttpServletRequest request, HttpServletResponse response, Void data )
      {
        return buildTree( request, response, data );
      }

      /**
       * Create a tree of pages.
       * 
       * @return the tree as a result.
       */
      public HelpPageList buildTree( HttpServletRequest request, HttpServletResponse response, Void data )
      {
        // only enable the server side print, if the reporting plugin exists
        boolean printEnabled = printFeatureAvailable && LicenseKeyInfo.getCurrent().isValid();

        List<HelpPageDescription> pages = new ArrayList<>();

        // A null result from the manager is treated as an empty tree.
        List<HelpPage> rootPages = helpManager.getRootHelpPages( ClientLocale.getThreadLocale() );
        if( rootPages != null )
        {
          for( HelpPage helpPage : rootPages )
          {
            addPageWithChildren( pages, helpPage );
          }
        }

        return new HelpPageList( pages, printEnabled );
      }

      private void addPageWithChildren( List<HelpPageDescription> parent, HelpPage helpPage )
      {

        String id = helpPage.getKey();
        // The URL is the page key plus an optional title slug, e.g. key "abc" with title "My Page"
        // gives "abc/p/my-page". The slug is empty when it would only repeat the key.
        String url = EncodingFunctions.encodeUrlPath( id + HelpPageUtil.toPageUrl( helpPage.getTitle(), helpPage.getKey() ) );
        // encode the ":" symbol in the URL
        url = url.replace( ":", "%3A" );
        HelpPageDescription item = new HelpPageDescription( helpPage.getKey(), url, helpPage.getTitle() );
        // Alternative keys are passed on so the client can resolve a page by any of its keys.
        item.setAlternativeKeys( helpPage.getAlternativeKeys() );
        parent.add( item );

        List<HelpPage> childrenPages = helpPage.getChildPages();
        if( childrenPages != null )
        {
          for( HelpPage childPage : childrenPages )
          {
            // Children go into the item's own child list, so the result mirrors the page hierarchy
            // at any depth.
            addPageWithChildren( item.getChildPages(), childPage );
          }
        }

      }
    } );

    addServiceMethod( new ServiceMethod<StringWrapped, HelpServiceResult>()
    {
      @Override
      public String getMethodName()
      {
        return "search";
      }

      @Override
      public short getMethodType()
      {
        return 1;
      }

      @Override
      public HelpServiceResult invoke( HttpServletRequest request, HttpServletResponse response, StringWrapped data )
      {
        return search( request, response, data );
      }

      /**
       * Search the help pages.
       * 
       * @return the search result.
       */
      public HelpServiceResult search( HttpServletRequest request, HttpServletResponse response, StringWrapped data )
      {
        // A null record list yields an empty result. The query string is echoed back together with
        // the searchable tokens.
        HelpSearchResult search = helpManager.search( ClientLocale.getThreadLocale(), data.getData() );
        List<HelpSearchRecord> records = search.getHelpPageRecords();

        List<HelpPageDescription> pages = new ArrayList<>();
        if( records != null )
        {
          for( HelpSearchRecord record : records )
          {
            addSearchRecord( pages, record );
          }
        }

        return new HelpServiceResult( pages, data.getData(), search.getSearchableTokens() );
      }

      /**
       * Adds the {@link HelpSearchRecord} as page description to the list.
       * 
       * @param parent not null list where to add the search <code>record</code>
       * @param record not null
       */
      private void addSearchRecord( List<HelpPageDescription> parent, HelpSearchRecord record )
      {

        String id = record.getKey();

        // Same URL scheme as in the tree, so search hits and tree entries link to identical paths.
        String url = EncodingFunctions.encodeUrlPath( id + HelpPageUtil.toPageUrl( record.getPageTitle(),
                                                                                   record.getKey() ) );
        // encode the ":" symbol in the URL
        url = url.replace( ":", "%3A" );
        HelpPageDescription item = new HelpPageDescription( record.getKey(), url, record.getPageTitle() );
        parent.add( item );
      }
    } );

    if( printFeatureAvailable )
    {
      addServiceMethod( new PrintMethod( helpManager ) );
      addServiceMethod( new PrintCommandMethod() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGet( HttpServletRequest req, HttpServletResponse resp, String resourceParam,
                         HashMap<String, String> variables ) throws IOException
  {
    String resource = resourceParam;
    // resourceParam must not be null. A missing leading slash is added so all prefix checks below
    // can rely on one.
    if( !resource.startsWith( "/" ) )
    {
      resource = "/" + resource;
    }

    // check if the URL is the AngularJs issue reporter URL
    if( resource.startsWith( "/reporterror/" ) )
    {
      AngularApplicationServlet service = AngularContentService.findHandlerForModulePath( "/reporterror" );
      // Strips "/reporterror/" including the trailing slash, e.g. "/reporterror/a/b" becomes
      // "a/b".
      resource = resource.substring( "/reporterror".length() + 1 );
      if( service == null )
      {
        // Print a server side GUI with the error information as fallback
        AngularContentService.handleError( req, resp, resource, "/reporterror", null, null );
      }
      else
      {
        service.handle( req, resp, resource, variables );
      }
      return;
    }

    if( resource.startsWith( "/weblib/" ) )
    {
      AngularContentService.serveLibResource( req, resp, resource.substring( ( "/weblib" ).length() + 1 ) );
      return;
    }
    if( resource.startsWith( "/sitemap.txt" ) )
    {
      // The status must be set before the index output is committed.
      resp.setStatus( HttpServletResponse.SC_OK );
      HelpIndexServlet.serveIndex( req, resp, helpAdmin );
      return;
    }

    if( resource.startsWith( "/key/" ) )
    {
      // An empty key after "/key/" falls through to the static handling below and serves the empty
      // help shell.
      resource = resource.substring( "/key/".length() );
      if( !resource.isEmpty() )
      {
        // Key pages get the full patched HTML document, not the shell. Unknown keys produce a
        // plain 404 message.
        if( !serveKeyPage( req, resp, resource ) )
        {
          sendNotFound( resp, resource );
        }
        return;
      }
    }
    else if( resource.startsWith( "/open-source-components-licenses" ) )
    {
      resource = resource.substring( "/open-source-components-licenses".length() + 1 );
      if( !resource.isEmpty() )
      {
        try
        {
          if( !OpenSourceLicensesServlet.serveLicense( req, resp, resource ) )
          {
            sendNotFound( resp, resource );
          }
        }
        catch( Exception e )
        {
          // Errors while serving a license page are rendered through the error page instead of
          // propagating.
          AngularContentService.handleError( req, resp, resource, "/reporterror", null, e );
        }
        return;
      }
    }
    else if( resource.startsWith( "/" ) )
    {
      // starts with an url page key followed by an optional page name
      String key = resource.substring( 1 );
      // Only the first path segment is the key, e.g. "/abc/p/my-page" gives "abc", and the title
      // slug is ignored. The "> 0" test leaves a key that starts with a slash untouched.
      if( key.indexOf( "/" ) > 0 )
      {
        key = key.substring( 0, key.indexOf( "/" ) );
      }

      try
      {
        // Search mode is only used by the "/key/" route; here advanced is always false.
        String patchedHelpPageContent = contentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(), key,
                                                                                  false );
        if( patchedHelpPageContent != null )
        {
          // Any exception, including a missing internal page for the key, is swallowed, so the
          // path is then tried as a static resource.
          String pageTitle = helpAdmin.getInternalPage( ClientLocale.getThreadLocale(), key ).getTitle();
          // "(?s)" lets "." cross line breaks, so only the inner body is kept and wrapped in a
          // "helpBody" div. Without a body tag the content is inserted unchanged.
          serveHtmlPage( req, resp, patchedHelpPageContent.replaceFirst( "(?s)^.*<body.*?>(.*)</body>.*?$",
                                                                         "<div id=\"helpBody\">$1</div>" ),
                         pageTitle );
          return;
        }
      }
      catch( Exception e )
      {
        // ignore error and continue with default handling
      }
    }

    // serve static resources:
    if( resource == null || resource.trim().isEmpty() || resource.trim().equals( "/" ) )
    {
      // An empty path or "/" serves the application shell without page content.
      serveHtmlPage( req, resp, null, null );
    }
    else
    {

      // Lookup order matters: resources from the help manager win over the bundled "resources"
      // package, which wins over the bundled "help" package.
      URL url = helpAdmin.getResource( resource );
      if( url == null )
      {
        url = getClass().getClassLoader().getResource( "com/inet/help/resources" + resource );
      }
      if( url == null )
      {
        url = getClass().getClassLoader().getResource( "com/inet/help/help" + resource );
      }
      if( url == null )
      {
        // The shell is still served with the 404 status so the client renders the help application
        // itself.
        resp.setStatus( 404 );
        serveHtmlPage( req, resp, null, null );
      }
      else
      {
        AngularContentService.serveStaticContent( req, resp, url, "/help", true );
      }
    }
  }

  private static void sendNotFound( HttpServletResponse resp, String resource ) throws IOException
  {
    // The key comes from the request path, so it is HTML-encoded before it is written into the
    // response body.
    resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
    resp.setContentType( "text/html; charset=utf-8" );
    resp.getOutputStream().write( String.format( "Page with key '%s' not found.",
                                                 StringFunctions.encodeHTML( resource ) )
                                        .getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * Serve an HTML file which shows the online help.
   * 
   * @param req the {@link HttpServletRequest}
   * @param resp the {@link HttpServletResponse}
   * @param htmlContent the HTML content to be inserted into the "index.html" template.
   * @param title the additional tab-title
   * @throws IOException if an error occurred writing the response
   */
  private void serveHtmlPage( HttpServletRequest req, HttpServletResponse resp, String htmlContent, String title )
    throws IOException
  {
    // The template is resolved relative to this class's package.
    ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "resources/index.html" ) );
    metaData.addJsPath( "help.app.js" );
    metaData.setName( HelpServerPlugin.MSG.getMsg( "module.help.title" ) );
    metaData
            .setTitle( HelpServerPlugin.MSG.getMsg( "module.help.title" ) + (title != null ? " - " + title : "") );
    Map<String, Object> data = new HashMap<String, Object>();
    // The placeholder is always filled; null content becomes an empty string.
    data.put( "prepared_help_content", htmlContent != null ? htmlContent : "" );
    AngularContentService.serveTemplate( req, resp, data, metaData );
  }

  /**
   * Serves the patched page content for the given page key.
   * 
   * @param req the {@link HttpServletRequest}
   * @param resp the {@link HttpServletResponse}
   * @param key the page-key for the requested help-page
   * @throws IOException if an error occurred writing the response
   * @return true if the specified page key was found, false otherwise
   */
  private boolean serveKeyPage( HttpServletRequest req, HttpServletResponse resp, String key ) throws IOException
  {
    // Only a case-insensitive "true" enables search mode. A missing or different value means
    // false.
    boolean isSearch = "true".equalsIgnoreCase( req.getParameter( "isSearch" ) );
    String html = null;
    try
    {
      html = contentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(), key, isSearch );
    }
    catch( Exception e )
    {
      // Any failure is reported as not found, so the caller answers with 404.
      return false;
    }
    if( html == null )
    {
      return false;
    }

    // encode the ":" symbol of the option links
    html = html.replace( "href=\"option:", "href=\"option%3A" );
    // The current time is passed as modification time because the content is built per request.
    InputStream inStream = new ByteArrayInputStream( html.getBytes( "UTF-8" ) );
    AngularContentService.serveStaticContent( req, resp, inStream, System.currentTimeMillis(), "text/html", false );
    return true;
  }

}
