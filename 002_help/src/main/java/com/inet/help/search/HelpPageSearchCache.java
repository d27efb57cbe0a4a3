/*
 * Holds a fixed, precomputed set of search fields for the help pages of one locale. initialize
 * must be called exactly once before any other access. It walks the page tree from a
 * HelpPageProvider and stores a title and plain content for each indexable page. Later reads only
 * serve those entries, under the "Title" and "PageContent" field names that the search tags use.
 */
package com.inet.help.search;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fixed cache with data fields for search.
 * 
 * @see com.inet.search.SearchDataCache
 */
public class HelpPageSearchCache implements SearchDataCache<InternalHelpPage>
{

  /**
   * Null until initialize runs; both the once-only guard and checkInitialized rely on that.
   */
  private Map<InternalHelpPage, SearchEntry> entries;

  /**
   * Initialize the cache. The data from given provider is collected immediately.
   * 
   * @param provider search data provider
   */
  public void initialize( HelpPageProvider provider )
  {
    if( entries != null )
    {
      throw new IllegalStateException( "cache can be initialized only once" );
    }
    if( provider == null )
    {
      throw new IllegalArgumentException( "given help page provider must not be null" );
    }
    entries = new HashMap<>();
    indexPages( provider.getPages(), provider );
  }

  private <T extends HelpPage> void indexPages( List<T> pages, HelpPageProvider provider )
  {
    for( HelpPage page : pages )
    {
      if( page != null )
      {
        indexPage( (InternalHelpPage)page, provider );
        // Children are indexed even when indexPage skipped their parent.
        indexPages( page.getChildPages(), provider );
      }
    }
  }

  private void indexPage( InternalHelpPage page, HelpPageProvider provider )
  {
    // Alternative pages are left out of the index.
    if( page.isAlternative() )
    {
      return;
    }
    String title = getSearchTitle( page );
    if( title.isEmpty() )
    {
      // skip pages without a title
      return;
    }
    String content;
    try
    {
      content = provider.getPageContent( page.getKey() );
    }
    catch( IOException | IllegalStateException ex )
    {
      // A page whose content cannot be read is left out instead of failing the whole index.
      return;
    }
    entries.put( page, new SearchEntry( title, content ) );
  }

  /**
   * Determine the search title. Use the page title, alternatively generate from file name.
   */
  private String getSearchTitle( InternalHelpPage page )
  {
    String title = page.getTitle();
    // A blank or missing title falls back to the URL's file name without its extension. That name
    // may be empty, in which case indexPage skips the page.
    if( title == null || title.trim().isEmpty() )
    {
      HelpServerPlugin.LOGGER.warn(
          String.format( "[Search] The Page %s has no title - will generate one from the file name", page.getKey() ) );
      title = fileNameFromUrl( page.getUrl() );
    }
    return title.trim();
  }

  private String fileNameFromUrl( String url )
  {
    if( url != null )
    {
      int start = url.lastIndexOf( '/' );
      int end = url.lastIndexOf( '.' );
      // Example: "guide/intro.html" gives start 5 and end 11, and the result is "intro". In
      // "a.b/readme" the dot comes before the slash, so the result is "".
      if( start != -1 && end != -1 && start < end )
      {
        return url.substring( start + 1, end );
      }
    }
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<InternalHelpPage> iterator()
  {
    checkInitialized();
    return entries.keySet().iterator();
  }

  /**
   * Return the search fields of the given page.
   * 
   * @param id the page
   * @return the fields by tag name
   */
  public Map<String, Object> getEntryFields( InternalHelpPage id )
  {
    checkInitialized();
    // An unknown page throws IllegalStateException instead of returning null.
    checkEntryExists( id );
    SearchEntry searchEntry = entries.get( id );
    Map<String, Object> data = new HashMap<>();
    // These keys must match the tag names added in HelpSearchEngines.createEngine.
    data.put( "Title", searchEntry.getTitle() );
    data.put( "PageContent", searchEntry.getContent() );
    return data;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addChangeListener( SearchDataCacheChangeListener listener )
  {
    // data never change
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeChangeListener( SearchDataCacheChangeListener listener )
  {
    // data never change
  }

  private void checkInitialized()
  {
    if( entries == null )
    {
      throw new IllegalStateException( "cache is not initialized" );
    }
  }

  private void checkEntryExists( InternalHelpPage id )
  {
    if( !entries.containsKey( id ) )
    {
      throw new IllegalStateException( "cache does not contain entry for given id: " + id.toString() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map getCacheEntry( Object id )
  {
    return getEntryFields( (InternalHelpPage)id );
  }

}
