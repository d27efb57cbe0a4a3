package com.inet.help;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.contentmerge.DocumentCleaner;
import com.inet.help.contentmerge.HtmlContentMerger;
import com.inet.help.contentmerge.PageContentMerger;
import com.inet.help.pagecache.HelpPageSource;
import com.inet.help.pagecache.InMemoryPageCache;
import com.inet.help.pagecache.ProviderPageCache;
import com.inet.help.search.HelpSearchEngine;
import com.inet.help.search.HtmlTextExtractor;
import com.inet.help.search.SearchResultSet;
import com.inet.help.util.TokenVariants;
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
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;

/**
 * All Help Providers need to be initialized and retrieved here. This will give a single access
 * to the help providers available.
 *
 */
public class HelpManager implements HelpAdminBackdoor {

    /**
     * Lookup order matters: sources are asked in this order and the first hit wins. Sorted
     * HelpProviders come first and the static cache is always last.
     */
    private final List<HelpPageSource> providers = new ArrayList<>();

    private Map<HelpPage, HelpPageSource> pageSources = new HashMap<>();

    /**
     * A list, so the contains check is linear in the number of indexed locales.
     */
    private List<Locale> loadedLocales = new ArrayList<>();

    private HelpSearchEngine searcher = new HelpSearchEngine(this);

    private InMemoryPageCache staticPageCache = new InMemoryPageCache();

    HelpManager() {
        //package private
    }

    /**
     * Init manager.
     */
    void init() {
        // Appends to providers, so init must run only once.
        init(ServerPluginManager.getInstance().get(HelpProvider.class));
    }

    private void init(List<HelpProvider> providerList) {
        Collections.sort(providerList);
        for (HelpProvider provider : providerList) {
            providers.add(new ProviderPageCache(provider));
        }
        // Added after the providers, so pages added through addPage are found only when no
        // provider answers first.
        providers.add(staticPageCache);
    }

    /**
     * Retrieves root HelpPages for the specific locale.
     *
     * @param locale the locale.
     * @return the root pages.
     */
    public List<HelpPage> getRootHelpPages(Locale locale) {
        ArrayList<HelpPage> rootPages = new ArrayList<>();
        for (HelpPageSource provider : providers) {
            provider.addRootPages(rootPages, locale);
        }

        HashMap<String, HelpPage> keys = new HashMap<>();
        Iterator<HelpPage> iterator = rootPages.iterator();
        while (iterator.hasNext()) {
            HelpPage page = iterator.next();
            if (!registerPage(page, keys)) {
                iterator.remove();
            }
        }

        // Runs after merging, because merging ORs showInToc. A hidden page removes its whole
        // subtree.
        Iterator<HelpPage> it = rootPages.iterator();
        while (it.hasNext()) {
            if (!filterForToc(it.next())) {
                it.remove();
            }
        }

        for (HelpPage page : rootPages) {
            ensureTitle(page);
        }

        if (HelpServerPlugin.LOGGER.isDebug()) {
            StringBuilder sb = new StringBuilder();
            for (HelpPage page : rootPages) {
                appendTree(page, "\t", sb);
            }
            HelpServerPlugin.LOGGER.debug("Helptree:\n" + sb.toString());
        }

        return rootPages;
    }

    private void appendTree(HelpPage currentPage, String indentation, StringBuilder sb) {
        sb.append("\n" + indentation + currentPage.getKey() + " (" + " " + currentPage.getUrl() + " )");
        for (HelpPage helpPage : currentPage.getChildPages()) {
            appendTree(helpPage, indentation + "\t", sb);
        }
    }

    /**
     * Mutates child lists in place. Returns false for a page not shown in the TOC, so the caller
     * removes it with all its children.
     */
    private boolean filterForToc(HelpPage page) {

        if (!page.showInToc()) {
            HelpServerPlugin.LOGGER.debug(String.format("Page '%s' has no title - this page and all its children will not be added to the TableOfContent. It may only be accessed by a page-link. Url is %s",
                    page.getKey(), page.getUrl()));
            return false;
        }

        Iterator<HelpPage> it = page.getChildPages().iterator();
        while (it.hasNext()) {
            if (!filterForToc(it.next())) {
                it.remove();
            }
        }

        return true;
    }

    /**
     * Fills missing titles from the key, recursively. Hyphens become spaces and a lowercase letter
     * (a-z, ä, ö, ü) at the start or after a space is capitalised, e.g. "report-designer" becomes
     * "Report Designer". Each match holds only letters and spaces, and the first occurrence of a
     * start letter is at index 0, so replaceFirst hits the matched spot.
     */
    private void ensureTitle(HelpPage currentPage) {
        if (currentPage.getTitle() == null) {
            String title = currentPage.getKey().replace('-', ' ');
            Matcher m = Pattern.compile("(^| )[a-z\u00e4\u00f6\u00fc]").matcher(title);
            while (m.find()) {
                title = title.replaceFirst(m.group(), m.group().toUpperCase());
            }
            currentPage.setTitle(title);
        }
        for (HelpPage child : currentPage.getChildPages()) {
            ensureTitle(child);
        }
    }

    /**
     * Returns true when the key is new, so the caller keeps the page. Returns false when the page
     * was merged into the earlier page with that key, so the caller must drop it. The keys map
     * spans the whole tree, so a key keeps the position where it first appeared.
     */
    private boolean registerPage(HelpPage page, Map<String, HelpPage> keys) {
        String key = page.getKey();
        HelpPage old = keys.get(key);
        if (old != null) {
            logDuplicateLocation(old, page);
            if (old.getTitle() == null) {
                String title = page.getTitle();
                if (title != null) {
                    old.setTitle(title);
                }
            }
            // Merge rules: the page stays alternative only if both are, alternative keys are
            // unioned, and the page shows in the TOC if either does.
            old.setAlternative(old.isAlternative() && page.isAlternative());
            old.getAlternativeKeys().addAll(page.getAlternativeKeys());
            old.setShowInToc(old.showInToc() || page.showInToc());
            int size = old.getChildPages().size();
            for (HelpPage child : page.getChildPages()) {
                if (registerPage(child, keys)) {
                    old.addPage(child);
                }
            }
            // Only when the duplicate brought more children than old had before merging does its
            // child order replace old's.
            if (size < page.getChildPages().size()) {
                reorderChildren(page, old);
            }
            return false;
        }
        keys.put(key, page);
        Iterator<HelpPage> it = page.getChildPages().iterator();
        while (it.hasNext()) {
            if (!registerPage(it.next(), keys)) {
                it.remove();
            }
        }
        return true;
    }

    /**
     * Moves each of old's children whose key occurs in target to target's index for it, clamped to
     * the list end. Example: old [a,b,c] and target [c,a,b] give c moved to 0, so the result is
     * [c,a,b].
     */
    private void reorderChildren(HelpPage target, HelpPage old) {
        List<HelpPage> list = old.getChildPages();
        for (int i = 0; i < target.getChildPages().size(); i++) {
            HelpPage page2 = target.getChildPages().get(i);
            Optional<HelpPage> exist = list.stream().filter(page -> page.getKey().equals(page2.getKey())).findFirst();
            if (exist.isPresent() && list.indexOf(exist.get()) != i) {
                list.remove(exist.get());
                list.add(Math.min(i, list.size()), exist.get());
            }
        }
    }

    /**
     * Logs only when the duplicate sits at a different path; a duplicate at the same path is
     * merged silently.
     */
    private void logDuplicateLocation(HelpPage page1, HelpPage page2) {
        String path1 = buildPath(page1);
        String path2 = buildPath(page2);
        if (!path1.equals(path2)) {
            String key = page1.getKey();
            String msg = String.format(
                    "Page '%s' was added again in an other location. It already existed at %s (%s) and was added again at %s (%s). Childs of new page will be added to already existing page.",
                    key, path1, page1.getTitle(), path2, page2.getTitle());
            HelpServerPlugin.LOGGER.info(msg);
        }
    }

    /**
     * Builds the path from the root down, e.g. "/parent/child/key".
     */
    private String buildPath(HelpPage page) {
        StringBuilder sb = new StringBuilder();
        while (page != null) {
            sb.insert(0, "/" + page.getKey());
            page = page.getParentPage();
        }
        return sb.toString();
    }

    @Override
    public URL getResource(String resource) {
        // Strips one leading slash, while getPageKeyForUrl adds one.
        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        }
        for (HelpPageSource helpProvider : providers) {

            // returns the possible file path
            URL r = helpProvider.getResource(resource);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Performed a text search on the provided query. The search is performed in the given locale.
     * Only the definitions from the help provider will be returned and they will be sorted according
     * to the rank the search engine assigned to it.
     * 
     * @param locale The locale that should be searched. Must not be null (can be Locale.ROOT).
     * @param query The query that is passed down from UI (optional).
     * @return the search result. Never null. (An empty or missing query gives an empty result)
     */
    @Override
    public HelpSearchResult search(Locale locale, String query) {
        if (locale == null) {
            throw new IllegalArgumentException("Locale cannot be null. (Can be Locale.ROOT)");
        }
        if (query == null || query.trim().isEmpty()) {
            return new HelpSearchResult(new ArrayList<String>(), new ArrayList<HelpSearchRecord>());
        }

        SearchResultSet result = searcher.search(query, locale);

        List<String> tokenList = buildSearchTokens(result.getTokens());
        List<HelpSearchRecord> resultList = toSearchRecords(result.getResult());

        return new HelpSearchResult(tokenList, resultList);
    }

    /**
     * Each token is prefixed with "*" for Contains or "=" for Equals, and nothing otherwise. Both
     * variants are added when they differ from the token. Tokenizer pieces are added only if not
     * already listed.
     */
    private List<String> buildSearchTokens(List<SearchResultSet.SearchToken> tokens) {
        List<String> tokenList = new ArrayList<>();
        for (SearchResultSet.SearchToken token : tokens) {
            String t = token.getToken();
            String operator = "";
            switch (token.getOperator()) {
                case Contains:
                    operator = "*";
                    break;
                case Equals:
                    operator = "=";
                    break;
                default:
                    break;
            }
            tokenList.add(operator + t);
            String trailedToken = TokenVariants.variants(t, true);
            if (!trailedToken.equals(t)) {
                tokenList.add(operator + trailedToken);
            }

            trailedToken = TokenVariants.variants(t, false);
            if (!trailedToken.equals(t)) {
                tokenList.add(operator + trailedToken);
            }

            Set<String> rawTokens = TextSearchTokenizer.DEFAULT.tokens(t, 3);
            for (String tokenVariant : rawTokens) {
                if (!tokenList.contains(operator + tokenVariant)) {
                    tokenList.add(operator + tokenVariant);
                }
            }
        }
        return tokenList;
    }

    private List<HelpSearchRecord> toSearchRecords(SearchResult<HelpPage> result) {
        List<HelpSearchRecord> resultList = new ArrayList<>();
        for (SearchResultEntry<HelpPage> entry : result.getEntries()) {
            HelpPage page = entry.getId();

            // Keeps only the first entry per key, in result order.
            if (resultList.stream().anyMatch(record -> record.getKey().equals(page.getKey()))) {
                continue;
            }

            // Throws via isPageVisible if the page's locale was never indexed.
            if (!isPageVisible(page)) {
                continue;
            }

            // Try to find the best title to display
            String resultTitle = page.getTitle();
            if (resultTitle == null) {
                // use url with some cleanup (removes the path and .html)
                resultTitle = page.getUrl();
                if (resultTitle != null) {
                    int start = resultTitle.lastIndexOf('/') + 1;
                    int end = resultTitle.lastIndexOf('.');
                    if (end < start) {
                        end = resultTitle.length();
                    }
                    resultTitle = resultTitle.substring(start, end);
                }
            }
            resultList.add(new HelpSearchRecord(resultTitle, page.getKey()));
        }
        return resultList;
    }

    private List<HelpPage> loadPages(Locale locale, String key) {
        List<HelpPage> pages = new ArrayList<>();
        HelpServerPlugin.LOGGER.debug("Loading HelpPages with the locale: " + locale + " for key " + key);
        for (HelpPageSource source : providers) {
            ProviderPageCache.LocalizedValue result = source.findPage(locale, key);
            if (result != null) {
                pages.add(result.getValue());
                // A locale is indexed only when the found page has a URL.
                if (result.getValue().getUrl() != null) {
                    indexLocale(result.getLocale());
                }
            }
        }

        return pages;
    }

    /**
     * Falls back to a locale other than the requested one. Results with no URL, or already in the
     * requested locale, never count. A source is accepted if its priority value is not above the
     * best so far, so with equal priorities the later source wins. A source that resolves the
     * request to Locale.ROOT is accepted regardless of priority. If none qualifies, the requested
     * locale is returned.
     */
    private Locale findBestLocale(Locale locale, String key) {
        Locale bestLocale = locale;
        int priority = Integer.MAX_VALUE;
        for (HelpPageSource source : providers) {
            ProviderPageCache.LocalizedValue result = source.findPage(locale, key);
            if (result == null || result.getValue().getUrl() == null || result.getLocale().equals(locale)) {
                continue;
            }

            boolean resolveIsReason = priority >= source.getPriority();
            boolean resolveCouldFindNewLocale = source.resolveLocale(locale).equals(Locale.ROOT);
            if (resolveIsReason || resolveCouldFindNewLocale) {
                HelpServerPlugin.LOGGER.debug("Found a different language than has been requested: " + result.getLocale());
                priority = source.getPriority();
                bestLocale = result.getLocale();
                if (resolveCouldFindNewLocale) {
                    HelpServerPlugin.LOGGER.debug("This is the Locale.ROOT, will not check further.");
                } else {
                    HelpServerPlugin.LOGGER.debug("It is prioritized, so will change. New Priority: " + priority);
                }
            }
        }

        return bestLocale;
    }

    /**
     * Retrieves the content of the page for the key for the locale. The key has to be exact. This function will not do a
     * lookup, but loads the page. To find other elements, please use search.
     *
     * @param locale the locale.
     * @param key    the key of the page.
     * @param advanced not used here
     * @return the page content, an empty string if no found page has a url, or null if no page was found.
     */
    @Override
    public String getHelpPageContent(Locale locale, String key, boolean advanced) {
        // The locale is replaced before loading so every source loads the same fallback locale.
        locale = findBestLocale(locale, key);
        List<HelpPage> pages = loadPages(locale, key);
        // null means no source knows the key. An empty string means pages exist but none has a
        // URL.
        if (pages.isEmpty()) {
            return null;
        }
        boolean hasLoadedPages = false;
        for (HelpPage helpPage : pages) {
            if (helpPage.getUrl() != null) {
                hasLoadedPages = true;
                break;
            }
        }
        if (!hasLoadedPages) {
            return "";
        }

        try {
            String content = PageContentMerger.merge(pages, this);
            HelpServerPlugin.LOGGER.debug("Help Page content after putting different pages together: " + content);

            Document doc = HtmlContentMerger.parse(content);
            // Makes sure pageSources holds this locale's pages before the processors run.
            indexLocale(locale);

            //-- Extension point
            if (HelpServerPlugin.LOGGER.isDebug()) {
                String html = HtmlContentMerger.toHtml(doc);
                HelpServerPlugin.LOGGER.debug("Help Page content after Merging: " + html);
            }

            // Processors change doc in place, in the order the manager returns them;
            // DocumentCleaner runs after all of them.
            List<HelpPageContentProcessor> processors = ServerPluginManager.getInstance().get(HelpPageContentProcessor.class);
            for (HelpPageContentProcessor processor : processors) {
                processor.process(key, doc, pages, locale);
            }

            DocumentCleaner.clean(doc);

            String html = HtmlContentMerger.toHtml(doc);
            if (HelpServerPlugin.LOGGER.isDebug()) {
                HelpServerPlugin.LOGGER.debug("Help Page content after Content Processors: " + html);
            }
            return html;
        } catch (Exception ex) {
            // Any failure while merging or processing is wrapped with the page key.
            throw new IllegalStateException("Cannot load content for page: " + key, ex);
        }
    }

    @Override
    public String getPageKeyForUrl(String path, Locale locale) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        for (HelpPageSource helpProvider : providers) {
            String key = helpProvider.getPageKeyForUrl(path, locale);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    @Override
    public HelpPage getHelpPageForKey(@Nonnull Locale locale, @Nonnull String key) {
        // The first source that finds the key wins; no locale fallback is done here.
        for (HelpPageSource helpProvider : providers) {
            ProviderPageCache.LocalizedValue bestPage = helpProvider.findPage(locale, key);
            if (bestPage != null) {
                return bestPage.getValue();
            }
        }
        return null;
    }

    /**
     * Determines the most specific locale that the providers resolve for the given locale.
     *
     * @param locale the requested locale
     * @return the most specific resolved locale, Locale.ROOT if none is more specific
     */
    public Locale commonLocale(Locale locale) {
        Locale best = Locale.ROOT;

        for (HelpPageSource helpProvider : providers) {
            Locale l = helpProvider.resolveLocale(locale);
            best = pickLocale(best, l);
        }

        return best;
    }

    /**
     * Prefers the locale with the more specific part, checking language, then country, then
     * variant. Values are never compared, so en_US beats de. On a tie l1 is kept.
     */
    private Locale pickLocale(Locale l1, Locale l2) {
        if (!l1.getLanguage().isEmpty() && l2.getLanguage().isEmpty()) {
            return l1;
        }
        if (l1.getLanguage().isEmpty() && !l2.getLanguage().isEmpty()) {
            return l2;
        }

        if (!l1.getCountry().isEmpty() && l2.getCountry().isEmpty()) {
            return l1;
        }
        if (l1.getCountry().isEmpty() && !l2.getCountry().isEmpty()) {
            return l2;
        }

        if (!l1.getVariant().isEmpty() && l2.getVariant().isEmpty()) {
            return l1;
        }
        if (l1.getVariant().isEmpty() && !l2.getVariant().isEmpty()) {
            return l2;
        }
        return l1;
    }

    /**
     * Retrieves the complete list of pages within one hierarchy. Will get the children branches as well.
     *
     * @param locale the locale to search
     * @return the elements of the hierarchy. Never null.
     */
    public List<HelpPage> getHelpPages(Locale locale) {
        List<HelpPage> allPages = new ArrayList<>();

        for (HelpPageSource helpProvider : providers) {
            allPages.addAll(helpProvider.getPages(locale));
        }

        // Merges duplicate keys like getRootHelpPages, but applies no TOC filtering.
        HashMap<String, HelpPage> keys = new HashMap<>();
        Iterator<HelpPage> it = allPages.iterator();
        while (it.hasNext()) {
            HelpPage page = it.next();
            if (!registerPage(page, keys)) {
                it.remove();
            }
        }

        for (HelpPage page : allPages) {
            ensureTitle(page);
        }

        return allPages;
    }

    /**
     * Will load and register all pages within the given locale. So it will ensure that the pages are
     * available on the different providers.
     *
     * @param locale the locale.
     */
    public void indexLocale(Locale locale) {
        // Each locale is indexed once; later calls are no-ops.
        if (!loadedLocales.contains(locale)) {
            loadedLocales.add(locale);
            for (HelpPageSource helpProvider : providers) {
                List<HelpPage> allPages = helpProvider.getPages(locale);
                indexPages(allPages, helpProvider);
            }
        }
    }

    private void indexPages(List<HelpPage> pages, HelpPageSource provider) {
        for (HelpPage page : pages) {
            // A page indexed again overwrites its earlier source.
            pageSources.put(page, provider);
            indexPages(page.getChildPages(), provider);
        }
    }

    /**
     * Retrieves the content of the page for the key for the locale as plain text in a single line.
     * The key has to be exact. To find other elements, please use search.
     *
     * @param key    the key to locate
     * @param locale the locale
     * @return the plain text of the page.
     */
    public String getPlainText(String key, Locale locale) {
        String html = getHelpPageContent(locale, key, true);
        // Newlines are turned into spaces to give a single line.
        return HtmlTextExtractor.toPlainText(html).replace("\n", " ");
    }

    /**
     * Checks if the page is visible in the TOC.
     * <p>
     * All Help providers must be registered for this.
     *
     * @param page the page to show
     * @return true if the page is visible. false if not.
     */
    public boolean isPageVisible(HelpPage page) {
        // Pages not indexed themselves fall back to their nearest indexed ancestor's source. It
        // throws if none is indexed, so indexLocale must already have run for the page's locale.
        HelpPageSource source = pageSources.get(page);
        if (source == null) {
            HelpPage testPage = page;
            while (testPage.getParentPage() != null && source == null) {
                testPage = testPage.getParentPage();
                source = pageSources.get(testPage);
            }
        }
        if (source == null) {
            throw new IllegalStateException(String.format("Page %s cannot be found. Make sure that pageToProviderCache was initialized before!", page.toString()));
        }
        return source.isVisible(page);
    }

    /**
     * Adds a page to the cache and will make it available as a page with the given key and a url
     *
     * @param key  the key indicating the page
     * @param page the page's url
     */
    public void addPage(String key, URL page) {
        staticPageCache.addPage(key, page);
    }
}
