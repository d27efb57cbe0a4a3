package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * a search engine for searching over help pages
 * </p>
 */
public class HelpSearchEngine
{

    /**
     * <p>
     * the map from locale to engine
     * </p>
     */
    private final Map<Locale, IndexSearchEngine<HelpPage>> enginesByLocale;

    /**
     * the repository
     */
    private final HelpManager repository;

    /**
     * <p>
     * creates a new instance
     * </p>
     * 
     * @param repository the repository
     */
    public HelpSearchEngine( HelpManager repository )
    {
        this.enginesByLocale = new HashMap<>();
        this.repository = repository;
    }

    /**
     * <p>
     * search with given text (in locale of given user)
     * </p>
     * 
     * @param searchText the search string
     * @param userLocale the user locale
     * @return search result set for responding
     */
    public SearchResultSet search( String searchText, Locale userLocale )
    {
        if( userLocale == null )
        {
            throw new IllegalArgumentException( "given user locale must not be null" );
        }

        // Engines are keyed by the common locale, so user locales that map to the same one share a
        // single index.
        Locale tagLocale = this.repository.commonLocale( userLocale );
        IndexSearchEngine<HelpPage> engine;
        // Check and creation happen under one lock, so each locale is built once successfully. Building an
        // index blocks searches for all locales meanwhile.
        synchronized( this )
        {
            engine = this.enginesByLocale.get( tagLocale );
            if( engine == null )
            {
                engine = this.createEngine( tagLocale );
            }
        }
        // The search itself runs outside the lock.
        SearchCommand searchCommand = new TextSearchCommandBuilder( engine, searchText ).build();

        SearchResultSet result = new SearchResultSet( engine.search( searchCommand ) );

        // Only SearchCondition expressions become tokens, in the order getSearchExpression returns
        // them.
        for( SearchExpression searchExpression : searchCommand.getSearchExpression() )
        {
            if( searchExpression instanceof SearchCondition )
            {
                result.addToken( ( (SearchCondition)searchExpression ).getRightOperand().toString(),
                                 ( (SearchCondition)searchExpression ).getOperator() );
            }
        }

        return result;
    }

    /**
     * <p>
     * creates a new search engine for the given locale
     * </p>
     * 
     * @param locale for the search engine
     * @return not null search engine
     */
    private IndexSearchEngine<HelpPage> createEngine( Locale locale )
    {
        IndexSearchEngine<HelpPage> engine = new IndexSearchEngine<HelpPage>();
        try
        {
            TextSearchTokenizer tokenizer = new TextSearchTokenizer();
            // Title is registered with 0x64 (100) and PageContent with 0x32 (50). The names must
            // match HelpSearchCache.getEntryFields.
            engine.addTag( new SearchTag( "Title", tokenizer, 0x64 ) );
            engine.addTag( new SearchTag( "PageContent", tokenizer, 0x32 ) );

            // prepare cache
            HelpSearchCache cache = new HelpSearchCache();
            cache.initialize( new HelpPageProvider( locale, this.repository ) );
            engine.setData( cache );
            this.enginesByLocale.put( locale, engine );
        }
        catch( IOException e )
        {
            // After an IOException the engine is still returned, without data, and not cached for that
            // locale.
            HelpServerPlugin.LOGGER.error( e );
        }
        return engine;
    }

}
