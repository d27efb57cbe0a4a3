/*
 * Serves the help module under "/help" by routing each GET path to one of several outputs: error
 * reporting, a sitemap, a raw help page by key, open source license data, a help page embedded in
 * the Angular shell, or a static resource. The constructor registers the tree, search, print and
 * AI service methods according to which plugins are loaded. Page HTML comes from
 * HelpPageContentPatcher and page metadata comes from HelpManager. buildHeadMetaTags adds language
 * alternates and a canonical link only when the request host matches the documentation base URL.
 * After the shell page is served, search initialization for the client locale is queued on the
 * common pool.
 */
package com.inet.help;

import com.inet.help.api.HelpPageContentPatcher;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.content.processing.osslicenses.OpenSourceLicenseHandler;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.PageSource;
import com.inet.help.util.HelpSitemap;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Servlet to serve help page
 */
public class HelpServlet extends AngularApplicationServlet
{

  /**
   * The order matters because the first entry, "reporting", is the fallback plugin for canonical
   * URLs in buildHeadMetaTags.
   */
  private static final List<String> DOCUMENTATION_PLUGIN_IDS = List.of("reporting", "helpdesk", "pdfc", "cowork");

  private HelpManager helpAdmin;

  private HelpPageContentPatcher contentPatcher;

  /**
   * Constructor
   *
   * @param admin to store the data.
   */
  public HelpServlet( HelpManager admin )
  {
    super( "/help" );
    helpAdmin = admin;

    contentPatcher = new HelpPageContentPatcher( admin );

    // Whether "reporting" is loaded decides both the flag given to the tree service and whether
    // the two print services are registered.
    boolean hasFullPermission = ServerPluginManager.getInstance().isPluginLoaded( "reporting" );

    addServiceMethod( new com.inet.help.service.GetTreeService( helpAdmin, hasFullPermission ) );
    addServiceMethod( new com.inet.help.service.SearchService( helpAdmin ) );
    if( hasFullPermission )
    {
      addServiceMethod( new com.inet.help.print.HelpPrintService( helpAdmin ) );
      addServiceMethod( new com.inet.help.print.PrintCommandService() );
    }
    if( ServerPluginManager.getInstance().isPluginLoaded( "ai" ) )
    {
      addServiceMethod( new com.inet.help.service.AiHelpSearchService( helpAdmin ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleGet( HttpServletRequest request, HttpServletResponse response, String path,
                         HashMap<String, String> params )
      throws IOException
  {
    // The prefix checks below all expect a leading slash, so for example "key/abc" becomes
    // "/key/abc".
    if( !path.startsWith( "/" ) )
    {
      path = "/" + path;
    }

    if( path.startsWith( "/reporterror" + "/" ) )
    {
      AngularApplicationServlet servlet = AngularContentService.findHandlerForModulePath( "/reporterror" );
      // This strips the module prefix and its slash, so "/reporterror/foo/bar" is handed on as
      // "foo/bar".
      path = path.substring( "/reporterror".length() + "/".length() );
      if( servlet == null )
      {
        AngularContentService.handleError( request, response, path, "/reporterror", null,
                                           null );
      }
      else
      {
        servlet.handle( request, response, path, params );
      }
      return;
    }

    if( path.startsWith( "/sitemap.txt" ) )
    {
      response.setStatus( HttpServletResponse.SC_OK );
      HelpSitemap.serve( request, response, helpAdmin );
      return;
    }

    if( path.startsWith( "/key/" ) )
    {
      // The offset is 5, which removes "/key/". For example, "/key/abc/def" becomes "abc/def" and
      // the split keeps "abc". A bare "/key/" leaves an empty path, which skips the other branches
      // and serves the main page at the check further down.
      path = path.substring( "key".length() + 2 );
      if( !path.isEmpty() )
      {
        path = path.split( "/", 2 )[0];
        if( !tryServePatchedPage( request, response, path ) )
        {
          sendNotFound( response, path );
        }

        return;
      }
    }
    else if( path.startsWith( "/open-source-components-licenses" ) )
    {
      // The offset is 32, which removes "/open-source-components-licenses". A following "/" or the
      // dot of ".json" is then dropped, so "…/x" gives "x", "….json" gives "json", and the bare
      // prefix also ends up as "json".
      path = path.substring( "open-source-components-licenses".length() + 1 );
      if( path.startsWith( "/" ) || path.startsWith( ".json" ) )
      {
        path = path.substring( 1 );
      }
      if( path.isEmpty() )
      {
        path = "json";
      }
      try
      {
        if( !OpenSourceLicenseHandler.serveLicense( request, response, path ) )
        {
          sendNotFound( response, path );
        }
      }
      catch( Exception e )
      {
        // Any exception from the license handler is rendered through the error handling of the
        // "/reporterror" module.
        AngularContentService.handleError( request, response, path, "/reporterror", null,
                                           e );
      }
      return;
    }
    else if( path.startsWith( "/" ) )
    {
      // help page without "/key/"
      String key = path.substring( 1 );
      // Only the first path segment is used as the page key, so "abc/def" gives "abc". The check
      // uses > 0 rather than >= 0, so a key that starts with a slash is left unchanged.
      if( key.indexOf( "/" ) > 0 )
      {
        key = key.substring( 0, key.indexOf( "/" ) );
      }
      try
      {
        // Search highlighting is off on this route, unlike tryServePatchedPage, which reads it
        // from the request.
        String originalContent = contentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(), key, false );
        if( originalContent != null )
        {
          InternalHelpPage helpPage = helpAdmin.getPage( ClientLocale.getThreadLocale(), key );
          // The (?s) flag lets the dot match across lines, so the inner HTML of the body is
          // wrapped in a helpBody div. If no body tag matches, the content passes through
          // unchanged.
          String content = originalContent.replaceFirst( "(?s)^.*<body.*?>(.*)</body>.*?$",
                                                         "<div id=\"helpBody\">$1</div>" );
          serveHelpPage( request, response, content, helpPage );
          return;
        }
      }
      catch( Exception e )
      {
        // ignore => serve page without search result
      }
    }
    if( path == null || path.trim().isEmpty() || path.trim().equals( "/" ) )
    {
      // serve help main page without search result
      serveHelpPage( request, response, null, null );
    }
    else
    {
      // Once no page is found for the key, the whole path is looked up as a resource. A miss still
      // renders the shell page, but with status 404.
      URL resource = helpAdmin.findResource( path );
      if( resource == null )
      {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        serveHelpPage( request, response, null, null );
      }
      else
      {
        AngularContentService.serveStaticContent( request, response, resource, "/help", true );
      }
    }
  }

  /**
   * The key is HTML-encoded before it is placed in the message, because it comes straight from the
   * request path.
   */
  private static void sendNotFound( HttpServletResponse response, String key ) throws IOException
  {
    response.setStatus( HttpServletResponse.SC_NOT_FOUND );
    response.setContentType( "text/html; charset=utf-8" );
    response.getOutputStream().write( String.format( "Page with key '%s' not found.", StringFunctions.encodeHTML(
                                                                                                                  key ) ).getBytes(
                                                                                                                                    StandardCharsets.UTF_8 ) );
  }

  private void serveHelpPage( HttpServletRequest request, HttpServletResponse response, String content,
                              InternalHelpPage helpPage )
      throws IOException
  {
    String helpPageTitle = helpPage != null ? helpPage.getTitle() : null;

    ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "resources/index.html" ) );
    metaData.addJsPath( "help.app.js" );
    metaData.addJsPath( "help.shared.js" );
    metaData.setName( HelpServerPlugin.MSG.getMsg( "module.help.title"  ) );
    // When a page is given, its title is appended, for example "<module title> - <page title>".
    metaData.setTitle( HelpServerPlugin.MSG.getMsg( "module.help.title"  ) + ( helpPageTitle != null ? " - " + helpPageTitle : "" ) );
    Map<String, String> keys = new HashMap<>();
    // The template always gets this placeholder, with an empty string when there is no page
    // content.
    keys.put( "prepared_help_content", content != null ? content : "" );
    keys.putAll( buildHeadMetaTags( request, helpPage ) );
    AngularContentService.serveTemplate( request, response, keys, metaData );

    Locale locale = ClientLocale.getThreadLocale();
    // The locale is read on the request thread before the task is submitted, because the lambda
    // runs later on a pool thread. initSearch therefore runs after the response has already been
    // written.
    ForkJoinPool.commonPool().execute( () -> helpAdmin.initSearch( locale ) );
  }

  private boolean tryServePatchedPage( HttpServletRequest request, HttpServletResponse response, String key )
      throws IOException
  {
    // Only an "isSearch" parameter equal to "true", ignoring case, turns on highlighting in the
    // patched content.
    boolean highlightSearch = "true".equalsIgnoreCase( request.getParameter( "isSearch" ) );

    String originalContent;
    try
    {
      originalContent = contentPatcher.getPatchedHelpPageContent( ClientLocale.getThreadLocale(), key, highlightSearch );
      if( originalContent == null )
      {
        return false;
      }
    }
    catch( Exception e )
    {
      return false;
    }

    String content = originalContent;
    // Links with the "option:" scheme get their colon percent-encoded.
    content = content.replace( "href=\"option:", "href=\"option%3A"/* encodeURI('option:') */ );
    ByteArrayInputStream in = new ByteArrayInputStream( content.getBytes( "UTF-8" ) );

    InternalHelpPage helpPage = helpAdmin.getPage( ClientLocale.getThreadLocale(), key );
    Map<String, String> keys = buildHeadMetaTags( request, helpPage );

    // The page is sent as text/html with the current time passed as its timestamp.
    AngularContentService.serveStaticContent( request, response, in, System.currentTimeMillis(), "text/html", false );

    return true;
  }

  @Nonnull
  private Map<String, String> buildHeadMetaTags( @Nonnull HttpServletRequest request,
                                                 @Nullable InternalHelpPage helpPage )
  {
    // The core plugin id is the default owner of the page unless the page's provider says
    // otherwise.
    String serverPluginId = ServerPluginManager.getInstance().getCorePluginId();
    Map<String, String> keys = new HashMap<>();
    String baseUrl = WellKnownWebsites.DOCUMENTATION_BASE_URL;

    StringBuffer baseStringBuffer = ProxyHttpServletRequest.getHttpServerPort( request );
    String baseTest = baseStringBuffer.toString() + "/";
    // A slash is appended before comparing, so hosts outside the documentation base URL get only a
    // robots noindex tag and no canonical link.
    if( !baseTest.startsWith( baseUrl ) )
    {
      // noindex, nofollow for servers which are not equals to the documentation server
      keys.put( "meta_tags", "<meta name=\"robots\" content=\"noindex, nofollow, noarchive\">\n" );
      return keys;
    }

    StringBuilder alternativeLanguages = new StringBuilder();
    // The buffer is extended in place, so every URL below starts with host, port, context path and
    // "/help/".
    baseStringBuffer.append( request.getContextPath() );
    baseStringBuffer.append( "/help/" );
    StringBuilder keyTitleBuilder = new StringBuilder();
    if( helpPage != null )
    {
      // The URL suffix is the page key followed by its sanitized title. Without a page the suffix
      // is empty, so the links point at the help root.
      keyTitleBuilder.append( helpPage.getKey() );
      keyTitleBuilder.append( HelpPageFunctions.sanitizeHelpPageTitle( helpPage.getTitle(), helpPage.getKey() ) );
    }
    // Three alternates are written: en and de with a locale parameter, and x-default without one.
    // Each URL is HTML-encoded.
    alternativeLanguages.append( "<link rel=\"alternate\" " + "hreflang=\"en\" href=\""
        + StringFunctions.encodeHTML( baseStringBuffer.toString() + keyTitleBuilder.toString() + "?locale=en" ) + "\" />" );
    alternativeLanguages.append( "<link rel=\"alternate\" " + "hreflang=\"de\" href=\""
        + StringFunctions.encodeHTML( baseStringBuffer.toString() + keyTitleBuilder.toString() + "?locale=de" ) + "\" />" );
    alternativeLanguages.append( "<link rel=\"alternate\" " + "hreflang=\"x-default\" href=\""
        + StringFunctions.encodeHTML( baseStringBuffer.toString() + keyTitleBuilder.toString() ) + "\" />" );
    if( helpPage != null )
    {
      // Only the first originating provider is considered. If there is none, the map is returned
      // before meta_tags is set, so it stays empty.
      Optional<PageSource> provider = helpPage.getOriginatingProviders().stream().findFirst();
      if( !provider.isPresent() )
      {
        return keys;
      }
      ClassLoader pageLoader = provider.get().getProviderClass().getClassLoader();
      if( pageLoader instanceof DependencyClassLoader )
      {
        // A page loaded by the help plugin itself keeps the core plugin id.
        String pluginId = ( (DependencyClassLoader)pageLoader ).getPluginId();
        if( !"help".equals( pluginId ) )
        {
          serverPluginId = pluginId;
        }
      }
    }
    // A plugin outside the documentation list is mapped to its first dependency other than
    // "inetcore". For example, dependencies ["inetcore", "helpdesk"] give "helpdesk", and anything
    // not in the list falls back to "reporting".
    if( !DOCUMENTATION_PLUGIN_IDS.contains( serverPluginId ) )
    {
      // find out for which documentation plugin this plugin write the documentation
      // sort out 'inetcore'
      serverPluginId = ServerPluginManager.getInstance()
                                          .getPluginDescription( serverPluginId )
                                          .getDependencyIds()
                                          .stream()
                                          .filter( id -> !"inetcore".equals( id ) )
                                          .findFirst()
                                          .orElse( null );
      if( serverPluginId == null || !DOCUMENTATION_PLUGIN_IDS.contains( serverPluginId ) )
      {
        serverPluginId = DOCUMENTATION_PLUGIN_IDS.get( 0 );
      }
    }
    keys.put( "meta_tags", alternativeLanguages.toString() );
    // The canonical link is the documentation base URL, then the plugin id, then "/help/", then
    // the key-and-title suffix, and it is HTML-encoded.
    String canonicalHelpUrl = baseUrl + serverPluginId + "/help/";
    keys.put( "link_canonical", StringFunctions.encodeHTML( canonicalHelpUrl + keyTitleBuilder.toString() ) );
    return keys;
  }

}
