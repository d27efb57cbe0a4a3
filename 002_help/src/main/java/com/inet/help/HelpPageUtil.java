package com.inet.help;

import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.util.List;

/**
 * Utility class for help pages.
 */
public class HelpPageUtil
{

  /**
   * Merges two lists of {@link InternalHelpPage}.
   *
   * @param overridingPages the pages whose titles and URLs override the original ones
   * @param originalPages must not be null
   * @return the {@link List} with merged content
   */
  public static List<InternalHelpPage> mergePages( List<InternalHelpPage> overridingPages,
                                                   List<InternalHelpPage> originalPages )
  {
    // overridingPages must not be null either. The pages in originalPages are changed in place.
    for( InternalHelpPage page : overridingPages )
    {
      String key = page.getKey();
      // The key is looked up in the whole original tree, including alternative keys, so a child
      // page need not sit under the same parent.
      HelpPage currentPage = findPageByKey( key, originalPages );
      if( currentPage == null )
      {
        throw new IllegalStateException( String.format( "There is a page '%s' (URL=%s) which is available " +
          "for a specific locale, but it is not available " +
          "for the root-locale. This violates the contract that the root-locale must have all page-keys and the " +
          "specific locales may not add additional keys. This is necessary to make sure the ToC always has all " +
          "items for any supported or non-supported locale.", key, page.getUrl() ) );
      }
      // A null title or URL in the override keeps the original value.
      if( page.getTitle() != null )
      {
        currentPage.setTitle( page.getTitle() );
      }
      if( page.getUrl() != null )
      {
        currentPage.setUrl( page.getUrl() );
      }
      // Children are merged against the full original list, not against the children of
      // currentPage.
      mergePages( page.getChildPages(), originalPages );
    }

    return originalPages;
  }

  /**
   * Find a {@link InternalHelpPage} by page key inside a list of {@link InternalHelpPage}s.
   * 
   * @param key the page key
   * @param pageList the {@link List} of {@link InternalHelpPage} items to check
   * @return the {@link InternalHelpPage} instance or null, if there is none with the provided key
   */
  public static InternalHelpPage findPageByKey( String key, List<InternalHelpPage> pageList )
  {

    // Depth-first: a page's own key and alternative keys are checked before its children, and the
    // first match wins. getAlternativeKeys() and getChildPages() must not return null.
    for( InternalHelpPage internalHelpPage : pageList )
    {
      if( internalHelpPage.getKey().equals( key ) || internalHelpPage.getAlternativeKeys().contains( key ) )
      {
        return internalHelpPage;
      }

      InternalHelpPage byKey = findPageByKey( key, internalHelpPage.getChildPages() );
      if( byKey != null )
      {
        return byKey;
      }
    }

    return null;
  }

  /**
   * Creates the URL part of the form <code>/p/my-page</code> from the page title. If there is no title or the
   * generated part matches the key, an empty string is returned.
   * 
   * @param title the specified title from which the actual URL will be generated
   * @param key the key of the page to resolve the URL for
   * @return the URL part for the title or an empty string
   */
  public static String toPageUrl( String title, String key )
  {
    if( title == null )
    {
      return "";
    }
    String pageTitle = title;
    if( pageTitle == null || pageTitle.length() == 0 )
    {
      return "";
    }
    String id = pageTitle;
    // replace all other characters with a dash:
    id = id.replaceAll( "[^a-zA-Z0-9]", "-" );
    id = id.toLowerCase();
    // never multiple occurrences, no leading or trailing dashes:
    id = id.replaceAll( "-+", "-" );
    id = id.replaceAll( "^-+", "" );
    id = id.replaceAll( "-+$", "" );
    if( id.equalsIgnoreCase( key ) )
    {
      // the title matches the key, so no additional URL part is needed
      return "";
    }
    // E.g. key "setup" with title "Set Up": the slug "set-up" without dashes equals the key, so no
    // URL part is added.
    if( id.replace( "-", "" ).equalsIgnoreCase( key ) )
    {
      // the title without dashes matches the key, so no additional URL part is needed
      return "";
    }

    return "/p/" + id;
  }
}
