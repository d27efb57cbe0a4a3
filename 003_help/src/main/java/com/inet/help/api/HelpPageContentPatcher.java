package com.inet.help.api;

import com.inet.annotations.InternalApi;
import com.inet.help.content.merge.HtmlDocuments;
import com.inet.plugin.help.HelpAdminBackdoor;

import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@InternalApi
public class HelpPageContentPatcher
{

  private final HelpAdminBackdoor helpAdmin;

  /**
   * This class is a convenience class only. It allows loading and patching a help page.
   *
   * @param helpAdmin the HelpAdminBackdoor to load the content from
   * @throws IllegalArgumentException in case helpAdmin is null
   */
  public HelpPageContentPatcher( HelpAdminBackdoor helpAdmin )
  {
    if( helpAdmin == null )
    {
      throw new IllegalArgumentException( "helpAdmin must not be null" );
    }
    this.helpAdmin = helpAdmin;
  }

  /**
   * Returns the content of the help page with the provided {@code locale} and {@code key} in the provided
   * {@code locale} patched with the given {@code baseURL}.
   *
   * @param locale the locale the help page to load should be in
   * @param key the key of the help page to load
   * @param baseURL the base URL of the server, e.g. http://localhost:8080/ReportServer
   * @return the patched content or null if the help page could not be found
   * @throws Exception in case the help page could not be loaded
   * @throws IllegalArgumentException in case locale, key or baseURL are null
   */
  public String getPatchedHelpPageContent( Locale locale, String key, boolean advanced, String baseURL )
      throws Exception
  {
    Document document = getPatchedHelpPageDocument( locale, key, advanced, baseURL );
    return document == null ? null : HtmlDocuments.serializeHtml( document );
  }

  /**
   * Returns the content of the help page with the provided {@code locale} and {@code key} in the provided
   * {@code locale} patched with the given {@code baseURL}.
   *
   * @param locale the locale the help page to load should be in
   * @param key the key of the help page to load
   * @param baseURL the base URL of the server, e.g. http://localhost:8080/ReportServer
   * @return the patched document or null if the help page could not be found
   * @throws Exception in case the help page could not be loaded
   * @throws IllegalArgumentException in case locale, key or baseURL are null
   */
  public Document getPatchedHelpPageDocument( Locale locale, String key, boolean advanced, String baseURL )
      throws Exception
  {
    // A null baseURL throws here, before any page content is loaded.
    baseURL = toHelpBaseURLImpl( baseURL );
    String content = getPatchedHelpPageContent( locale, key, advanced );
    if( content == null )
    {
      return null;
    }
    Document doc = HtmlDocuments.parseHtml( content );
    Element head = doc.head();
    Element body = doc.body();

    head.prepend( String.format( "<base href=\"%s\" remotehref=\"%s\" publichref=\"\" privatehref=\"%s\">", baseURL,
                                 baseURL, baseURL ) );
    // stylesheet of the remote GUI
    head.appendElement( "link" ).attr( "rel", "stylesheet" ).attr( "href", "weblib/remotegui.styles.css" );
    // The body id is set after parsing, so it replaces any id the page already had.
    body.attr( "id", "helpFrame" );

    return doc;
  }

  /**
   * @param locale a locale
   * @param key a help page key
   * @return the unpatched content from the help page. May be null
   */
  public String getPatchedHelpPageContent( Locale locale, String key, boolean advanced )
      throws Exception
  {
    if( locale == null )
    {
      throw new IllegalArgumentException( "locale must not be null" );
    }
    if( key == null )
    {
      throw new IllegalArgumentException( "key must not be null" );
    }
    // A null result, meaning the page is unknown, passes through unchanged to both callers above.
    return helpAdmin.getHelpPageContent( locale, key, advanced );
  }

  /**
   * Converts a normal base URL (e.g. http://localhost:8080/ReportServer) into a help base URL (e.g.
   * 'http://localhost:8080/ReportServer/help/').
   *
   * @param baseURL normal base URL
   * @return help base URL
   * @throws IllegalArgumentException in case baseURL is null
   */
  public static String toHelpBaseURL( String baseURL )
  {
    if( baseURL == null )
    {
      throw new IllegalArgumentException( "baseURL must not be null" );
    }
    if( !baseURL.endsWith( "/" ) )
    {
      baseURL += "/";
    }

    return baseURL + "help/";
  }

  /**
   * Instance variant of {@link #toHelpBaseURL(String)}.
   *
   * @param baseURL normal base URL
   * @return help base URL
   */
  public String toHelpBaseURLImpl( String baseURL )
  {
    return HelpPageContentPatcher.toHelpBaseURL( baseURL );
  }

}
