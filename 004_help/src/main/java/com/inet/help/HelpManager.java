package com.inet.help;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.content.merge.HtmlDocuments;
import com.inet.help.content.merge.PageMerger;
import com.inet.help.content.merge.SectionMerger;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.ManualPageSource;
import com.inet.help.pagecache.PageCache;
import com.inet.help.pagecache.PageSource;
import com.inet.help.pagecache.VirtualHelpPageProvider;
import com.inet.help.search.HelpSearchResult2;
import com.inet.help.search.HelpSearchService;
import com.inet.help.util.HtmlEntities;
import com.inet.lib.list.PairList;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.help.HelpProviderNeverInToC;
import com.inet.plugin.help.HelpSearchRecord;
import com.inet.plugin.help.HelpSearchResult;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
 * Manages our help pages. Many of the logic to find particular pages is encapsulated at the sub package
 */
public class HelpManager implements HelpAdminBackdoor {

    /**
     * Caches our resources with locale. Always the last entry of the {@link #pageCaches}.
     */
    private final VirtualHelpPageProvider                    resourcePageCache = new VirtualHelpPageProvider();

    /**
     * The page sources that are queried for pages, in order.
     */
    private final List<PageSource>                           pageCaches        = new ArrayList<>();

    /**
     * Manages the search, builds the IndexSearchEngine for a locale and that search-engine can be
     * queried for searching and triggers to reindex all data.
     */
    private HelpSearchService                                searchManager     = new HelpSearchService(this);

    /**
     * Manages all pages that have been added dynamically
     */
    private ManualPageSource                                 manualPageCache   = new ManualPageSource();

    /**
     * The HelpPageContentProcessors
     */
    private static final List<HelpPageContentProcessor>      contentProcessors = new ArrayList<>();

    /**
     * Cache of help page keys that have been hidden because the corresponding config category
     * was vetoed by a plugin. Lazily initialized.
     */
    private volatile Set<String>                             hiddenPageKeys;


    /**
     * Package visible default constructor
     */
    HelpManager() {
        // Package visible default constructor
    }


    void loadProviders() {
        List<@Nonnull HelpProvider> helpProvider = ServerPluginManager.getInstance().get(HelpProvider.class);
        addProviderPages(helpProvider);
    }

    /**
     * Adds the pages that are provided by the given parameter to the external help caches.
     * 
     * @param providers the providers whose pages should be added
     */
    private void addProviderPages(List<@Nonnull HelpProvider> providers) {
        // Sorts the given list in place. The resulting order decides which source answers first in
        // getResource, getPage and getPageKeyForUrl.
        Collections.sort(providers);

        for (HelpProvider provider : providers) {
            pageCaches.add(new PageCache(Objects.requireNonNull(provider)));
        }
        // Manually added pages come after all providers, so a provider page with the same key or
        // url takes precedence over a manual one.
        pageCaches.add(manualPageCache);

        // Shall always be last
        pageCaches.add(resourcePageCache);
    }

    /**
     * Gets all pages that should be the topmost pages in our TableOfContent in a specific locale.
     * 
     * @param locale that should be checked for resources
     * @return the pages that should be themost pages
     */
    public List<InternalHelpPage> getRootHelpPages(Locale locale) {
        ArrayList<InternalHelpPage> pages = new ArrayList<>();
        // Sources are collected in order, so on a duplicate key the root page of the earlier
        // source is kept and later ones are merged into it.
        for (PageSource externalHelpPage : pageCaches) {
            externalHelpPage.collectPages(pages, locale);
        }
        final Map<String, InternalHelpPage> allPages = new HashMap<>();
        for (Iterator<InternalHelpPage> it = pages.iterator(); it.hasNext();) {
            InternalHelpPage page = it.next();
            if (!mergeDuplicatePages(page, allPages)) {
                // Remove root page, if it was added before
                it.remove();
            }
        }

        // The table of contents filter runs after merging because merging can change showInToc of
        // the kept page.
        for (Iterator<InternalHelpPage> it = pages.iterator(); it.hasNext();) {
            InternalHelpPage page = it.next();
            if (!filterTocPages(page)) {
                it.remove();
            }
        }

        // Outside of the help center mode, pages of vetoed configuration categories are removed from the tree
        if (!ConfigurationManager.isHelpCenterMode()) {
            for (Iterator<InternalHelpPage> it = pages.iterator(); it.hasNext();) {
                InternalHelpPage page = it.next();
                if (!filterVetoedPages(page)) {
                    it.remove();
                }
            }
        }

        // Titles are completed only for pages left after filtering, including their children.
        for (HelpPage page : pages) {
            ensurePageTitle(locale, page);
        }

        if (HelpServerPlugin.LOGGER.isDebug()) {
            StringBuilder sb = new StringBuilder();
            for (InternalHelpPage page : pages) {
                appendPageTree(page, "\t", sb);
            }
            HelpServerPlugin.LOGGER.debug("Helptree:\n" + sb.toString());
        }
        return pages;
    }

    private void appendPageTree(HelpPage page, String prefix, StringBuilder sb) {
        sb.append("\n" + prefix + page.getKey() + " ( " + page.getUrl() + " )");
        for (HelpPage subPage : page.getChildPages()) {
            appendPageTree(subPage, prefix + "\t", sb);
        }
    }

    /**
     * Remove all pages that do not have {@link HelpPage#showInToc()} set and all their childs. They will be
     * reachable, but not shown in the Tree.
     * 
     * @param page the page that should be checked
     * @return true if the page should be kept
     */
    private boolean filterTocPages(HelpPage page) {
        // A page hidden from the table of contents takes its whole subtree with it, even children
        // that would be shown.
        if (!page.showInToc()) {
            // don't even add it's descendants
            HelpServerPlugin.LOGGER.debug(String.format(
                    "Page '%s' has no title - this page and all its children will not be added to the TableOfContent. It may only be accessed by a page-link. Url is %s",
                    page.getKey(), page.getUrl()));
            return false;
        } else {
            for (Iterator<HelpPage> it = page.getChildPages().iterator(); it.hasNext();) {
                HelpPage child = it.next();
                if (!filterTocPages(child)) {
                    it.remove();
                }
            }
            return true;
        }

    }

    /**
     * Removes all pages from the tree whose configuration category has been vetoed by another plugin.
     * 
     * @param page the page that should be checked against the veto list.
     * @return true if the page should be kept in the tree
     */
    private boolean filterVetoedPages(HelpPage page) {
        if (getHiddenPageKeys().contains(page.getKey())) {
            HelpServerPlugin.LOGGER.debug(String.format(
                    "Page '%s' is hidden because its configuration category was vetoed by another plugin. Url is %s",
                    page.getKey(), page.getUrl()));
            return false;
        }
        for (Iterator<HelpPage> it = page.getChildPages().iterator(); it.hasNext();) {
            HelpPage child = it.next();
            if (!filterVetoedPages(child)) {
                it.remove();
            }
        }
        return true;
    }

    /**
     * If the title of a given page is null, try to find the page title in the other pages (for example if another
     * resource has the same key, but different localizations). If page-title is not known, create its value by it's
     * name
     * 
     * @param locale query all known pages for a given locale
     * @param page which's page-title should be completed
     */
    private void ensurePageTitle(Locale locale, HelpPage page) {
        // The title is taken from the first source in pageCaches order that has a title for this
        // key in the locale.
        if (page.getTitle() == null) {
            Optional<String> title = findPagesForKey(locale, page.getKey())//
                                                                           .stream()//
                                                                           .map(p -> p.getTitle())//
                                                                           .filter(t -> t != null)//
                                                                           .findFirst();
            if (title.isPresent()) {
                page.setTitle(title.get());
            } else {
                // replace dash by whitespace
                String pageName = page.getKey().replace('-', ' ');

                // find all words that start with lowercase and upcase them: me too -> Me Too
                Matcher matcher = Pattern.compile("(^| )[a-z\u00e4\u00f6\u00fc]").matcher(pageName);
                while (matcher.find()) {
                    pageName = pageName.replaceFirst(matcher.group(), matcher.group().toUpperCase());
                }
                page.setTitle(pageName);
            }
        }
        for (HelpPage child : page.getChildPages()) {
            ensurePageTitle(locale, child);
        }
    }

    /**
     * Merges the pageToMerge with a already known page having the same keys
     * 
     * @param pageToMerge the page that should be merged
     * @param allPages the datamap of all pages that have already been merged e.g.
     * @return true, if this page is new to our help-page collection
     */
    private boolean mergeDuplicatePages(InternalHelpPage pageToMerge, Map<String, InternalHelpPage> allPages) {
        final String key = pageToMerge.getKey();
        InternalHelpPage mapped = allPages.get(key);
        if (mapped == null) {
            List<String> keysToSearch = new ArrayList<>();
            keysToSearch.addAll(pageToMerge.getAlternativeKeys());
            keysToSearch.add(pageToMerge.getKey());
            // Without a direct hit on the key, any known page sharing a key or alternative key
            // with this page is merged into instead. The keys of this page are checked against
            // both the main key and the alternative keys of every known page.
            Optional<InternalHelpPage> findAny = allPages.values()//
                                                         .parallelStream()//
                                                         .filter(p -> keysToSearch.contains(p.getKey())
                                                                 || p.getAlternativeKeys()//
                                                                     .stream()//
                                                                     .filter(k -> keysToSearch.contains(k))//
                                                                     .findAny()//
                                                                     .isPresent())//
                                                         .findFirst();
            if (findAny.isPresent()) {
                // This page is an alternative key, so we can also merge the contents with that page instead.
                mapped = findAny.get();
            }
        }
        if (mapped != null) {
            logDuplicateLocation(mapped, pageToMerge);

            // An existing title is never replaced; only a missing one is filled in.
            if (mapped.getTitle() == null) {
                String title = pageToMerge.getTitle();
                if (title != null) {
                    mapped.setTitle(title);
                }
            }
            // The merged page stays an alternative only if both pages are alternatives. One real
            // page makes the result real.
            mapped.setAlternative(mapped.isAlternative() && pageToMerge.isAlternative());
            mapped.getAlternativeKeys().addAll(pageToMerge.getAlternativeKeys());
            mapped.getOriginatingProviders().addAll(pageToMerge.getOriginatingProviders());
            // A merged page is never shown in the table of contents if any originating provider is
            // a HelpProviderNeverInToC. Otherwise it is shown when either the existing or the
            // incoming page asks for it.
            mapped.setShowInToc(mapped.getOriginatingProviders()//
                                      .stream()//
                                      .filter(p -> p instanceof HelpProviderNeverInToC)//
                                      .findFirst()//
                                      .isPresent() ? false : mapped.showInToc() || pageToMerge.showInToc());
            // Visibility is overwritten by the page merged last, not combined with the earlier
            // value.
            mapped.setIsVisibleForCurrentProduct(pageToMerge.isVisibleForCurrentProduct());
            int oldCount = mapped.getChildPages().size();

            for (HelpPage child : pageToMerge.getChildPages()) {
                // Only children that are new to the whole collection are attached to the existing
                // page. Known children have already been merged into their existing counterpart by
                // the recursive call.
                if (mergeDuplicatePages((InternalHelpPage)child, allPages)) {
                    mapped.addPage(child);
                }
            }
            // Reordering only happens when the incoming page brings more children than the
            // existing page had before the merge. With fewer or equal children, the existing order
            // is kept.
            if (oldCount < pageToMerge.getChildPages().size()) {
                reorderChildPages(pageToMerge, mapped);
            }

            // Don't need to do more, as this page will NOT be added to our tree
            return false;
        } else {
            // This is the only page with that key. Add that page and all its keys and childs to the lookup map
            allPages.put(key, pageToMerge);
            // Alternative keys also point to this page, so later duplicates that use one of them
            // are found by the direct map lookup.
            pageToMerge.getAlternativeKeys().forEach(k -> allPages.put(k, pageToMerge));
            for (Iterator<InternalHelpPage> it = pageToMerge.<InternalHelpPage>getChildPages().iterator(); it.hasNext();) {
                InternalHelpPage child = it.next();
                // Children whose key is already known elsewhere are merged there and removed from
                // this subtree, so each key appears at most once in the result.
                if (!mergeDuplicatePages(child, allPages)) {
                    it.remove();
                }
            }
            return true;
        }
    }

    private void reorderChildPages(HelpPage fromPage, HelpPage toPage) {
        List<HelpPage> childPages = toPage.getChildPages();
        for (int i = 0; i < fromPage.getChildPages().size(); i++) {
            HelpPage child = fromPage.getChildPages().get(i);
            Optional<HelpPage> findFirst = childPages.stream().filter(c -> c.getKey().equals(child.getKey())).findFirst();
            // Moves the matching child to index i so that mapped follows the child order of the
            // incoming page. Math.min clamps the index because the list may have shrunk by one
            // after the remove.
            if (findFirst.isPresent() && childPages.indexOf(findFirst.get())!=i) {
                childPages.remove(findFirst.get());
                childPages.add(Math.min(i, childPages.size()), findFirst.get());
            }
        }
    }

    /**
     * The first argument receives the page already in the tree and the second the newly found
     * duplicate. The message is logged only when their paths differ, so a page repeated at the
     * same place stays silent.
     */
    private void logDuplicateLocation(InternalHelpPage toMerge, InternalHelpPage target) {
        String pagePathToMerge = getPagePath(toMerge);
        String newPagePath = getPagePath(target);
        if (!pagePathToMerge.equals(newPagePath)) {
            final String message = String.format("Page '%s' was added again in an other location. It already existed at %s (%s) and was added again at %s (%s). Childs of new page will be added to already existing page.",
                                                 target.getKey(),
                                                 pagePathToMerge,
                                                 toMerge.getTitle(),
                                                 newPagePath,
                                                 target.getTitle());
            HelpServerPlugin.LOGGER.info(message);
        }
    }

    private String getPagePath(HelpPage page) {
        StringBuilder pagePath = new StringBuilder();
        HelpPage p = page;
        while (p != null) {
            // Builds the path from the root downwards, for example "/parent/child".
            pagePath.insert(0, "/" + p.getKey());
            p = p.getParentPage();
        }
        return pagePath.toString();
    }

    /**
     * Finds a resource in the page caches.
     *
     * @param resourceName the name of the resource
     * @return the resource or null if not found
     */
    public @Nullable URL getResource(String resourceName) {
        // Sources are queried without a leading slash, for example "/img/a.png" is looked up as
        // "img/a.png". Only one slash is removed.
        if (resourceName.startsWith("/")) {
            resourceName = resourceName.substring(1);
        }

        for (PageSource c : pageCaches) {
            URL resource = c.getResource(resourceName);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Finds a resource in the page caches or in the resources bundled with this plugin.
     *
     * @param name the name of the resource
     * @return the resource or null if not found
     */
    public @Nullable URL findResource(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        URL resource = getResource(name);
        final ClassLoader myCL = getClass().getClassLoader();
        if (resource == null) {
            // Falls back to resources bundled with this plugin, in the "resources" folder first
            // and then the "help" folder. requireNonNull throws if the class has no class loader.
            resource = Objects.requireNonNull(myCL).getResource("com/inet/help/resources/" + name);
        }
        if (resource == null) {
            resource = Objects.requireNonNull(myCL).getResource("com/inet/help/help/" + name);
        }
        return resource;
    }

    /**
     * Finds all pages that match the given search expression. See {@link HelpSearchResult2} for the result.
     * 
     * @param locale defines the locale of the pages that shall be found
     * @param searchPhrase the search phrase to match the page-content
     * @return the result, or a empty result if the search phrase is empty
     */
    public HelpSearchResult search(@Nonnull Locale locale, @Nullable String searchPhrase) {
        // A null or blank phrase never reaches the search service.
        if (searchPhrase == null || searchPhrase.trim().isEmpty()) {
            // searchkey is empty, return empty list - the same as if we'd get 0-searchtoken
            return new HelpSearchResult(new ArrayList<String>(), new ArrayList<HelpSearchRecord>());
        } else {
            HelpSearchResult2 searchResult = this.searchManager.search(searchPhrase, locale);
            List<String> words = toSearchTerms(searchResult.getSearchTerms());
            return new HelpSearchResult(words, toSearchRecords(searchResult.getResult()));
        }
    }

    /**
     * Search like in {@link #search(Locale, String)} but returning the pages directly and considering the
     * {@link #isPageVisible(InternalHelpPage)} property.
     *
     * @param locale the locale to search for
     * @param query the query string
     * @param maxResults the number of results maximal returned
     *
     * @return the found pages.
     */
    public @Nonnull List<InternalHelpPage> searchPages(@Nonnull Locale locale, @Nullable String query, int maxResults) {
        if (query == null || query.trim().isEmpty()) {
            return new ArrayList<>();
        } else {
            IndexSearchEngine searchEngine = this.searchManager.getSearchEngine(locale);
            SearchCommand searchCommand = new TextSearchCommandBuilder(searchEngine, query).build(locale);
            // Waits at most 1000 x 10 ms, about 10 seconds, for a running reindex. When
            // interrupted, it stops waiting and searches the current index.
            int maxLoop = 1000;// max 10 sec for the reindex (if reindex is needed), necessary for an eventual direct search after an empty cache
            while (maxLoop-- > 0 && searchEngine.isReindexRunning()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            SearchResult<InternalHelpPage> result = searchEngine.search(searchCommand);
            List<InternalHelpPage> pages = new ArrayList<>();
            Set<String> visitedPages = new HashSet<>();
            for (SearchResultEntry<InternalHelpPage> resultEntry : result.getEntries()) {
                InternalHelpPage page = resultEntry.getId();
                // Only the first, best-ranked entry per key is considered. An invisible page still
                // marks its key as visited, so later entries with that key are skipped as well.
                // Pages the indexing found not meant for the current product are left out.
                if (visitedPages.add(page.getKey())) {
                    if (page.isVisibleForCurrentProduct() && isPageVisible(page)) {
                        pages.add(page);
                        // maxResults of 0 or less means no limit.
                        if (maxResults > 0 && pages.size() >= maxResults) {
                            break;
                        }
                    }
                }
            }
            return pages;
        }
    }

    /**
     * Gets the page-title that should be shown to the user
     * @param page the page whose {@link HelpPage#getTitle()} should be returned. If title is empty, try to
     *            "guess" the title by extracting key from url (if available) or returning the page-key
     * @return the title of the page or the url of the page (without localization and file-extension) or the pagekey (if
     *         url == null)
     */
    public @Nonnull String getPageDisplayName(@Nonnull InternalHelpPage page) {
        String pageTitle = page.getTitle();
        if (pageTitle != null) {
            return pageTitle;
        } else {
            String url = page.getUrl();
            if (url != null) {
                // Example: "/de/help/setup.html" gives "setup". For "/v1.2/page" the last dot lies
                // before the file name, so the name runs to the end and gives "page".
                int fileStart = url.lastIndexOf('/') + 1;
                int fileEnd = url.lastIndexOf('.');
                if (fileEnd < fileStart) {
                    fileEnd = url.length();
                }
                return url.substring(fileStart, fileEnd);
            } else {
                return page.getKey();
            }
        }
    }

    /**
     * Initializes the search engine for a specific locale if it is not yet initialized.
     *
     * @param locale the locale to search for
     */
    public void initSearch(@Nonnull Locale locale) {
        this.searchManager.initSearch(locale);
    }

    /**
     * Checks if the search cache for the given locale is already initialized.
     *
     * @param locale the locale to search for
     * @return true if initialized
     */
    public boolean isSearchCacheInitialized(@Nonnull Locale locale) {
        return this.searchManager.isInitialized(locale);
    }

    public boolean isSearchReindexRunning(@Nonnull Locale locale) {
        return this.searchManager.isReindexing(locale);
    }

    /**
     * Clears already loaded search caches
     */
    public void resetSearch() {
        this.searchManager.resetSearch();
        // Also drops the cached bundled resources, not only the search indexes.
        this.resourcePageCache.clearCache();
    }

    private List<String> toSearchTerms(List<HelpSearchResult2.SearchTerm> searchTerms) {
        List<String> allTerms = new ArrayList<>();
        for (HelpSearchResult2.SearchTerm searchTerm : searchTerms) {
            String t = searchTerm.getText();
            String prefix = "";
            // The operator becomes a prefix on every emitted term: "*" for Contains, "=" for
            // Equals and none otherwise.
            switch (searchTerm.getOperator()) {
                case Contains:
                    prefix = "*";
                    break;
                case Equals:
                    prefix = "=";
                    break;
                default:
                    break;
            }
            allTerms.add(prefix + t);

            // Both alternative spellings are added only if they differ from the original term.
            String token = HtmlEntities.encode(t, true);
            if (!token.equals(t)) {
                allTerms.add(prefix + token);
            }
            token = HtmlEntities.encode(t, false);
            if (!token.equals(t)) {
                allTerms.add(prefix + token);
            }

            // Tokens are added with the same prefix, skipping any that are already in the list.
            for (String searchToken : TextSearchTokenizer.DEFAULT.tokens(t, 3)) {
                if (!allTerms.contains(prefix + searchToken)) {
                    allTerms.add(prefix + searchToken);
                }
            }

        }
        return allTerms;
    }

    private List<HelpSearchRecord> toSearchRecords(SearchResult<InternalHelpPage> searchResult) {
        List<HelpSearchRecord> result = new ArrayList<>();
        for (SearchResultEntry<InternalHelpPage> r : searchResult.getEntries()) {
            InternalHelpPage page = r.getId();
            // Keeps only the first entry per page key. Entries of invisible pages (also those not
            // meant for the current product) are skipped but do not block a later entry with the same key.
            if (!result.stream().anyMatch(r2 -> r2.getKey().equals(page.getKey()))) {
                if( page.isVisibleForCurrentProduct() && isPageVisible(page) ) {
                    String pageTitle = getPageDisplayName(page);
                    r.setDisplayName(pageTitle);
                    HelpSearchRecord record = new HelpSearchRecord(r.getFirstResultLine(), page.getKey(), r.getSecondResultLine());
                    // The record is flagged as possibly containing HTML when the display name
                    // differs from the title the record derived from the first result line.
                    record.setMayContainHTML(!pageTitle.equals(record.getPageTitle()));
                    result.add(record);
                }
            }
        }
        return result;
    }

    /**
     * Return a list of HtmlPages, in case that help page keys overlap.
     * @param locale the locale of the pages
     * @param key the page key
     * @return all HelpPages that match the language for help page key
     */
    private List<HelpPage> findPagesForKey(Locale locale, String key) {
        List<HelpPage> result = new ArrayList<>();
        HelpServerPlugin.LOGGER.debug("Loading HelpPages with the locale: " + locale + " for key " + key);
        for (PageSource c : pageCaches) {
            PageCache.LocalizedValue<InternalHelpPage> localizedContent = c.findPage(locale, key);
            if (localizedContent != null) {
                result.add(localizedContent.getValue());
            }
        }
        return result;

    }

    /**
     * Return the locale that has been defined for the page with the given key.
     * 
     * @param locale we prefer to get the page for
     * @param key the page key
     * @return the locale of the object with the key and that locale
     */
    private @Nonnull Locale findLocaleForKey(@Nonnull final Locale locale, final @Nonnull String key) {
        Locale localeOfBestContent = locale;
        // The source with the lowest priority value wins. Because the comparison is >=, a later
        // source with an equal priority replaces an earlier one. Only pages with a url count.
        // Without any such page, the requested locale is returned unchanged.
        int originPriority = Integer.MAX_VALUE;
        for (PageSource c : pageCaches) {
            PageCache.LocalizedValue<InternalHelpPage> findPage = c.findPage(locale, key);
            if (findPage != null) {
                if (findPage.getValue().getUrl() != null) {
                    if (originPriority >= c.getPriority()) {
                        HelpServerPlugin.LOGGER.debug("Found a different language than has been requested: " + findPage.getLocale());
                        originPriority = c.getPriority();

                        localeOfBestContent = findPage.getLocale();
                    }
                }
            }
        }
        return localeOfBestContent;
    }

    /**
     * Finds the HTML-page that has been defined with the given key. If the page is defined at several different
     * locations, their contents are merged.
     * 
     * @param locale defines the language in which the page should be loaded
     * @param key defines the page
     * @param advanced not evaluated
     * @return the content of the page, an empty string if no page has an url, or null if the page is unknown
     */
    @Override
    public @Nullable String getHelpPageContent(@Nonnull Locale locale, @Nonnull String key, boolean advanced) {
        // The locale is resolved first so that all pages for the key are then loaded in that
        // single locale.
        locale = findLocaleForKey(locale, key);

        List<HelpPage> pages = findPagesForKey(locale, key);
        if (pages.isEmpty()) {
            return null;
        }
        boolean hasUrl = false;
        for (HelpPage p : pages) {
            if (p.getUrl() != null) {
                hasUrl = true;
                break;
            }
        }
        // An empty string tells callers that the key is known but no page has content. null means
        // the key is unknown.
        if (!hasUrl) {
            // None of the pages has content
            return "";
        }

        try {
            // Merge the contents of all pages found for the key
            String mergedContent = PageMerger.mergeContent(pages, this);
            HelpServerPlugin.LOGGER.debug("Help Page content after putting different pages together: " + mergedContent);

            Document document = HtmlDocuments.parseHtml(mergedContent);

            if (HelpServerPlugin.LOGGER.isDebug()) {
                mergedContent = HtmlDocuments.serializeHtml(document);
                HelpServerPlugin.LOGGER.debug("Help Page content after Merging: " + mergedContent);
            }

            // We call some content Processors for this page see: HelpPageContentProcessor for more
            for (HelpPageContentProcessor p : contentProcessors) {
                p.process(key, document, pages, locale);
            }

            SectionMerger.mergeHeaderSections(document);

            SectionMerger.removeEmptyWrappers(document);
            
            // Exactly one dokuwiki section is expected. With none, an error paragraph is inserted
            // as the first child of #inet_page. If that element is missing, the document is
            // returned without the message. With more than one, the content is only logged and
            // left as is.
            int countDoukuWikiParts = document.getElementsByClass("dokuwiki").size();
            if (countDoukuWikiParts == 0) {
            	// fix empty content
            	Element inetPage = document.getElementById("inet_page");
            	if (inetPage != null) {
            		Element divDokuWiki = new Element("div");
            		divDokuWiki.addClass("dokuwiki");
            		inetPage.insertChildren(0, divDokuWiki);
            		Element p = new Element("p");
            		p.addClass("error");
            		p.appendText(HelpServerPlugin.MSG.getMsg("helpPage.empty"));
            		divDokuWiki.appendChild(p);
            	}
			} else if (countDoukuWikiParts > 1) {
				// a HelpPageContentProcessor should not create additional sections with that class
				HelpServerPlugin.LOGGER.error("Help Page '" + key + "' with locale '" + locale + "' produced output with multiple dokuwiki content sections, which should not be the case!");
			}

            // and return back the content to get displayed
            String result = HtmlDocuments.serializeHtml(document);
            if (HelpServerPlugin.LOGGER.isDebug()) {
                HelpServerPlugin.LOGGER.debug("Help Page content after Content Processors: " + result);
            }
            return result;
        } catch (Exception e) {
            HelpServerPlugin.LOGGER.debug(e);
            throw new IllegalStateException("Cannot load content for page: " + key, e);
        }
    }

    /**
     * Register a page content processor. The processor will be called for every page that is delivered by this plugin.
     * 
     * @param processor the processor for help pages that will be registered
     */
    public static void register(@Nonnull HelpPageContentProcessor processor) {
        // The list is static, so a processor applies to every HelpManager instance, in
        // registration order.
        contentProcessors.add(Objects.requireNonNull(processor));
    }

    /**
     * Gets the key for the page with the given url.
     *
     * @param url the url thats page-key should be found
     * @param locale the locale of the page
     * @return the page key or null if no page is known for that url
     */
    @Override
    public String getPageKeyForUrl(@Nonnull String url, @Nonnull Locale locale) {
        // Unlike resources, urls are matched with a leading slash, so one is added when missing.
        if (!url.startsWith("/")) {
            url = "/" + url;
        }

        for (PageSource pc : pageCaches) {
            String pageKey = pc.getPageKeyForUrl(url, locale);
            if (pageKey != null) {
                return pageKey;
            }
        }

        return null;
    }

    /**
     * Gets a help page for a page key
     *
     * @param locale the preferred locale for the page
     * @param key the page key
     * @return the specific locale page or a general page or null
     */
    public InternalHelpPage getPage(@Nonnull Locale locale, @Nonnull String key) {
        for (PageSource pc : pageCaches) {
            PageCache.LocalizedValue<InternalHelpPage> ret = pc.findPage(locale, key);
            if (ret != null) {
                return ret.getValue();
            }
        }
        return null;
    }

    /**
     * Resolve a locale to the locale a page can really support and get pages for.
     *
     * @param locale the locale to resolve
     * @return the locale which can really get get pages for, the root locale is returned if has no pages
     */
    public Locale resolveLocale(Locale locale) {
        // Starts from Locale.ROOT and keeps the most specific locale any source resolves to.
        // Example: sources giving "de" and "de_DE" yield "de_DE".
        Locale bestLocale = Locale.ROOT;
        for (PageSource cache : pageCaches) {
            bestLocale = pickMoreSpecificLocale(bestLocale, cache.resolveLocale(locale));
        }

        return bestLocale;
    }

    /**
     * Returns the more specific locale of two
     *
     * @param l1 One locale to compare
     * @param l2 the other locale to compare
     * @return the more specific locale
     */
    private Locale pickMoreSpecificLocale(Locale l1, Locale l2) {
        // Language is compared first, then country, then variant. Only presence counts: "de"
        // against "en_US" returns "en_US".
        if (!l1.getLanguage().isEmpty() && l2.getLanguage().isEmpty()) {
            return l1;
        } else if (l1.getLanguage().isEmpty() && !l2.getLanguage().isEmpty()) {
            return l2;
        }
        if (!l1.getCountry().isEmpty() && l2.getCountry().isEmpty()) {
            return l1;
        } else if (l1.getCountry().isEmpty() && !l2.getCountry().isEmpty()) {
            return l2;
        }
        if (!l1.getVariant().isEmpty() && l2.getVariant().isEmpty()) {
            return l1;
        } else if (l1.getVariant().isEmpty() && !l2.getVariant().isEmpty()) {
            return l2;
        }
        // With equal specificity, the first argument, the result so far, is kept.
        return l1;
    }

    /**
     * Gets all pages for a locale
     *
     * @param locale the locale of the pages to get
     * @return the pages of that locale
     */
    public List<InternalHelpPage> getAllHelpPages(Locale locale) {
        // Unlike getRootHelpPages, duplicates are merged here but no table of contents or veto
        // filtering is applied.
        List<InternalHelpPage> ret = new ArrayList<>();
        for (PageSource cache : pageCaches) {
            ret.addAll(cache.getPages(locale));
        }
        final Map<String, InternalHelpPage> allPages = new HashMap<>();
        for (Iterator<InternalHelpPage> it = ret.iterator(); it.hasNext();) {
            InternalHelpPage page = it.next();
            if (!mergeDuplicatePages(page, allPages)) {
                // Remove root page, if it was added before
                it.remove();
            }
        }
        for (HelpPage page : ret) {
            ensurePageTitle(locale, page);
        }
        return ret;
    }

    @Override
    public HelpPage getHelpPageForKey(@Nonnull Locale locale, @Nonnull String key) {
        return getPage(locale, key);
    }

    /**
     * Checks if this page is visible. A page is visible if one of the pagecaches with that page says its is visible.
     * Outside of the help center mode, pages of vetoed configuration categories are never visible.
     *
     * @param page the page to check
     * @return true if this page is visible
     */
    public boolean isPageVisible(InternalHelpPage page) {
        // Vetoed pages are rejected before the provider check, so in that case even a page without
        // originating providers returns false instead of throwing.
        if (!ConfigurationManager.isHelpCenterMode() && getHiddenPageKeys().contains(page.getKey())) {
            return false;
        }
        // Every page must come from at least one source; otherwise this throws
        // IllegalArgumentException. A page is visible as soon as any of its sources reports it
        // visible.
        if (page.getOriginatingProviders().isEmpty()) {
            throw new IllegalArgumentException("There cannot be a page without any originating provider! " + page.getKey());
        }
        for (PageSource externalHelpPage : page.getOriginatingProviders()) {
            if (externalHelpPage.isVisible(page)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the set of help page keys that should be hidden because the corresponding
     * configuration category was vetoed by another plugin. Builds the cache lazily.
     *
     * @return the set of hidden help page keys
     */
    @Nonnull
    private Set<String> getHiddenPageKeys() {
        // The set is computed once per instance and kept. Nothing in this class clears it, so
        // later veto changes only show with a new HelpManager. A failed computation also stays
        // cached as an empty set.
        Set<String> result = hiddenPageKeys;
        if (result == null) {
            synchronized (this) {
                result = hiddenPageKeys;
                if (result == null) {
                    result = computeHiddenPageKeys();
                    hiddenPageKeys = result;
                }
            }
        }
        return result;
    }

    /**
     * Computes the set of help page keys that are hidden because the corresponding
     * configuration category has been vetoed. The help key of each vetoed category is hidden,
     * unless it is still used by a category of the configuration structure.
     *
     * @return the set of hidden help page keys
     */
    @Nonnull
    private Set<String> computeHiddenPageKeys() {
        try {
            Configuration configuration = ConfigurationManager.getInstance().getCurrent();
            List<ConfigStructureProvider> allStructureProviders = DefaultConfigurationProvider.getAllStructureProviders();

            ConfigStructureSettings settings = new ConfigStructureSettings(configuration, Locale.getDefault(), null);

            // collect veto list from all providers
            Map<String, Set<String>> vetoMap = new HashMap<>();
            for (ConfigStructureProvider p : allStructureProviders) {
                // Vetoes are grouped by group key so that each group's categories are loaded only
                // once below.
                PairList<String, String> vetoes = p.getCategoryVetoes(true, settings);
                for (int i = 0; i < vetoes.size(); i++) {
                    String groupKey = vetoes.get(i).getFirst();
                    String categoryKey = vetoes.get(i).getSecond();
                    vetoMap.computeIfAbsent(groupKey, g -> new HashSet<String>()).add(categoryKey);
                }
            }

            Set<String> hiddenKeys = new HashSet<>();
            for (Map.Entry<String, Set<String>> entry : vetoMap.entrySet()) {
                // determine all categories for this group
                Set<ConfigCategory> allCategories = new HashSet<>();
                for (ConfigStructureProvider p : allStructureProviders) {
                    p.addCategoriesTo(allCategories, entry.getKey(), true, settings);
                }
                // for each vetoed category, hide its own help page
                for (ConfigCategory category : allCategories) {
                    // Only categories that are both vetoed for this group and carry a help key
                    // hide a page.
                    if (entry.getValue().contains(category.getKey()) && category.getHelpKey() != null) {
                        hiddenKeys.add(category.getHelpKey());
                    }
                }
            }

            // cross-check: if a help key is still referenced by a visible category in any group, don't hide it.
            ConfigStructure structure = new ConfigStructure(configuration, Locale.getDefault(), true, null, null);
            for (ConfigGroup group : structure.getGroups()) {
                for (ConfigCategory category : structure.getCategories(group.getKey())) {
                    hiddenKeys.remove(category.getHelpKey());
                }
            }

            return hiddenKeys;
        } catch (Exception e) {
            // fail open: don't hide any pages if we cannot evaluate the configuration
            HelpServerPlugin.LOGGER.error("Cannot resolve the vetoed configuration categories to hidden help pages.", e);
            return new HashSet<>();
        }
    }

    /**
     * Adds a manually added page.
     *
     * @param key the page key
     * @param url the url
     */
    public void addPage(String key, URL url) {
        this.manualPageCache.addPage(key, url);
    }

    /**
     * invalidates a page from a provider in the local provider cache
     * @param locale The locale if the page
     * @param key the key of page
     * @param visible Only for PageCaches: if true, page is added to provider again if previously provided page has been removed
     */
    public void invalidateProviderPage(Locale locale, String key, boolean visible) {
        // Only provider-backed PageCache sources are affected; manual and bundled resource pages
        // are left unchanged.
        for (PageSource cache : pageCaches) {
            if (cache instanceof PageCache) {
                ((PageCache)cache).setPageVisibility(locale, key, visible);
            }
        }
    }
}
