package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.help.model.InternalHelpPage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Provider for all data needed for help search.
 */
public class HelpPageProvider
{
  private Locale locale;

  private HelpManager helpManager;

  /**
   * Create new provider with given user locale.
   * 
   * @param locale user locale.
   * @param helpManager the manager of the help pages
   */
  public HelpPageProvider( java.util.Locale locale, HelpManager helpManager )
  {
    this.helpManager = helpManager;
    // Only a null locale is rejected; helpManager is not checked.
    if( locale == null )
    {
      throw new IllegalArgumentException( "given user locale must not be null" );
    }
    this.locale = locale;
  }

  /**
   * Return root help pages for users locale.
   * 
   * @return the list of root pages
   * @see com.inet.help.HelpManager#getRootPagesForLocale(java.util.Locale)
   */
  public List<InternalHelpPage> getPages()
  {
    // Always the locale-specific root pages for the locale fixed at construction.
    return helpManager.getRootPagesForLocale( locale );
  }

  /**
   * Return the text for a site with given url plus locale.
   * 
   * @param url url of the page, corresponds to property <code>key</code> in {@link InternalHelpPage}.
   * @return plain text
   * @throws IOException from {@link HelpManager#getHelpPageText(String, java.util.Locale)}
   */
  public String getPageContent( String url ) throws IOException
  {
    // The URL is the page key. A null key is rejected here rather than passed to the manager.
    if( url == null )
    {
      throw new IllegalArgumentException( "given url must not be null" );
    }
    return helpManager.getHelpPageText( url, locale );
  }

}
