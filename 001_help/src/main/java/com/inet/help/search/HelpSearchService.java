package com.inet.help.search;

import com.inet.help.HelpRegistry;
import com.inet.help.HelpServerPlugin;
import com.inet.help.content.processing.osslicenses.OpenSourceLicensesProcessor;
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
import com.inet.search.resultlinefactory.DefaultResultLineFactory;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Class representing a Service for a Help Search. This Service uses a SearchDataCache to hold the Data for search and
 * an IndexSearchEngine to ensure a quicker Search.
 *
 *
 */
public class HelpSearchService {

    /** stores the search data cache for each user locale */
    private final Map<Locale, HelpSearchDataCache> cachesByLocale;

    /** stores the index search engine for each user locale */
    private final Map<Locale, IndexSearchEngine<InternalHelpPage>> enginesByLocale;

    /** holds the instance of the help pages */
    private final HelpRegistry helpRepository;

    private ResultLineFactory resultLineFactory;

    private DisplayNameCustomizer displayNameCustomizer;

    /**
     * @param helpRepository help pages
     */
    public HelpSearchService(HelpRegistry helpRepository) {
        // Engines and caches live in concurrent maps, written only inside the
        // synchronized createIndexEngine.
        this.enginesByLocale = new ConcurrentHashMap<>();
        this.cachesByLocale = new ConcurrentHashMap<>();
        this.helpRepository = helpRepository;
        this.resultLineFactory = new DefaultResultLineFactory();
        this.displayNameCustomizer = new HelpDisplayNameCustomizer();
    }

    /**
     * Creates the index once for a given locale, counts the mathces and collects the
     * context for each match.
     *
     * @param searchText The text the user has given to search for.
     * @param locale     The locale to use for the search.
     * @return refined {@link SearchQuery}
     *
     */
    public SearchQuery search(String searchText, Locale locale) {
        // Get or create the index engine for the locale.
        IndexSearchEngine<InternalHelpPage> searchEngine = getIndexEngine(locale);

        // initialize a SearchCommandBuilder. This is a helper-class of the SearchApi for building a SearchCommand,
        // which represents the search action
        SearchCommand command = new TextSearchCommandBuilder(searchEngine, searchText).build(locale);

        /*
         * We don't want to block the search-thread forever. After a timeout we return whatever we have so far.
         */
        int timeout = 1000;
        // The limit counts loop passes, not milliseconds: 1000 passes of 10 ms sleep is at least
        // about 10 seconds. An interrupt ends the wait early.
        int sleep = 0;
        while (sleep < timeout && searchEngine.isReindexRunning()) {
            try {
                Thread.sleep(10);
                sleep++;
            } catch (InterruptedException e) {
                break;
            }
        }

        // This will search all entries and create a list with the search results.
        SearchResult result = searchEngine.search(command);

        List<SearchResultEntry> entries = result.getEntries();

        // getIndexEngine above has stored the cache for this resolved locale unless building it failed.
        HelpSearchDataCache cache = getCache(locale);
        /*
         * An "AndSearchExpression" holds all the expressions of the command, so that they are processed together.
         */
        AndSearchExpression searchCommand = new AndSearchExpression();
        searchCommand.addAll(command.getSearchExpression());

        /*
         * The adjuster adds the context of the matches to each result entry.
         */
        SearchResultEntryAdjuster adjuster = new SearchResultEntryAdjuster(
            resultLineFactory,
            displayNameCustomizer,
            searchEngine,
            searchCommand
        );

        // Add every found entry to the new list of search results and collect the context for that element. The
        // SearchResultEntryAdjuster will do most of this
        // stuff.
        List<SearchResultEntry> newEntries = new ArrayList<>();

        for (SearchResultEntry e : entries) {
            InternalHelpPage id = (InternalHelpPage)e.getId();
            // getCacheEntry throws for ids it does not hold rather than returning null.
            Map<String, Object> entryMap = cache.getCacheEntry(id);

            if (entryMap != null) {
                adjuster.processEntry(e, entryMap);
                newEntries.add(e);
            }
        }

        // Sort the results
        Collections.sort(newEntries);

        /*
         * Mark the result as partial if some entries were dropped.
         */
        boolean partialResult = result.isPartialResult();
        // Entries dropped above mark the result as partial, even if the engine reported a full
        // result.
        if(entries.size() > newEntries.size()) {
            partialResult = true;
        }

        SearchResult queryResult = new SearchResult(newEntries, partialResult);

        SearchQuery query = new SearchQuery(queryResult);

        // It is also necessary to add all phrases to the result, so that js-code can highlight them. And for this reason,
        // all expressions have to be iterated and searched by "SearchCondition"
        for (SearchExpression cmd : searchCommand) {
            if (cmd instanceof SearchCondition) {
                query.addPhrase(((SearchCondition)cmd).getRightOperand().toString(),
                    ((SearchCondition)cmd).getOperator());
            }
        }
        return query;
    }

    /**
     * Initializes the Open-Source-Licenses and Search Index in the background.
     *
     * @param locale    The locale to use for the search.
     */
    public void initializeAsync(@Nonnull Locale locale) {
        // Returns at once if an engine exists. Concurrent calls may all start the threads; the
        // lock in getIndexEngine still builds the engine only once.
        Locale resolved = helpRepository.resolveLocale(locale);
        if (enginesByLocale.containsKey(resolved)) {
            return;
        }

        Thread t = new Thread("Init Help Open Source Licenses " + resolved) {
            @Override
            public void run() {
                // Will cache all Licenses for faster access
                OpenSourceLicensesProcessor processor = new OpenSourceLicensesProcessor();
                // Warms the license cache for the resolved locale.
                processor.getLicenses(resolved);
            }
        };

        // daemon thread, so it does not block the shutdown
        t.setDaemon(true);
        t.start();

        t = new Thread("Init Help Index " + resolved) {
            @Override
            public void run() {
                // Passes the unresolved locale; getIndexEngine resolves it again.
                getIndexEngine(locale);
            }
        };

        // daemon thread, so it does not block the shutdown
        t.setDaemon(true);
        t.start();
    }

    /**
     * Returns the index engine for the locale, creating it on first use.
     *
     * @param locale The locale to use for the search.
     * @return the engine for searching the index
     */
    public IndexSearchEngine<InternalHelpPage> getIndexEngine(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("given user locale must not be null");
        }
        Locale theLocale = helpRepository.resolveLocale(locale);
        // Locking on this makes sure each locale's engine and cache are built once. It also
        // serializes lookups and builds across all locales.
        synchronized (this) {
            return createIndexEngine(theLocale);
        }
    }

    /**
     * returns the cache for the locale.
     * @param locale locale
     * @return cache the cache for the given locale
     */
    @Nonnull
    public HelpSearchDataCache getCache(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("given user locale must not be null");
        }
        Locale theLocale = helpRepository.resolveLocale(locale);
        // An unknown locale gets a new, uninitialized cache that is not stored; using it throws
        // IllegalStateException.
        return cachesByLocale.getOrDefault(theLocale, new HelpSearchDataCache());
    }

    /**
     * Creates the Search-Index engine and the cache. This
     * method must be called by locale, to cache the data by locale.
     *
     * @param locale    The locale to use for the search.
     * @return The new Index engine for searching.
     */
    private IndexSearchEngine<InternalHelpPage> createIndexEngine(Locale locale) {
        IndexSearchEngine<InternalHelpPage> engine = enginesByLocale.get(locale);
        if (engine != null) {
            return engine;
        }

        HelpSearchDataCache cache = new HelpSearchDataCache();

        engine = new IndexSearchEngine<>(null, null, false, InternalHelpPage.class,
            false);

        try {
            // Create the Tokenizer for indexing the Text in the used tags.
            TextSearchTokenizerWithoutNormalize tokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;

            // Add the tags for search to the Indexengine. The String to display the tag in the
            // result is fetched from the plugin's messages
            engine.addTag(new SearchTag("Title", tokenizer, 100) {

                @Override
                public String getDisplayName() {
                    return HelpServerPlugin.MSG.getMsg("search.tag.title");
                }
            });

            // Title and PageContent must match the map keys that HelpSearchDataCache.getCacheEntry
            // fills.
            engine.addTag(new SearchTag("PageContent", tokenizer, 50) {

                @Override
                public String getDisplayName() {
                    return HelpServerPlugin.MSG.getMsg("search.tag.pagecontent");
                }
            });

            // initialize the cache
            cache.initialize(
                new HelpPageProvider(locale, helpRepository)
            );
            // The SearchDataCache and the Indexengine will be connected.
            engine.setData(cache, 4);
            enginesByLocale.put(locale, engine);
            cachesByLocale.put(locale, cache);
        } catch (IOException e) {
            // After an IOException the engine and cache are not stored, so this locale is
            // rebuilt on the next call.
            HelpServerPlugin.LOGGER.error(e);
        }

        return engine;
    }

}
