package com.inet.help.api;

import com.inet.annotations.InternalApi;
import com.inet.help.content.merge.HtmlParsing;
import com.inet.plugin.help.HelpAdminBackdoor;

import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Provides access to one pages content and patches it if required so that it may be shown directly to the user.
 */
@InternalApi
public class HelpPageContentPatcher
{

  private final HelpAdminBackdoor helpAdmin;

  /**
   * Creates a {@link HelpPageContentPatcher}.
   *
   * @param helpAdmin must not be null.
   */
  public HelpPageContentPatcher( HelpAdminBackdoor helpAdmin )
  {
    // Checked eagerly so a missing admin fails at construction rather than on the first page
    // request.
    if( helpAdmin == null )
    {
      throw new IllegalArgumentException( "helpAdmin must not be null" );
    }
    this.helpAdmin = helpAdmin;
  }

  /**
   * Returns a patched version of the help page content for the given locale and page key.
   * Patching consists of prepending a <code>&lt;base/&gt;</code> element with the href
   * <code><i>baseURL</i>help/</code> and appending a weblib CSS link in the <code>&lt;head/&gt;</code> element,
   * and setting the id of the body.
   *
   * @param locale the help page's {@link Locale}.
   * @param key key of the page.
   * @param advanced passed on to {@link HelpAdminBackdoor#getHelpPageContent(Locale, String, boolean)}
   * @param baseURL the base URL, you can use <code>getClientData().getModuleURL()</code>
   * @return patched content
   * @throws Exception if something unexpected happened
   * @see HelpAdminBackdoor#getHelpPageContent(Locale, String, boolean)
   */
  public String getPatchedHelpPageContent( Locale locale, String key, boolean advanced, String baseURL )
    throws Exception
  {
    // Computed first, so a null baseURL throws even for a page whose content is null.
    String helpBase = toHelpBaseURL( baseURL );
    String content = getPatchedHelpPageContent( locale, key, advanced );

    // Null content is passed through as null without parsing.
    if( content == null )
    {
      return null;
    }

    Document document = HtmlParsing.parseHtml( content );
    Element head = document.head();
    Element body = document.body();
    // Prepended so the base element precedes every other head element and all relative links
    // resolve against helpBase. publichref is left empty.
    head.prepend( String
            .format( "<base href=\"%s\" remotehref=\"%s\" publichref=\"\" privatehref=\"%s\">",
                     helpBase, helpBase, helpBase ) );
    head.appendElement( "link" ).attr( "rel", "stylesheet" ).attr( "href", "weblib/remotegui.styles.css" );
    body.attr( "id", "helpFrame" );

    return HtmlParsing.toHtml( document );
  }

  /**
   * Returns the help page content for the given locale and page key.
   *
   * @param locale the help page's {@link Locale}.
   * @param key key of the page.
   * @param advanced passed on to {@link HelpAdminBackdoor#getHelpPageContent(Locale, String, boolean)}
   * @return the page content
   * @throws Exception if something unexpected happened
   * @see HelpAdminBackdoor#getHelpPageContent(Locale, String, boolean)
   */
  public String getPatchedHelpPageContent( Locale locale, String key, boolean advanced )
    throws Exception
  {
    // A null locale or key is rejected before the backdoor is called.
    if( locale == null )
    {
      throw new IllegalArgumentException( "locale must not be null" );
    }
    if( key == null )
    {
      throw new IllegalArgumentException( "key must not be null" );
    }
    return helpAdmin.getHelpPageContent( locale, key, advanced );
  }

  /**
   * Transforms an URL location of a server to the base URL for every help page.
   *
   * @param baseURL the location to the server
   * @return the help base URL, the given location followed by "help/"
   */
  public static String toHelpBaseURL( String baseURL )
  {
    if( baseURL == null )
    {
      throw new IllegalArgumentException( "baseURL must not be null" );
    }
    if( !baseURL.endsWith( "/" ) )
    {
      baseURL = baseURL + '/';
    }
    return baseURL + "help" + '/';
  }
}
