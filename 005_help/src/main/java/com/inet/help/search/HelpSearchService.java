package com.inet.help.search;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This is the main class of the search package of the help. It builds and stores the searchengine for all locales and
 * provides the SearchService functions based on this engine.
 */
public class HelpSearchService {

	/**
	 * Both maps are keyed by the resolved locale and written only in createSearchEngine while
	 * holding the lock on this.
	 */
	private final Map<Locale, HelpSearchCache> cachesByLocale = new HashMap<>();
	private final Map<Locale, IndexSearchEngine<InternalHelpPage>> enginesByLocale = new HashMap<>();
	private final HelpManager helpManager;
	
	private ResultLineFactory resultLineFactory;
	private DisplayNameCustomizer displayNameCustomizer;

    /**
     * Initializes the HelpSearchService with the given {@link HelpManager} which provides all data used for building
     * the dataset.
     * 
     * @param helpManager                    the HelpManager to get all contents 
     */
    public HelpSearchService( HelpManager helpManager ) {
		this.helpManager = helpManager;
		this.resultLineFactory =  new DefaultResultLineFactory();
		this.displayNameCustomizer = new HelpDisplayNameCustomizer();
	}

   
	/**
	 * Parses from the given search String and user locale the necassary commands.
	 * @param searchString to parse.
	 * @param locale locale to localize parsing. Must not be null.
	 * @return the results as {@link SearchContext}.
	 */
    public SearchContext search( String searchString, Locale locale ) {
    		// The engine is obtained first, because creating it also stores the cache that
    		// getCache returns below.
    		IndexSearchEngine<InternalHelpPage> searchEngine = getSearchEngine( locale);
		TextSearchCommandBuilder builder = new TextSearchCommandBuilder(searchEngine,searchString);
		SearchCommand cmd = builder.build(locale);
		SearchResult result = searchEngine.search( cmd );
		List<SearchResultEntry> entries = result.getEntries();

        HelpSearchCache cache = getCache(locale);
		AndSearchExpression wildcardsExp = new AndSearchExpression();
		wildcardsExp.addAll(cmd.getSearchExpression());

		SearchResultEntryAdjuster adjuster = new SearchResultEntryAdjuster(resultLineFactory, displayNameCustomizer, searchEngine, wildcardsExp);
		List<SearchResultEntry> usedEntries = new ArrayList<>();
		for (SearchResultEntry entry : entries) {
			// Building the fields loads each page's content on first use.
			Map<String, Object> pageFields = cache.buildEntry((InternalHelpPage) entry.getId());
			if (pageFields!=null) {// skip entries without page fields
				adjuster.processEntry(entry, pageFields);
				usedEntries.add(entry);
			}
		}
		Collections.sort(usedEntries);

		// The result counts as partial if the engine says so or if any entry was dropped.
		boolean accumulatedIsPartialResult = result.isPartialResult() || entries.size() > usedEntries.size();
		SearchContext sc = new SearchContext( new SearchResult(usedEntries, accumulatedIsPartialResult) );
		// Only top-level conditions contribute search terms; nested expressions are not descended
		// into.
		Iterator<SearchExpression> exList = wildcardsExp.iterator();
		while (exList.hasNext()) {
			SearchExpression exp = exList.next();
			if (exp instanceof SearchCondition) {
				sc.addSearchTerm(((SearchCondition)exp).getRightOperand().toString(), ((SearchCondition)exp).getOperator());
			}
		}
		return sc;
	}

    /**
     * Gets the {@link IndexSearchEngine search engine}, in which all data of the {@link HelpManager} are stored.
     * The {@link IndexSearchEngine} is initialized once per locale and stored, further requests use this instance.
     * The engine built on first call must use the same resolved locale to determine the engine locale. Otherwise the
     * resultset is undefined.
     *
     * @param locale locale to load cache for, must not be null.
     * @return the search engine storing current web page entries. Never null.
     * @throws IllegalArgumentException if given locale is null.
     */
    public IndexSearchEngine<InternalHelpPage> getSearchEngine( Locale locale ) {
        if (locale == null) {
            throw new IllegalArgumentException("given user locale must not be null");
        }
		// User locales that resolve to the same help locale share one engine and cache.
		Locale extendedLocale = helpManager.resolveLocale(locale);

		IndexSearchEngine<InternalHelpPage> existingEngine;
		// Holding the lock makes the lookup and the build one step, so one engine is built per
		// locale. A build blocks lookups for every other locale until it finishes.
		synchronized (this) {
			existingEngine = createSearchEngine(extendedLocale);
		}
		return existingEngine;
	}
    
    /**
     * Gets the cache for the given locale. If no cache was created for this locale yet, a new uninitialized cache is returned.
     *
     * @param locale current locale to load cache for, must not be null.
     * @return the cache instance for the locale.
     * @throws IllegalArgumentException if the given locale is null.
     */
    @Nonnull
    public HelpSearchCache getCache(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("given user locale must not be null");
        }
        // use the same resolved locale as the associated engine
        Locale extendedLocale = helpManager.resolveLocale(locale);

        // An unknown locale yields a fresh, unstored, uninitialized cache. Its buildEntry and
        // iterator throw IllegalStateException.
        synchronized (this) {
            return cachesByLocale.getOrDefault(extendedLocale, new HelpSearchCache());
        }
    }

    /**
     * Creates a new {@link IndexSearchEngine} instance which can be used for search. The Engine already contains current
     * entries from the help manager, which are up to date at its time of call.
     * Constructed searchengines are stored and can be reused so that the generation of the data is done only once.
     * 
     * @param loadLocale locale for loading pages (Expects to be already resolved)
     * @return the created Engine.
     */
    private IndexSearchEngine<InternalHelpPage> createSearchEngine(Locale loadLocale) {
		
		if (enginesByLocale.containsKey(loadLocale)) {
			return enginesByLocale.get(loadLocale);
		}

		HelpSearchCache cache = new HelpSearchCache();
		IndexSearchEngine<InternalHelpPage> engine = new IndexSearchEngine<>(null,null,false, InternalHelpPage.class,false);
		try {
			TextSearchTokenizerWithoutNormalize tok = TextSearchTokenizerWithoutNormalize.DEFAULT;
			// The tag names must equal the map keys written by HelpSearchCache.buildEntry.
			engine.addTag(new SearchTag("Title", tok, 100) {

				@Override
				public String getDisplayName() {
					return HelpServerPlugin.MSG.getMsg("search.tag.title");
				}
				
			});
			engine.addTag(new SearchTag("PageContent", tok, 50) {

				@Override
				public String getDisplayName() {
					return HelpServerPlugin.MSG.getMsg("search.tag.pagecontent");
				}
				
			});
			// Scans all pages now; page content is still loaded lazily.
			cache.initialize(new HelpPageSource( loadLocale,helpManager));// initializing the cache forces to actually scan the pages
			engine.setData(cache,4);
	
		} catch (IOException ex) {
			// The engine is not stored after this failure, so this locale is rebuilt on the
			// next request.
			HelpServerPlugin.LOGGER.error(ex);
			return engine;
		}
		this.enginesByLocale.put(loadLocale, engine);
		this.cachesByLocale.put(loadLocale, cache);
		return engine;
	}
}
