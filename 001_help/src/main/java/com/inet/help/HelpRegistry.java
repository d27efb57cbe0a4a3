package com.inet.help;

import static com.inet.help.HelpServerPlugin.LOGGER;
import static com.inet.help.HelpServerPlugin.MSG;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.content.merge.ContentJoiner;
import com.inet.help.content.merge.DocumentCleaner;
import com.inet.help.content.merge.HelpContentMerger;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.FallbackPageCache;
import com.inet.help.pagecache.PageCacheSource;
import com.inet.help.pagecache.ProviderPageCache;
import com.inet.help.pagecache.ProviderPageCache.PageLookupResult;
import com.inet.help.pagecache.StaticPageCache;
import com.inet.help.search.HelpSearchService;
import com.inet.help.search.SearchQuery;
import com.inet.help.search.SearchQuery.SearchTerm;
import com.inet.help.search.SearchResultBuilder;
import com.inet.help.util.TextNormalizer;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The registry of all Helppages, added by the {@link HelpProvider}s
 */
public class HelpRegistry implements HelpAdminBackdoor {

	/**
	 * Lookup order is the sorted HelpProviders, then the static page cache, then the fallback.
	 * Every first-match search below depends on this order.
	 */
	private final List<PageCacheSource>     providers          = new ArrayList<>();
	private HelpSearchService               searchIndex        = new HelpSearchService(this);
	private StaticPageCache pageCache = new StaticPageCache();
	/**
	 * Static, so every registry instance runs the same processors in the order they were
	 * registered.
	 */
	private static final List<HelpPageContentProcessor> processors = new ArrayList<>();

	HelpRegistry() {
	}

	/**
	 * Each call appends all providers plus another page cache and fallback entry, so this must be
	 * called only once.
	 */
	void initialize() {
		addProviders(ServerPluginManager.getInstance().get(HelpProvider.class));
	}

	private void addProviders(List<HelpProvider> providerList) {
		// Sorts in place, so the list returned by the plugin manager must be modifiable.
		Collections.sort(providerList);
		for (HelpProvider provider : providerList) {
			providers.add(new ProviderPageCache(provider));
		}

		// Added after all providers, so pages added via addPage only win when no provider answers
		// a lookup.
		providers.add(pageCache);
		providers.add(new FallbackPageCache());
	}

	public List<InternalHelpPage> getRootHelpPages(Locale currentLocale) {
		ArrayList<InternalHelpPage> rootPages = new ArrayList<>();

		for (PageCacheSource pageSource : providers) {
			pageSource.collectPages(rootPages, currentLocale);
		}

		HashMap<String, InternalHelpPage> registeredPages = new HashMap<>();

		Iterator<InternalHelpPage> it = rootPages.iterator();
		while (it.hasNext()) {
			// False means the page was merged into an earlier page with the same key, so it is
			// dropped as a root.
			if (!registerPage(it.next(), registeredPages)) {
				it.remove();
			}
		}

		it = rootPages.iterator();
		while (it.hasNext()) {
			// Pruning runs after merging because merging ORs showInToc. A page stays visible if
			// any provider shows it.
			if (!pruneHiddenPages(it.next())) {
				it.remove();
			}
		}

		// resolve all titles for all pages
		for (HelpPage page : rootPages) {
			// Titles are resolved after pruning, so hidden pages cause no lookups.
			resolveTitle(currentLocale, page);
		}

		if (LOGGER.isDebug()) {
			// log the page tree
			StringBuilder tree = new StringBuilder();
			for (InternalHelpPage page : rootPages) {
				appendTree(page, "\t", tree);
			}
			LOGGER.debug("Helptree:\n" + tree.toString());
		}
		return rootPages;
	}

	private void appendTree(HelpPage page, String indent, StringBuilder tree) {
		tree.append("\n" + indent + page.getKey() + " ( " + page.getUrl() + " )");
		for (HelpPage child : page.getChildPages()) {
			appendTree(child, indent + "\t", tree);
		}
	}


	/**
	 * Removes pages that have no Title and therefore shouldn't be shown in the Page Hierarchy.
	 * HelpPages that have no Title may only be opened via a link.
	 */
	private boolean pruneHiddenPages(HelpPage page) {
		// A hidden page drops its whole subtree, even children that would be shown.
		if (!page.showInToc()) {
			LOGGER.debug(String.format("Page '%s' has no title - this page and all its children will not be added to the TableOfContent. It may only be accessed by a page-link. Url is %s", page.getKey(), page.getUrl()));
			return false;
		} else {
			// test children
			Iterator<HelpPage> it = page.getChildPages().iterator();
			while (it.hasNext()) {
				if (!pruneHiddenPages(it.next())) {
					it.remove();
				}
			}
			return true;
		}
	}

	/**
	 * Resolve the title for a certain page and all its children.
	 */
	private void resolveTitle(Locale currentLocale, HelpPage page) {
		if (page.getTitle() == null) {
			// Takes the first non-null title in provider order.
			Optional<String> title = loadPages(currentLocale, page.getKey()).stream().map(d -> d.getTitle()).filter(t -> t != null).findFirst();
			if (title.isPresent()) {
				page.setTitle(title.get());
			} else {
				// get the filename. Page name has no dash anymore, so treat the name like normal text.
				String pageName = page.getKey().replace('-', ' ');
				// replace start of a sentence or the following word by its uppercase equivalent.
				Matcher matcher = Pattern.compile("(^| )[a-z\u00e4\u00f6\u00fc]").matcher(pageName);
				while (matcher.find()) {
					pageName = pageName.replaceFirst(matcher.group(), matcher.group().toUpperCase());
				}
				page.setTitle(pageName);
			}
		}
		for (HelpPage child : page.getChildPages()) {
			resolveTitle(currentLocale, child);
		}
	}
	
	/**
	 * Returns true if the page is new and was registered under its key and all alternative keys.
	 * Returns false if it was merged into an existing page, in which case the caller must drop it.
	 */
	private boolean registerPage(InternalHelpPage page, Map<String, InternalHelpPage> existing) {
		String key = page.getKey();
		
		InternalHelpPage ownParent = existing.get(key);
		if (ownParent == null) {
			//try to find the page by an alternative key
			List<String> keys = new ArrayList<>();
			keys.addAll(page.getAlternativeKeys());
			keys.add(key);
			// Matches any registered page whose key or alternative keys overlap this page's key or
			// alternative keys.
			Optional<InternalHelpPage> otherParent = existing.values().parallelStream()
																	  .filter((p) -> keys.contains(p.getKey()) || p.getAlternativeKeys().stream().filter((s) -> keys.contains(s)).findAny().isPresent())
																	  .findFirst();
			if (otherParent.isPresent()) {
				ownParent = otherParent.get();
			}
		}

		if (ownParent != null) {
			// add only children to it!
			logDuplicateLocation(ownParent, page);

			if (ownParent.getTitle() == null) {
				String title = page.getTitle();
				if (title != null) {
					ownParent.setTitle(title);
				}
			}
			// Merge rules: alternative only if both pages are, shown in the table of contents if
			// either page is, and an existing title is kept.
			ownParent.setAlternative(ownParent.isAlternative() && page.isAlternative());
			ownParent.getAlternativeKeys().addAll(page.getAlternativeKeys());
			ownParent.setShowInToc(ownParent.showInToc() || page.showInToc());
			ownParent.getOriginatingProviders().addAll(page.getOriginatingProviders());

			// Counted before merging. Reordering happens only when the new page has more children
			// than the existing page had.
			int childrenCount = ownParent.getChildPages().size();
			for (HelpPage child : page.getChildPages()) {
				// Children already registered are merged into their existing page and are not
				// added a second time.
				if(registerPage((InternalHelpPage)child, existing)) {
					ownParent.addPage(child);
				}
			}
			if (childrenCount < page.getChildPages().size()) {
				reorderChildren(page, ownParent);
			}
			return false;
		} else {
			// Alternative keys map to the same page, so later pages using any of them merge here.
			existing.put(key, page);
			page.getAlternativeKeys().forEach(s -> existing.put(s, page));

			Iterator<HelpPage> it = page.getChildPages().iterator();
			while (it.hasNext()) {
				if(!registerPage((InternalHelpPage)it.next(), existing)) {
					it.remove();
				}
			}
			return true;
		}
	}

	/**
	 * By adding Pages from different providers, it is possible that their children muss be sorted in
	 * Helppages exist at both providers. One of them needs to be discarded and the content of the child needs to be reordered.
	 */
	private void reorderChildren(HelpPage newParent, HelpPage existingParent) {
		// Moves existing children to their index in the new parent. E.g. existing [a,b,c] and new
		// [c,a] give [c,a,b]. Math.min keeps the index in range.
		List<HelpPage> children = existingParent.getChildPages();
		for (int i = 0; i < newParent.getChildPages().size(); i++) {
			HelpPage newChild = newParent.getChildPages().get(i);
			Optional<HelpPage> existingChild = children.stream().filter(c -> c.getKey().equals(newChild.getKey())).findFirst();
			
			if (existingChild.isPresent() && children.indexOf(existingChild.get()) != i) {
				children.remove(existingChild.get());
				children.add(Math.min(i, children.size()), existingChild.get());
			}
		}
	}

	/**
	 * A page already exists, but from a different position in the tree. Log this.
	 * 
	 * @param existingParent
	 *            the page that already exists
	 * @param newParent
	 *            the new parent
	 */
	private void logDuplicateLocation(InternalHelpPage existingParent, InternalHelpPage newParent) {
		String oldPath = pagePath(existingParent);
		String newPath = pagePath(newParent);
		if(!oldPath.equals(newPath)) {
			String msg = String.format(
					"Page '%s' was added again in an other location. It already existed at %s (%s) and was added again at %s (%s). Childs of new page will be added to already existing page.",
					newParent.getKey(), oldPath, existingParent.getTitle(), newPath, newParent.getTitle());
			LOGGER.info(msg);
		}
	}

	/**
	 * Builds "/root/child/leaf" by walking up the parents.
	 */
	private String pagePath(HelpPage page) {
		StringBuilder sp = new StringBuilder();
		while (page != null) {
			sp.insert(0, "/" + page.getKey());
			page = page.getParentPage();
		}
		return sp.toString();
	}

	
	@Nullable
	public URL getResource(String resourceName) {
		// Only one leading slash is stripped. The first provider in lookup order that has the
		// resource wins.
		if (resourceName.startsWith("/")) {
			resourceName = resourceName.substring(1);
		}

		for (PageCacheSource pageSource : providers) {
			URL resource = pageSource.getResource(resourceName);
			if (resource != null) {
				return resource;
			}
		}
		return null;
	}

	@Nullable
	public URL findResource(String resourceName) {
		if (resourceName.startsWith("/")) {
			resourceName = resourceName.substring(1);
		}

		URL url = getResource(resourceName);

		// Falls back to the two bundled resource folders, in this order, after all providers.
		if (url == null) {
			url = getClass().getClassLoader().getResource("com/inet/help/resources/" + resourceName);
		}
		if (url == null) {
			url = getClass().getClassLoader().getResource("com/inet/help/help/" + resourceName);
		}
		return url;
	}


	public HelpSearchResult search(Locale locale, String queryText) {
		// Callers must pass Locale.ROOT rather than null. A blank query returns an empty result
		// without touching the index.
		if (locale == null) {
			throw new IllegalArgumentException("Locale cannot be null. (Can be Locale.ROOT)");
		}
		if (queryText == null || queryText.trim().isEmpty()) {
			return new HelpSearchResult(new ArrayList<String>(), new ArrayList<HelpSearchRecord>());
		}
		SearchQuery sq = searchIndex.search(queryText, locale);
		List<String> terms = buildSearchTerms(sq.getTerms());
		return new HelpSearchResult(terms, toSearchRecords(sq.getResult()));
	}

	void initSearch(@Nonnull Locale locale) {
		searchIndex.initializeAsync(locale);
	}

	/**
	 * Builds the search terms that shall be highlighted on the client-side.
	 */
	private List<String> buildSearchTerms(List<SearchTerm> terms) {

		List<String> resultTerms = new ArrayList<>();

		for (SearchTerm term : terms) {
			String t = term.getText();
			String prefix = "";
			// Contains terms get "*", Equals terms get "=", and any other match type gets no
			// prefix. Only the tokens are checked for duplicates.
			switch (term.getMatchType()) {
			case Contains:
				prefix = "*";
			break;
			case Equals:
				prefix = "=";
			}
			resultTerms.add(prefix + t);
			String normalizedSearchHelp = TextNormalizer.normalize(t, true);
			if(!normalizedSearchHelp.equals(t)) {//different? add also as search term
				resultTerms.add(prefix + normalizedSearchHelp);
			}
			String plainSearchHelp = TextNormalizer.normalize(t, false);
			if(!plainSearchHelp.equals(t)) {//different? add also as search term
				resultTerms.add(prefix + plainSearchHelp);
			}
			//Add the single tokens to the terms to find these
			Set<String> tokens = TextSearchTokenizer.DEFAULT.tokens(t, 3);
			for(String token : tokens) {
				if(!resultTerms.contains(prefix + token)) {
					resultTerms.add(prefix + token);
				}
			}
		}
		return resultTerms;
	}

	/**
	 * Searches for all the HelpPages in the cache and builds a list of {@link HelpSearchRecord}s
	 * for them. Only pages that are visible for the current user and that are not double
	 * in the list are taken.
	 */
	private List<HelpSearchRecord> toSearchRecords(SearchResult<InternalHelpPage> entries) {
		//Put all search results data together and check if the key is in the cache.
		List<HelpSearchRecord> records = new ArrayList<>();
		for (SearchResultEntry<InternalHelpPage> entry : entries.getEntries()) {
			InternalHelpPage page = entry.getId();
			// Only the first entry per page key is kept.
			if (records.stream().anyMatch((hsr) -> hsr.getKey().equals(page.getKey()))) {
				// we have this record already
				continue;
			}
			// Drops pages that none of their originating providers accept.
			if (!isAccessible(page)) {
				continue;
			}
			String title = page.getTitle();
			if (title == null) {
				// Uses the file name without its extension, e.g. "/docs/setup.html" becomes
				// "setup" and "/docs/readme" stays "readme".
				title = page.getUrl();
				if (title != null) {
					int start = title.lastIndexOf('/') + 1;
					int end = title.lastIndexOf('.');
					// use full filename, if there is no '.' in it.
					if (end < start) {
						end = title.length();
					}
					title = title.substring(start, end);
				}
			}
			entry.setDisplayName(title);
			String singleSearchResult = entry.getFirstResultLine();
			String secondSearchResult = entry.getSecondResultLine();

			HelpSearchRecord record = new HelpSearchRecord(singleSearchResult, page.getKey(), secondSearchResult);

			//If the pagename is something else, than the title then the document needs to be HTML-format.
			boolean equal = title.equals(record.getPageTitle());
			// The record may contain HTML only when its title differs from the page title.
			record.setMayContainHTML(!equal);
			
			records.add(record);
		}
		return records;
	}

	/**
	 * Returns at most one page per source, in lookup order.
	 */
	private List<HelpPage> loadPages(Locale currentLocale, String key) {
		List<HelpPage> pages = new ArrayList<>();
		LOGGER.debug("Loading HelpPages with the locale: " + currentLocale + " for key " + key);
		for (PageCacheSource pageSource : providers) {
			PageLookupResult lookupPage = pageSource.lookup(currentLocale, key);
			if (lookupPage != null) {
				pages.add(lookupPage.getPage());
			}
		}
		return pages;
	}

	private Locale findLocale(Locale currentLocale, String key) {
		Locale bestLocale = currentLocale;
		int priority = Integer.MAX_VALUE;
		for (PageCacheSource pageSource : providers) {
			PageLookupResult lookupPage = pageSource.lookup(currentLocale, key);
			// Among sources that have a page with a URL, the lowest priority value wins, and ties
			// go to the later source. With no match, the requested locale is returned unchanged.
			if (lookupPage != null && lookupPage.getPage().getUrl() != null && priority >= pageSource.priority()) {
				LOGGER.debug("Found a different language than has been requested: " + lookupPage.getLocale());
				priority = pageSource.priority();
				bestLocale = lookupPage.getLocale();
			}
		}
		return bestLocale;
	}

	@Override
	public String getHelpPageContent(Locale currentLocale, String key, boolean advanced) {
		currentLocale = findLocale(currentLocale, key);
		List<HelpPage> pages = loadPages(currentLocale, key);

		// Null means no source knows the key. The flag below is set when at least one page has a
		// URL, and an empty string is returned when none does.
		if (pages.isEmpty()) {
			return null;
		}
		boolean hasError = false;
		for (HelpPage page : pages) {
			if (page.getUrl() != null) {
				hasError = true;
				break;
			}
		}
		// no page has an url
		if (!hasError) {
			return "";
		}
		try {
			// The steps run in a fixed order: join, parse, processors, clean, then the empty-page
			// check.
			String content = ContentJoiner.join(pages, this);
			LOGGER.debug("Help Page content after putting different pages together: " + content);
			Document doc = HelpContentMerger.parse(content);

			if (LOGGER.isDebug()) {
				LOGGER.debug("Help Page content after Merging: " + HelpContentMerger.serialize(doc));
			}

			for(HelpPageContentProcessor p : processors) {
				p.process(key, doc, pages, currentLocale);
			}

			DocumentCleaner.clean(doc);

			// With no "dokuwiki" element left, an error paragraph is inserted as the first child
			// of "inet_page". Without that element, the document is returned unchanged.
			boolean isEmpty = doc.getElementsByClass("dokuwiki").size() == 0;
			if(isEmpty) {
				Element content2 = doc.getElementById("inet_page");
				if(content2 != null) {
					Element wrapper = new Element("div");
					wrapper.addClass("dokuwiki");
					content2.insertChildren(0, wrapper);

					Element p = new Element("p");
					p.addClass("error");
					p.appendText(MSG.getMsg("helpPage.empty"));
					wrapper.appendChild(p);
				}
			}

			String result = HelpContentMerger.serialize(doc);
			if (LOGGER.isDebug()) {
				LOGGER.debug("Help Page content after Content Processors: " + result);
			}
			return result;
		} catch (Exception e) {
			// Every failure is logged only at debug level and rethrown with the page key.
			LOGGER.debug(e);
			throw new IllegalStateException("Cannot load content for page: " + key, e);
		}
	}

	/**
	 * Register a new content cleaner to be used when loading the content of a page with {@link #getHelpPageContent(Locale, String, boolean)}
	 * @param processor the cleaner to add
	 */
	public static void register(@Nonnull HelpPageContentProcessor processor) {
		// A null processor fails immediately. The list is static, so the processor applies to all
		// registries.
		processors.add(Objects.requireNonNull(processor));
	}

	@Override
	public String getPageKeyForUrl(String url, Locale locale) {
		if(!url.startsWith("/")) {
			url = "/"+url;
		}
		for (PageCacheSource pageSource : providers) {
			String key = pageSource.getPageKeyForUrl(url, locale);
			if (key != null) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Returns the first page in lookup order, or null if no source knows the key.
	 */
	public InternalHelpPage findPage(@Nonnull Locale locale, @Nonnull String key) {
		for (PageCacheSource pageSource : providers) {
			PageLookupResult lookupPage = pageSource.lookup(locale, key);
			if (lookupPage != null) {
				return (InternalHelpPage) lookupPage.getPage();
			}
		}
		return null;
	}

	public Locale resolveLocale(Locale currentLocale) {
		// Starts at ROOT, so the result is at least as specific as any source's answer.
		Locale bestLocale = Locale.ROOT;
		for (PageCacheSource pageSource : providers) {
			Locale otherLocale = pageSource.resolveLocale(currentLocale);
			bestLocale = pickLocale(bestLocale, otherLocale);
		}
		return bestLocale;
	}

	/**
	 * Between two locales, pick the most likely to be the correct one. If there is
	 * a difference in the locale, choose the more specific part of them.
	 * 
	 * @param loc1
	 *            the one locale
	 * @param loc2
	 *            the other locale
	 * @return the locale to use
	 */
	private Locale pickLocale(Locale loc1, Locale loc2) {
		if (!loc1.getLanguage().isEmpty() && loc2.getLanguage().isEmpty()) {
			return loc1;
		} else if (loc1.getLanguage().isEmpty() && !loc2.getLanguage().isEmpty()) {
			return loc2;
		}
		if (!loc1.getCountry().isEmpty() && loc2.getCountry().isEmpty()) {
			return loc1;
		} else if (loc1.getCountry().isEmpty() && !loc2.getCountry().isEmpty()) {
			return loc2;
		}
		if (!loc1.getVariant().isEmpty() && loc2.getVariant().isEmpty()) {
			return loc1;
		} else if (loc1.getVariant().isEmpty() && !loc2.getVariant().isEmpty()) {
			return loc2;
		}
		// the same
		return loc1;
	}

	/**
	 * Same merging as getRootHelpPages but without pruning, so pages hidden from the table of
	 * contents are included.
	 */
	public List<InternalHelpPage> getAllHelpPages(Locale currentLocale) {
		List<InternalHelpPage> rootPages = new ArrayList<>();

		for (PageCacheSource pageSource : providers) {
			rootPages.addAll(pageSource.getPages(currentLocale));
		}

		HashMap<String, InternalHelpPage> registeredPages = new HashMap<>();

		Iterator<InternalHelpPage> it = rootPages.iterator();
		while (it.hasNext()) {
			if(!registerPage(it.next(), registeredPages)) {
				it.remove();
			}
		}

		// resolve all titles for all pages
		for (HelpPage page : rootPages) {
			resolveTitle(currentLocale, page);
		}
		return rootPages;
	}

	public String getPlainContent(String url, Locale currentLocale) {
		String plainText = SearchResultBuilder.toPlainText(getHelpPageContent(currentLocale, url, true));
		// Newlines become spaces so the text fits on one line.
		return plainText.replace("\n", " ");
	}

	/**
	 * checks if the page is accessible for the server.
	 *
	 */
	public boolean isAccessible(InternalHelpPage page) {

		// Every page must have at least one originating provider. A page is accessible if any of
		// them accepts it.
		if (page.getOriginatingProviders().isEmpty()) {
			throw new IllegalArgumentException("There cannot be a page without any originating provider! " + page.getKey());
		}
		for (PageCacheSource source : page.getOriginatingProviders()) {
			if (source.accepts(page)) {
				return true;
			}
		}
		return false;
	}

	public void addPage(String key, URL url) {
		pageCache.addPage(key, url);
	}

	@Override
	public HelpPage getHelpPageForKey(@Nonnull Locale currentLocale, @Nonnull String key) {
		return findPage(currentLocale, key);
	}
}
