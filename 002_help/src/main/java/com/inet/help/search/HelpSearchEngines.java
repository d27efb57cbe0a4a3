/*
 * Answers text searches over help pages, keeping one index engine per combined locale. The first
 * search for a locale builds its engine, which loads the title and content of every indexable page
 * through HelpPageSearchCache. Later searches for that locale reuse the same engine. Each result
 * carries the hits plus the parsed search conditions.
 */
package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.model.InternalHelpPage;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Searcher for help pages.
 */
public class HelpSearchEngines
{

  /**
   * Guarded by this. Entries are never removed, so pages are indexed once per locale for the life
   * of this object.
   */
  private final Map<Locale, IndexSearchEngine<InternalHelpPage>> enginesByLocale = new HashMap<>();

  private final HelpManager helpManager;

  /**
   * Create a new instance.
   * 
   * @param helpManager the manager of the help pages
   */
  public HelpSearchEngines( HelpManager helpManager )
  {
    this.helpManager = helpManager;
  }

  /**
   * Find help pages for given query string and user locale.
   * 
   * @param queryString the query
   * @param locale user locale
   * @return result
   */
  public HelpSearchResult2 search( String queryString, java.util.Locale locale )
  {
    if( locale == null )
    {
      throw new IllegalArgumentException( "given user locale must not be null" );
    }
    // determine the locale used for the search
    Locale searchLocale = helpManager.getCombinedLocale( locale );
    IndexSearchEngine<InternalHelpPage> engine;
    // The engine is created inside the lock, so concurrent first searches for any locale wait
    // until the index is built. The search itself runs outside the lock.
    synchronized( this )
    {
      if( !enginesByLocale.containsKey( searchLocale ) )
      {
        enginesByLocale.put( searchLocale, createEngine( searchLocale ) );
      }
      engine = enginesByLocale.get( searchLocale );
    }
    SearchCommand command = new TextSearchCommandBuilder( engine, queryString ).build();
    HelpSearchResult2 result = new HelpSearchResult2( engine.search( command ) );

    // Only SearchCondition expressions are reported back, as term text and operator; any other
    // expression kind is skipped.
    for( SearchExpression expression : command.getSearchExpression() )
    {
      if( expression instanceof SearchCondition )
      {
        result.addCondition( ( (SearchCondition)expression ).getRightOperand().toString(),
                             ( (SearchCondition)expression ).getOperator() );
      }

    }

    return result;

  }

  private IndexSearchEngine<InternalHelpPage> createEngine( Locale locale )
  {
    IndexSearchEngine<InternalHelpPage> engine = new IndexSearchEngine<>();
    try
    {
      TextSearchTokenizerWithoutNormalize tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
      // Title hits carry weight 100, against 50 for page content.
      engine.addTag( new SearchTag( "Title", tokenizer, 100 ) );
      engine.addTag( new SearchTag( "PageContent", tokenizer, 50 ) );

      HelpPageSearchCache cache = new HelpPageSearchCache();
      cache.initialize( new HelpPageProvider( locale, helpManager ) );
      engine.setData( cache );
    }
    catch( IOException e )
    {
      // On an IOException the engine is still returned and stored in the map, so it is not rebuilt
      // on later searches.
      HelpServerPlugin.LOGGER.error( e );
    }
    return engine;
  }

}
