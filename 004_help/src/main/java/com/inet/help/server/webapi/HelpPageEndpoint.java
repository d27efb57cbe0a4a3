/*
 * Serves help pages over the web API. A static call lists the root pages of the thread's client
 * locale as descriptions. A key is resolved to an instance holding the page key, display name and
 * URL as readable fields. Each content request reads the page body again and returns it either as
 * HTML or as Markdown converted from that HTML. The help manager is fetched from the plugin
 * manager on every call rather than cached.
 */
package com.inet.help.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.help.HelpManager;
import com.inet.help.api.model.HelpPageDescription;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.htmlengine.api.markdown.Html2MarkDown;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@ApiEndpoint( path = "/help/pages", title = "Help Pages" )
@InternalApi
public final class HelpPageEndpoint
{
  @Get
  private String key;

  @Get
  private String title;

  @Get
  private @Nullable String url;

  private HelpPageEndpoint( @Nonnull InternalHelpPage helpPage, @Nonnull HelpManager helpAdmin )
  {
    this.key = helpPage.getKey();
    // The title comes from the help manager's display name, not from the page object.
    this.title = helpAdmin.getPageDisplayName( helpPage );
    this.url = helpPage.getUrl();
  }

  @Get
  public static @Nonnull List<HelpPageDescription> list()
  {
    var pages = helpAdmin().getRootHelpPages( ClientLocale.getThreadLocale() );
    var descs = new ArrayList<HelpPageDescription>();
    for( var page : pages )
    {
      descs.add( HelpPageFunctions.convertHelpPagesToDescriptions( page ));
    }
    return descs;
  }

  @Resolve
  public static @Nullable HelpPageEndpoint resolve( @Nonnull String key )
  {
    HelpManager helpAdmin = helpAdmin();
    InternalHelpPage helpPage = helpAdmin.getPage( ClientLocale.getThreadLocale(), key );
    return helpPage == null ? null : new HelpPageEndpoint( helpPage, helpAdmin );
  }

  @Action( path = "content", method = ApiHttpMethod.GET, produces = "text/markdown" )
  public @Nonnull String getMarkdownContent()
  {
    String content = getHelpPageContent();
    // A page without content gives an empty string in both formats instead of null.
    return content == null ? "" : new Html2MarkDown().convert( content );
  }

  @Action( path = "content", method = ApiHttpMethod.GET, format = "html", produces = "text/html" )
  public @Nonnull String getHtmlContent()
  {
    String content = getHelpPageContent();
    return content == null ? "" : content;
  }

  private @Nullable String getHelpPageContent()
  {
    // Content is looked up by key under the current thread's locale, not cached in the instance.
    return helpAdmin().getHelpPageContent( ClientLocale.getThreadLocale(), key );
  }

  private static @Nonnull HelpManager helpAdmin()
  {
    return (HelpManager)ServerPluginManager.getInstance().getSingleInstance( HelpAdminBackdoor.class );
  }
}
