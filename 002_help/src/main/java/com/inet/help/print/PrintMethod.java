/*
 * Builds a PDF of help pages through the reporting engine and returns the parameters the client
 * needs to fetch it. printHelp picks either the single page for the requested key or the full tree
 * of root pages. It flattens that tree depth-first into parent/key/title rows and feeds them to a
 * report engine, together with prompts and a base URL that points back at the help servlet. The
 * engine is registered in the report cache under a key derived from export properties, so a later
 * request with the same properties reuses it instead of setting up a new one.
 */
package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.help.HelpPageUtil;
import com.inet.help.HelpServerPlugin;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Service method that creates the PDF print of the help pages.
 */
public class PrintMethod extends ServiceMethod<HelpPrintRequest, HelpPrintResponse>
{
  /**
   * Source of the page trees for the thread's client locale; set once in the constructor.
   */
  private final HelpManager helpManager;

  /**
   * Create a new instance.
   * 
   * @param helpManager the manager of the help pages
   */
  public PrintMethod( HelpManager helpManager )
  {
    this.helpManager = helpManager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "print";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object invoke( HttpServletRequest request, HttpServletResponse response, Object parameter1 )
      throws IOException
  {
    return printHelp( request, response, (HelpPrintRequest)parameter1 );
  }

  /**
   * Get the print page for a given or the current page.
   * 
   * @param req the servlet request
   * @param resp the servlet response
   * @param params the parameter for this method
   * @return the report parameter
   * @throws IOException if the rendering failed
   */
  public HelpPrintResponse printHelp( HttpServletRequest req, HttpServletResponse resp, HelpPrintRequest params )
      throws IOException
  {
    String pageKey = params.getHelpKey();
    List<InternalHelpPage> helpPages = helpManager.getRootHelpPages( ClientLocale.getThreadLocale() );
    String pageTitle = null; // if we use only a main page we set the title
    // With a key, the print is narrowed to that one page and its title becomes part of the file
    // name. Without one, the whole tree is printed and the first root page's key stands in for the
    // cache hash and the help link.
    if( pageKey != null && !pageKey.isEmpty() )
    {
      InternalHelpPage helpPage = HelpPageUtil.findPageByKey( pageKey, helpPages );
      // The key is not among the root help pages, so it is looked up again in the locale's root
      // pages. If it is missing there too, helpPages keeps that locale list and the whole list is
      // printed without a title.
      if( helpPage == null )
      {
        // find an alternative page
        helpPages = helpManager.getRootPagesForLocale( ClientLocale.getThreadLocale() );
        InternalHelpPage alternative = HelpPageUtil.findPageByKey( pageKey, helpPages );
        if( alternative != null )
        {
          helpPages = new ArrayList<>();
          helpPage = alternative;
          // Only key, URL and title are passed to the new page, so the alternative's children are
          // not taken from it.
          helpPages.add( new InternalHelpPage( helpPage.getKey(), helpPage.getUrl(), helpPage.getTitle() ) );
          pageTitle = alternative.getTitle();
        }
        else
        {
          // no page found for the key
          HelpServerPlugin.LOGGER.warn( "[Print] Cannot find page for key: " + pageKey );
        }
      }
      else
      {
        helpPages = new ArrayList<>();
        helpPages.add( helpPage );
        pageTitle = helpPage.getTitle();
      }
    }
    else
    {
      // Fails with IndexOutOfBoundsException when there are no root pages.
      pageKey = helpPages.get( 0 ).getKey();
    }
    // Rows are in the order parent, key, title, matching the column names given to setData below.
    List<Object[]> data = flattenPages( null, helpPages );
    // create report
    try
    {
      // Servlet path
      @SuppressWarnings("resource") HttpServletRequest originalReq = req;
      // Walks down the wrapper chain to the innermost request, so the address, port and paths are
      // the ones the container received.
      while( originalReq instanceof HttpServletRequestWrapper
             && ( (HttpServletRequestWrapper)originalReq ).getRequest() != null )
      {
        originalReq = (HttpServletRequest)( (HttpServletRequestWrapper)originalReq ).getRequest();
      }
      String url = originalReq.getRequestURI();
      String contextPath = originalReq.getContextPath();
      // For example, if the context path holds a space that the request URI carries in
      // percent-encoded form, the plain path is not a prefix of the URI, so the encoded form goes
      // into the base URL.
      if( !url.startsWith( contextPath ) )
      {
        // the request URI contains the context path in encoded form
        contextPath = EncodingFunctions.encodeUrlPath( contextPath );
      }
      // IPv6 support: strip the scope id and put the address in brackets
      String localAddr = originalReq.getLocalAddr();
      // A colon marks an IPv6 address. Any scope id after '%' is cut off and the rest is wrapped
      // in brackets so it can stand before ":port" in a URL.
      if( localAddr != null && localAddr.contains( ":" ) )
      {
        int scopeId = localAddr.indexOf( '%' );
        if( scopeId >= 0 )
          localAddr = localAddr.substring( 0, scopeId );
        localAddr = "[" + localAddr + "]";
      }
      String servletPath = originalReq.getScheme() + "://" + localAddr + ':'
                           + originalReq.getLocalPort() + contextPath + "/help" + '/';

      ServerPluginManager instance = ServerPluginManager.getInstance();
      ApplicationDescription application = instance.getSingleInstance( ApplicationDescription.class );
      String fileName = application.getApplicationName();
      if( pageTitle != null && !pageTitle.trim().isEmpty() )
      {
        fileName = fileName + " - " + pageTitle.trim();
      }

      Cache cache = Cache.getCache();

      Properties reportProperties = new Properties();
      reportProperties.setProperty( "export_fmt", "pdf" );
      reportProperties.setProperty( "locale", ClientLocale.getThreadLocale().toString() );
      reportProperties.setProperty( "report", PrintReportLocator.getReportUrl().getFile() );
      // Among the cache key properties, only the hash of the page key tells apart prints of
      // different pages for the same locale, report and file name.
      reportProperties.setProperty( "hash", "" + Objects.hashCode( pageKey ) );
      reportProperties.setProperty( "filename", fileName );
      reportProperties.setProperty( "disposition", "attachment" );
      ReportCacheKey reportParams = cache.createKey( reportProperties, null, req );
      // The engine is set up only on a cache miss. On a hit, the engine already stored under the
      // same key is used.
      if( !cache.exists( reportParams ) )
      {
        Engine reportEngine = new Engine( "pdf" );
        reportEngine.setReportFile( PrintReportLocator.getReportUrl() );

        // Every matching element in the first section of area 2 gets the servlet base URL built
        // above, so its links resolve against this server.
        for( Element element : reportEngine.getArea( 2 ).getSection( 0 ).getElements() )
        {
          if( element.getType() == 36 )
          {
            ( (FieldElement)element ).setBaseUrl( servletPath );
          }
        }

        reportEngine.getSummaryInfo().setReportTitle( fileName );
        // The column names must stay in step with the row layout that flattenPages produces.
        reportEngine.setData( Arrays.asList( "parent", "key", "title" ), data, false );
        reportEngine.setPrompt( "applicationName", application.getApplicationName() );
        reportEngine.setPrompt( "version", application.getVersion().toString() );
        // pageTitle is null when the whole tree is printed.
        reportEngine.setPrompt( "title", pageTitle );
        reportEngine.setPrompt( "helpPage", req.getRequestURL() + pageKey );
        cache.addEngine( reportEngine, reportParams );
      }
      // The client receives the relevant properties rather than the PDF itself, and can use them
      // to request the cached report.
      return new HelpPrintResponse( ReportKeyFactory.getRelevantParamsNoSort( reportProperties ) );
    }
    catch( ReportException e )
    {
      // Report errors reach the client as a message through ClientMessageException.
      throw new ClientMessageException( e.getLocalizedMessage() );
    }
  }

  /**
   * @param parent the key of the parent page or null
   * @param pages the pages to flatten
   * @return a data list for the report
   */
  private List<Object[]> flattenPages( @Nullable String parent, List<InternalHelpPage> pages )
  {
    // Pages are listed depth-first in pre-order: each page's row comes before the rows of its
    // descendants. Example: root A with child B gives [null, A, titleA] and then [A, B, titleB].
    List<Object[]> list = new ArrayList<>();
    for( InternalHelpPage page : pages )
    {
      Object[] data = new Object[3];
      list.add( data );
      data[0] = parent;
      data[1] = page.getKey();
      data[2] = page.getTitle();
      String myKey = page.getKey();
      list.addAll( flattenPages( myKey, page.getChildPages() ) );
    }
    return list;
  }

}
