package com.inet.help.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.help.HelpManager;
import com.inet.help.api.model.HelpPageList;
import com.inet.help.model.HelpSearchServiceResult;
import com.inet.help.service.HelpPageSearch;
import com.inet.help.service.HelpPageTreeBuilder;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Get;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * REST API endpoint at root path "/help".
 * <p>
 * Provides GET "/help" to compile a list of all help pages or a filtered viewpoint thereof.
 * <p>
 * Provides GET and POST "/help/search" to search for pages matching a given query or filtered viewpoint thereof.
 */
@ApiEndpoint( path = "/help", title = "Help" )
@InternalApi
public final class HelpApiEndpoint
{
  /**
   * Returns a list of hierarchically ordered help pages to client.
   *
   * @return a list of hierarchically ordered page descriptions
   */
  @Get
  public static @Nonnull HelpPageList getOverview()
  {
    // The tree depends on whether the "reporting" plugin is loaded and on the calling thread's
    // client locale. It waits for the locale's search index, which a web API client has not started by opening a page.
    helpAdmin().initSearch( ClientLocale.getThreadLocale() );
    return HelpPageTreeBuilder.build( helpAdmin(), ClientLocale.getThreadLocale(), isReporting(), HelpPageTreeBuilder::pluginIdOf );
  }

  /**
   * Returns the result of searching for the given query at URL query param <code>query</code>.
   *
   * @param query the query to search for
   * @param limit the maximum number of matches
   * @return the list of matching pages
   */
  @Action( path = "search", method = ApiHttpMethod.GET )
  public static @Nonnull HelpSearchServiceResult search( @Nullable String query, @Nullable Integer limit )
  {
    // The GET variant delegates to the POST variant so both share the same limit handling.
    return search( new HelpSearchRequest( query, limit ) );
  }

  /**
   * Returns the result of searching for the given query in the request body.
   *
   * @param request a searching configuration object
   * @return the list of matching pages
   */
  @Action( path = "search", method = ApiHttpMethod.POST )
  public static @Nonnull HelpSearchServiceResult search( @Nonnull HelpSearchRequest request )
  {
    Integer limit = request.limit();
    // A missing limit is passed to HelpPageSearch as 0.
    int searchLimit = limit == null ? 0 : limit.intValue();
    return HelpPageSearch.search( helpAdmin(), ClientLocale.getThreadLocale(), request.query(), searchLimit );
  }

  private static @Nonnull HelpManager helpAdmin()
  {
    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    // The single HelpAdminBackdoor instance is cast to HelpManager. It is looked up on every call,
    // not cached.
    return (HelpManager)pluginManager.getSingleInstance( HelpAdminBackdoor.class );
  }

  private static boolean isReporting()
  {
    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    // Reporting is detected only by the loaded plugin id "reporting".
    return pluginManager.isPluginLoaded( "reporting" );
  }

  /**
   * A configuration object just containing a query and a limit.
   *
   * @param query the query to search for
   * @param limit the maximum number of matches
   */
  @JsonData
  public record HelpSearchRequest( @Nullable String query, @Nullable Integer limit )
  {
  }
}
