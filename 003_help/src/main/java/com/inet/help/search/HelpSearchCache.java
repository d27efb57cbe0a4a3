package com.inet.help.search;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Provides access to all help pages of given user (given by user locale) for
 * the quick search
 */
public class HelpSearchCache implements SearchDataCache<InternalHelpPage>
{

  /**
   * entries of the pages, where the key is the page of the entry
   */
  private Map<InternalHelpPage, PageEntry> entries;

  /**
   * build the entries from all pages of the given provider. The cache can be
   * initialized only once.
   *
   * @param help knows all accessible pages and the contents of the given user
   *          in current user account scope
   */
  public void init( HelpPageProvider help )
  {
    if( entries != null )
    {
      throw new IllegalStateException( "cache can be initialized only once" );
    }
    if( help == null )
    {
      throw new IllegalArgumentException( "given help page provider must not be null" );
    }
    // The map is created before the pages are added, so the cache counts as initialized even when
    // the help has no pages; an empty help then iterates nothing.
    entries = new HashMap<>();
    addPages( help.getPages(), help );
  }

  /**
   * Walks the page tree depth first, parent before children; a null page is skipped together with
   * its whole subtree.
   */
  private <T extends HelpPage> void addPages( List<T> pages,
                                              HelpPageProvider help )
  {
    for( HelpPage page : pages )
    {
      if( page != null )
      {
        // Assumes every page in the tree is an InternalHelpPage; any other HelpPage fails here
        // with a ClassCastException.
        addPage( (@Nonnull InternalHelpPage)page, help );
        // Children are still visited when addPage skipped this page as alternative or untitled.
        addPages( page.getChildPages(), help );
      }
    }
  }

  /**
   * Only non-alternative pages with a non-empty title get an entry. The content is not fetched
   * here but by the supplier on first access.
   */
  private void addPage( InternalHelpPage page,
                        HelpPageProvider help )
  {
    if( page.isAlternative() )
    {
      return;
    }
    String title = resolveTitle( page );
    if( title.isEmpty() )
    {
      return;
    }
    // A page equal to one already present replaces that entry.
    entries.put( page, new PageEntry( title, () -> {
      // The content is read under a privileged scope that try-with-resources closes after each
      // fetch.
      try( UserAccountScope scope = UserAccountScope.createPrivileged() )
      {
        String content = help.getContent( page.getKey() );
        return content;
      }
      catch( IOException | IllegalStateException e )
      {
        // A failed fetch yields null, which PageEntry stores as empty content, so the page stays
        // searchable by its title only.
        return null;
      }
    } ) );
  }

  private String resolveTitle( InternalHelpPage page )
  {
    String title = page.getTitle();
    if( title == null || title.trim().isEmpty() )
    {
      HelpServerPlugin.LOGGER.warn( String.format( "[Search] The Page %s has no title - will generate one from the file name", page.getKey() ) );
      // Falls back to the file name, for example "help/setup.html" gives "setup"; if that is empty
      // too, addPage skips the page.
      title = fileNameFromUrl( page.getUrl() );
    }
    return title.trim();
  }

  /**
   * extract the filename of a url
   *
   * @param url the url
   * @return the filename without the extension
   */
  private String fileNameFromUrl( String url )
  {
    if( url != null )
    {
      int s = url.lastIndexOf( '/' );
      int e = url.lastIndexOf( '.' );
      // s < e makes sure the dot lies in the last path segment: "a.b/c" yields "" instead of a
      // wrong substring.
      if( s != -1 && e != -1 && s < e )
      {
        return url.substring( s + 1, e );
      }
    }
    return "";
  }

  /**
   * @see com.inet.search.SearchDataCache#iterator()
   */
  @Override
  @Nonnull
  public Iterator<InternalHelpPage> iterator()
  {
    checkInitialized();
    return entries.keySet().iterator();
  }

  /**
   * Returns the searchable fields of the given page.
   *
   * @param page the page
   * @return the fields title, page content and keywords
   */
  public Map<String, Object> getFields( @Nonnull InternalHelpPage page )
  {
    checkInitialized();
    // An unknown page throws IllegalStateException, so this method never returns null.
    checkContains( page );
    PageEntry entry = entries.get( page );
    Objects.requireNonNull( entry );
    Map<String, Object> map = new HashMap<>();
    map.put( "Title", entry.getTitle() );
    // Reading the plain text and keywords triggers the lazy content load of the entry on first
    // use.
    map.put( "PageContent", entry.getPlainText() );
    map.put( "Keywords", entry.getKeywords() );
    return map;
  }

  /**
   * @see com.inet.search.SearchDataCache#addChangeListener(com.inet.search.SearchDataCacheChangeListener)
   */
  @Override
  public void addChangeListener( SearchDataCacheChangeListener<InternalHelpPage> listener )
  {

  }

  /**
   * @see com.inet.search.SearchDataCache#removeChangeListener(com.inet.search.SearchDataCacheChangeListener)
   */
  @Override
  public void removeChangeListener( SearchDataCacheChangeListener<InternalHelpPage> listener )
  {

  }

  /*
   * asserts
   */

  /**
   * @throws IllegalStateException if cache is not initialized
   *           {@link #entries} != null
   */
  private void checkInitialized()
  {
    if( entries == null )
    {
      throw new IllegalStateException( "cache is not initialized" );
    }
  }

  /**
   * assert cache contains entry for given page
   *
   * @param page the page of the entry
   * @throws IllegalStateException if cache does not contain entry for
   *           given page
   */
  private void checkContains( InternalHelpPage page )
  {
    if( !entries.containsKey( page ) )
    {
      throw new IllegalStateException( "cache does not contain entry for given id: " + page.toString() );
    }
  }


  /**
   * @see com.inet.search.SearchDataCache#getCacheEntry(java.lang.Object)
   */
  @Override
  public Map getCacheEntry( @Nonnull Object id )
  {
    // Any id that is not an InternalHelpPage fails with a ClassCastException.
    return getFields( (InternalHelpPage)id );
  }
}
