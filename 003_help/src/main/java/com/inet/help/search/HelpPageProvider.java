package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.help.model.InternalHelpPage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Provides the Help pages and their contents for a user locale
 *
 */
public class HelpPageProvider
{

  /** the locale for getting the correct content and title of the help pages */
  private Locale locale;

  /** the source of the help pages */
  private HelpManager helpSource;


  /**
   * @param locale See {@link #locale}
   * @param helpSource See {@link #helpSource}
   */
  public HelpPageProvider( Locale locale, HelpManager helpSource )
  {
    this.helpSource = helpSource;
    // A null locale is rejected here, so getPages and getContent never pass null as the locale to
    // the help source.
    if( locale == null )
    {
      throw new IllegalArgumentException( "given user locale must not be null" );
    }
    this.locale = locale;
  }

  /**
   * Returns the root Help pages of the current {@link #locale user locale}.
   *
   * @return list of the root Help pages for the current {@link #locale user
   *         locale}
   */
  public List<InternalHelpPage> getPages()
  {
    return helpSource.getRootHelpPagesFor( locale );
  }

  /**
   * get content of given Help page in current {@link #locale user locale}.
   *
   * @param url URL of the page
   * @return the content
   * @throws IOException if content cannot be fetched
   */
  public String getContent( String url ) throws IOException
  {
    if( url == null )
    {
      throw new IllegalArgumentException( "given url must not be null" );
    }
    // HelpSearchCache passes the page key, not the page URL, as this argument.
    return helpSource.getHelpPageContent( locale, url, true );
  }

}
