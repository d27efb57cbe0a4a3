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
 * This class initialize a {@code IndexSearchEngine} and store it for a subsequent access from possible multiple threads.
 *
 */
public class HelpSearchService {

    /**
     * Static, so all service instances share one entry per resolved locale. Once an entry is gone,
     * the next getSearchEngine call rebuilds both its cache and its engine.
     */
    private final static MemoryStoreMap<Locale, LocaleEntry> localeCache = new MemoryStoreMap<>( 60 * 60, true );

    private final HelpManager provider;

    private ResultLineFactory resultLineFactory;
    private DisplayNameCustomizer displayNameCustomizer;

    /**
     * Store index and cache for different help languages.
     */
    private class LocaleEntry {

        private SearchCache pageCache;

        private IndexSearchEngine<InternalHelpPage> engine;

        private LocaleEntry( SearchCache pageCache, IndexSearchEngine<InternalHelpPage> engine ) {
            this.pageCache = pageCache;
            this.engine = engine;
        }
    }

    /**
     * @param provider Help Pages provider
     */
    public HelpSearchService( HelpManager provider ) {
        this.provider = provider;

        // overwrite default ResultLineFactory/SearchTagProvider to combine the search term directly with value without
        // key name
        this.resultLineFactory = new DefaultResultLineFactory()
        {
            @Override
            protected String combineFieldNameWithValue(
                    String fieldName,
                    String value,
                    @Nullable SearchTagProvider provider ) {
                // Returns only the value, so result lines show the matched text without a field
                // name prefix.
                return value;
            }
        };
        this.displayNameCustomizer = new HelpDisplayNameCustomizer();
    }

    /**
     * Perform the search via indexer.
     * 
     * @param query the query as defined by the user.
     * @param userLocale the user locale.
     * @return the {@link HelpSearchResult2}.
     */
    public HelpSearchResult2 search( String query, Locale userLocale ) {
        // On the first call for a locale this builds the cache under the service lock before
        // returning.
        LocaleEntry localeEntry = getLocaleEntry( userLocale );
        IndexSearchEngine engine = localeEntry.engine;

        SearchCommand command = new TextSearchCommandBuilder( engine, query ).build( userLocale );

        // wait until the search engine initializing is ready
        // or time out is occurred(10 sec)
        int tryCounter = 0;
        // Waits at most 1000 × 10 ms = 10 s. After a timeout or an interrupt, the search runs on
        // whatever index exists.
        while( tryCounter < 1000 && engine.isReindexRunning() ) {
            try {
                Thread.sleep( 10 );
                tryCounter++;
            } catch( InterruptedException e ) {
                break; // NOSONAR
            }
        }

        // processing of the search
        SearchResult<InternalHelpPage> searchResult = engine.search( command );
        List<SearchResultEntry<InternalHelpPage>> entries = searchResult.getEntries();

        // Taken from the same locale entry as the engine, so both always belong together.
        SearchCache pageCache = localeEntry.pageCache;
        AndSearchExpression rootExpression = new AndSearchExpression();
        rootExpression.addAll( command.getSearchExpression() );
        SearchResultEntryAdjuster processor =
            new SearchResultEntryAdjuster( resultLineFactory, displayNameCustomizer, engine, rootExpression );

        List<SearchResultEntry<InternalHelpPage>> manualResultList = new ArrayList<>();
        
        for( SearchResultEntry<InternalHelpPage> searchResultEntry : entries ) {
            Map<String, Object> entryData = pageCache.getEntryData( searchResultEntry.getId() );
            if( entryData != null ) {
                processor.processEntry( searchResultEntry, entryData );
                manualResultList.add( searchResultEntry );
            }
        }

        // Uses the natural ordering of SearchResultEntry, after the adjuster has processed each
        // entry.
        Collections.sort( manualResultList );

        // Partial when the engine says so or when fewer entries were kept than were found.
        boolean isPartialResult = searchResult.isPartialResult() || entries.size() > manualResultList.size();
        searchResult = new SearchResult<>(
                manualResultList,
                isPartialResult );

        HelpSearchResult2 helpSearchResult = new HelpSearchResult2( searchResult );

        // Only direct SearchCondition children of the root become search terms; nested expressions
        // are skipped.
        for( Iterator iterator = rootExpression.iterator(); iterator.hasNext(); ) {
            SearchExpression searchExpression = (SearchExpression)iterator.next();
            if( (Object)searchExpression instanceof SearchCondition ) {
                SearchCondition searchTerm = (SearchCondition)(Object)searchExpression;
                if( searchTerm.getRightOperand() != null ) {
                    helpSearchResult.addSearchTerm( searchTerm.getRightOperand().toString(), searchTerm.getOperator() );
                }
            }
        }
        
        return helpSearchResult;
    }

    /**
     * Initialize search index and the licenses without blocking the program flow.
     * 
     * @param locale Locale of the user
     */
    public void initSearch( @Nonnull Locale locale ) {
        Locale realLocale = provider.resolveLocale( locale );
        // Two quick calls can both pass this check and start threads. The lock in getSearchEngine
        // still builds only one engine.
        if( localeCache.containsKey( realLocale ) ) {
            return;
        }
        Thread initLicensesThread = new Thread( "Init Help Open Source Licenses " + realLocale )
        {
            @Override
            public void run() {
                LicenseListProcessor p = new LicenseListProcessor();
                p.getLicensesHtml( realLocale );
            }
        };
        // Daemon threads do not keep the JVM running.
        initLicensesThread.setDaemon( true );
        initLicensesThread.start();

        Thread initSearchThread = new Thread( "Init Help Index " + realLocale )
        {
            @Override
            public void run() {
                // Passes the unresolved locale; getSearchEngine resolves it again.
                getSearchEngine( locale );
            }
        };
        initSearchThread.setDaemon( true );
        initSearchThread.start();
    }

    /**
     * Reset the search, all indices will be regenerated during next usage.
     */
    public void resetSearch() {
        // Engines already handed out keep working; only the next lookup for each locale rebuilds.
        localeCache.clear();
    }

    /**
     * Create a new {@link IndexSearchEngine} and initialize it with the existing {@link HelpPageProvider} provided for
     * given {@code locale}. Subsequent calls with same {@code locale} argument return always same instance of the
     * {@link IndexSearchEngine} while it is cached. Return instance is ready to serve search requests but reindexing
     * might still run asynchronously.
     *
     * @param locale is used for determining the {@code HelpPageProvider} needed to create a new {@code IndexSearchEngine}.
     * @return the instance of a {@code IndexSearchEngine} initialized for search of help pages for given {@code locale}.
     * @throws IllegalArgumentException if given {@code locale} is {@code null}.
     */
    public IndexSearchEngine<InternalHelpPage> getSearchEngine( Locale locale ) {
        return getLocaleEntry( locale ).engine;
    }

    /**
     * Access {@link SearchCache} for given {@code locale}.
     *
     * @param locale the user locale to determine instance to return.
     * @return the {@code SearchCache} that is used for index of the corresponding {@code IndexSearchEngine}.
     */
    public @Nonnull SearchCache getPageCache( Locale locale ) {
        if( locale == null ) {
            throw new IllegalArgumentException( "given user locale must not be null" );
        }
        Locale realLocale = provider.resolveLocale( locale );

        LocaleEntry localeEntry = localeCache.get( realLocale );
        if( localeEntry != null ) {
            return localeEntry.pageCache;
        }
        return new SearchCache();
    }

    /**
     * Return the initialization state.
     * 
     * @param locale the user locale to determine instance to return.
     * @return {@code true} if the engine of current locale is initialized.
     */
    public boolean isInitialized( Locale locale ) {
        if( locale == null ) {
            return false;
        }
        Locale realLocale = provider.resolveLocale( locale );

        // True as soon as the entry exists, even while reindexing still runs.
        return localeCache.containsKey( realLocale );
    }

    /**
     * Return the reindexing state for a specific locale.
     *
     * @param locale the user locale to determine instance to return.
     * @return {@code true} if the engine of current locale is reindexing.
     */
    public boolean isReindexing( Locale locale ) {
        if( locale == null ) {
            return false;
        }

        try {
            // Creates the engine when it is missing, so this query itself can start indexing.
            return getSearchEngine( locale ).isReindexRunning();
        } catch( Exception e ) {
            // engine can't be created.
            return false;
        }
    }

    /**
     * Resolve the locale and return the existing or a new locale entry under the service lock.
     *
     * @param locale the user locale.
     * @return the locale entry with engine and cache, never {@code null}.
     * @throws IllegalArgumentException if given {@code locale} is {@code null}.
     */
    private @Nonnull LocaleEntry getLocaleEntry( Locale locale ) {
        if( locale == null ) {
            throw new IllegalArgumentException( "given user locale must not be null" );
        }
        Locale realLocale = provider.resolveLocale( locale );

        // lock becomes important only on the FIRST CALL with given locale
        synchronized( this ) {
            return getOrCreateEntry( realLocale );
        }
    }

    /**
     * Retrieve existing or create a new locale entry with its engine and cache.
     *
     * @param locale the resolved locale.
     * @return the locale entry, never {@code null}.
     */
    private @Nonnull LocaleEntry getOrCreateEntry( Locale locale ) {
        LocaleEntry value = localeCache.get( locale );
        if( value != null ) {
            return value;
        }

        // create new cache
        SearchCache pageCache = new SearchCache();
        IndexSearchEngine<InternalHelpPage> engine =
            new IndexSearchEngine<>( null, null, false, InternalHelpPage.class, false );
        try {
            TextSearchTokenizerWithoutNormalize tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
            // Tag names must match the keys produced by SearchCache.getEntryData.
            engine.addTag( new SearchTag( "Title", tokenizer, 100,
                () -> HelpServerPlugin.MSG.getMsg( "search.tag.title" ) ) );
            engine.addTag( new SearchTag( "PageContent", tokenizer, 50,
                () -> HelpServerPlugin.MSG.getMsg( "search.tag.pagecontent" ) ) );
            engine.addTag( new SearchTag( "Keywords", tokenizer, 10,
                () -> HelpServerPlugin.MSG.getMsg( "search.tag.keyword" ) ) );

            // The cache is filled completely before it is handed to the engine.
            pageCache.initialize( new HelpPageProvider( locale, provider ) );
            engine.setData( pageCache, 4 );
        } catch( IOException e1 ) {
            HelpServerPlugin.LOGGER.error( e1 );
            // not stored, so the next call builds the entry again
            return new LocaleEntry( pageCache, engine );
        }

        // store a new search engine for locale and return it
        LocaleEntry entry = new LocaleEntry( pageCache, engine );
        localeCache.put( locale, entry );
        return entry;
    }

}
