package com.inet.help.search;

import com.inet.cache.MemoryStoreMap;
import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.content.processing.osslicenses.LicenseListProcessor;
import com.inet.help.model.InternalHelpPage;
import com.inet.search.DisplayNameCustomizer;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SearchResultEntryAdjuster;
import com.inet.search.index.SearchTagProvider;
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the {@link IndexSearchEngine}s for different locales
 */
public class HelpSearchManager
{
  /**
   * Static, so all HelpSearchManager instances share the engines per help locale, and resetSearch
   * on any of them clears all.
   */
  private static final MemoryStoreMap<Locale, CacheEngineHolder> cache = new MemoryStoreMap<>( 3600, true );
  private final HelpManager source;

  private ResultLineFactory resultLineFactory;

  private DisplayNameCustomizer displayNameCustomizer;

  /**
   * @param source {@link #source}
   */
  public HelpSearchManager( HelpManager source )
  {
    this.source = source;
    // Result lines show only the matched field value, not the field name.
    this.resultLineFactory = new DefaultResultLineFactory()
    {

      /**
       * Returns only the value without the field name.
       */
      @Override
      protected String combineFieldNameWithValue( String fieldName, String fieldValue, @Nullable SearchTagProvider tagProvider )
      {
        return fieldValue;
      }
    };
    this.displayNameCustomizer = new HelpDisplayNameCustomizer();
  }

  /**
   * Execute the given search
   *
   * @param queryString user input search string
   * @param userLocale locale of the user
   * @return a result object with information about terms in the query
   */
  public HelpSearchResult2 search( String queryString, Locale userLocale )
  {
    // Builds the engine synchronously if none is cached for this help locale.
    CacheEngineHolder holder = getHolder( userLocale );
    IndexSearchEngine engine = holder.engine;
    SearchCommand command = new TextSearchCommandBuilder( engine, queryString ).build( userLocale );
    int counter = 0;
    // Waits at most 1000 polls of 10 ms, about 10 seconds, for a running reindex and then searches
    // anyway; an interrupt ends the wait early.
    while( counter < 1000 && engine.isReindexRunning() )
    {
      try
      {
        Thread.sleep( 10 );
        counter++;
      }
      catch( InterruptedException e )
      {
        break;
      }
    }
    SearchResult innerResult = engine.search( command );
    List<SearchResultEntry<InternalHelpPage>> searchResult = innerResult.getEntries();
    // Uses the cache stored together with the engine, so the fields come from the same page set
    // the engine indexed.
    HelpSearchCache helpCache = holder.cache;
    // All expressions of the command are combined into one AND expression, used both by the
    // adjuster and for the term list below.
    AndSearchExpression andExp = new AndSearchExpression();
    andExp.addAll( command.getSearchExpression() );
    SearchResultEntryAdjuster sra = new SearchResultEntryAdjuster( resultLineFactory, displayNameCustomizer, engine, andExp );
    List<SearchResultEntry<InternalHelpPage>> list = new ArrayList<>();
    for( SearchResultEntry<InternalHelpPage> searchResultEntry : searchResult )
    {
      Map<String, Object> fields = helpCache.getFields( searchResultEntry.getId() );
      if( fields != null )
      {
        sra.processEntry( searchResultEntry, fields );
        list.add( searchResultEntry );
      }
    }


    // Sorted by the natural order of SearchResultEntry.
    Collections.sort( list );

    // The result is marked partial if the engine said so or if entries were dropped for lack of
    // fields.
    HelpSearchResult2 searchResult2 = new HelpSearchResult2( new SearchResult<InternalHelpPage>( list, innerResult.isPartialResult()
                                                                                                              || (searchResult.size() > list.size()) ) );
    Iterator<SearchExpression> iterator = andExp.iterator();
    while( iterator.hasNext() )
    {
      SearchExpression expression = iterator.next();
      // Only conditions with a non-null right operand become terms; other expression types are
      // left out.
      if( expression instanceof SearchCondition )
      {
        Object rightOperand = ((SearchCondition)expression).getRightOperand();
        if( rightOperand != null )
        {
          searchResult2.addTerm( rightOperand.toString(), ((SearchCondition)expression).getOperator() );
        }
      }
    }
    return searchResult2;
  }

  /**
   * Loads the open source licenses and the IndexSearchEngine for the locale of
   * the given user asynchronously, if the engine is not cached yet.
   *
   * @param userLocale the locale of the user
   */
  public void preload( @Nonnull Locale userLocale )
  {
    // Several user locales can map to one help locale and then share one engine.
    final Locale locale = source.getLocaleFor( userLocale );
    // This check is not locked, so two calls may both start loader threads; getEngine then returns
    // the engine that is already cached.
    if( cache.containsKey( locale ) )
    {
      return;
    }
    Thread loadLicences = new Thread( "Init Help Open Source Licenses " + locale )
    {
      @Override
      public void run()
      {
        new LicenseListProcessor().getLicensesHtml( locale );
      }
    };
    // Daemon threads, so a pending preload does not keep the JVM running.
    loadLicences.setDaemon( true );
    loadLicences.start();

    Thread loadEngine = new Thread( "Init Help Index " + locale )
    {
      @Override
      public void run()
      {
        getEngine( userLocale );
      }
    };
    loadEngine.setDaemon( true );
    loadEngine.start();
  }

  /**
   * Clears all cached search engines, so they are created again on next
   * request
   */
  public void resetSearch()
  {
    // Clears the engines of all locales; the next getEngine call builds them again.
    cache.clear();
  }

  /**
   * Get the IndexSearchEngine of requested locale. If it does not exist, a new
   * one will be created.
   *
   * @param userLocale the locale of the user
   * @return the already existing or new created IndexSearchEngine with the
   *         entries of related locale
   */
  public IndexSearchEngine<InternalHelpPage> getEngine( Locale userLocale )
  {
    if( userLocale == null )
    {
      throw new IllegalArgumentException( "given user locale must not be null" );
    }
    Locale locale = source.getLocaleFor( userLocale );
    // Serializes creation across all managers, since the cache is shared, so concurrent callers for
    // the same locale build only one engine.
    synchronized( HelpSearchManager.class )
    {
      return createEngine( locale );
    }
  }

  /**
   * Like {@link #getEngine(Locale)}, but returns the holder with the engine and its cache.
   *
   * @param userLocale the locale of the user
   * @return the holder
   */
  private CacheEngineHolder getHolder( Locale userLocale )
  {
    if( userLocale == null )
    {
      throw new IllegalArgumentException( "given user locale must not be null" );
    }
    Locale locale = source.getLocaleFor( userLocale );
    synchronized( HelpSearchManager.class )
    {
      return createHolder( locale );
    }
  }

  /**
   * Get the cache of requested locale. If cache not exist, a new empty one is
   * returned.
   *
   * @param userLocale the locale of the user
   * @return the already existing or new created HelpSearchCache with the
   *         entries of related locale
   */
  @Nonnull()
  public HelpSearchCache getCache( Locale userLocale )
  {
    if( userLocale == null )
    {
      throw new IllegalArgumentException( "given user locale must not be null" );
    }
    Locale locale = source.getLocaleFor( userLocale );
    CacheEngineHolder holder = cache.get( locale );
    if( holder != null )
    {
      return holder.cache;
    }
    else
    {
      // The new cache is not initialized: iterator and getFields on it throw
      // IllegalStateException.
      return new HelpSearchCache();
    }
  }

  /**
   * Create a IndexSearchEngine with the entries of requested locale, if it is
   * not cached yet. The HelpSearchCache is also created and initialized with
   * the pages of this locale.
   *
   * @param currentLocale the help locale
   * @return the engine
   */
  private IndexSearchEngine<@Nonnull InternalHelpPage> createEngine( Locale currentLocale )
  {
    return createHolder( currentLocale ).engine;
  }

  /**
   * Like {@link #createEngine(Locale)}, but returns the holder with the engine and its cache.
   *
   * @param currentLocale the help locale
   * @return the holder
   */
  private CacheEngineHolder createHolder( Locale currentLocale )
  {
    CacheEngineHolder holder = cache.get( currentLocale );
    if( holder != null )
    {
      return holder;
    }
    final HelpSearchCache newCache = new HelpSearchCache();
    IndexSearchEngine<InternalHelpPage> searchEngine = new IndexSearchEngine<InternalHelpPage>( null,
                                                                                                null,
                                                                                                false,
                                                                                                InternalHelpPage.class,
                                                                                                false );
    try
    {
      TextSearchTokenizerWithoutNormalize tagTokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
      // The tag names must match the keys HelpSearchCache.getFields puts into its field map.
      searchEngine.addTag( new SearchTag( "Title",
                                          tagTokenizer,
                                          100, () -> HelpServerPlugin.MSG.getMsg( "search.tag.title" ) ) );
      searchEngine.addTag( new SearchTag( "PageContent",
                                          tagTokenizer,
                                          50, () -> HelpServerPlugin.MSG.getMsg( "search.tag.pagecontent" ) ) );
      searchEngine.addTag( new SearchTag( "Keywords",
                                          tagTokenizer,
                                          10, () -> HelpServerPlugin.MSG.getMsg( "search.tag.keyword" ) ) );
      HelpPageProvider provider = new HelpPageProvider( currentLocale, source );
      newCache.init( provider );
      searchEngine.setData( newCache, 4 );
    }
    catch( IOException e )
    {
      // The engine is cached even after this error, so it is not rebuilt until the entry is reset
      // or evicted.
      HelpServerPlugin.LOGGER.error( e );
    }
    CacheEngineHolder newHolder = new CacheEngineHolder( newCache, searchEngine );
    cache.put( currentLocale, newHolder );
    return newHolder;
  }

  /**
   * Holder to hold new created IndexSearchEngine with the related initialized
   * HelpSearchCache
   */
  private class CacheEngineHolder
  {

    private HelpSearchCache cache;

    private IndexSearchEngine<InternalHelpPage> engine;

    /**
     * @param cache {@link #cache}
     * @param engine {@link #engine}
     */
    private CacheEngineHolder( HelpSearchCache cache, IndexSearchEngine<InternalHelpPage> engine )
    {
      super();
      this.cache = cache;
      this.engine = engine;
    }
  }

}
