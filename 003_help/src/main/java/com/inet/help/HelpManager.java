/*
 * Collects help pages from an ordered list of page providers and serves them to the help view as a
 * table of contents, page HTML, resources and search results. The list is filled by init: one
 * PageCache per HelpProvider plugin in sorted order, then manually added pages, then virtual
 * static pages. Until init runs the list is empty, so every lookup finds nothing. Tree building
 * merges pages that share a key or alternative key across providers, prunes pages hidden from the
 * table of contents and fills missing titles. Page content is built by picking a locale, loading
 * every provider's page for the key, merging their HTML into one Jsoup document and running the
 * statically registered content processors over it.
 */
package com.inet.help;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.content.merge.HelpPageMerger;
import com.inet.help.content.merge.HtmlDocuments;
import com.inet.help.content.merge.SectionMerger;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.pagecache.ManualPageSource;
import com.inet.help.pagecache.PageCache;
import com.inet.help.pagecache.PageCache.LocalizedResult;
import com.inet.help.pagecache.PageProvider;
import com.inet.help.pagecache.VirtualPageSource;
import com.inet.help.search.HelpSearchManager;
import com.inet.help.search.HelpSearchResult2;
import com.inet.help.search.HelpSearchResult2.SearchTerm;
import com.inet.help.util.HtmlEntities;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.help.HelpProviderNeverInToC;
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
import org.jsoup.select.Elements;

/**
 * Manager that parses {@link org.jsoup.nodes.Document Jsoup Document} and
 * contains various methods to get/search pages to be displayed by Help View
 */
public class HelpManager implements HelpAdminBackdoor {

    /**
     * Virtual pages, registered last in the provider list; resetSearch clears their cache together
     * with the search index.
     */
    private final VirtualPageSource staticPages = new VirtualPageSource();

    /**
     * Provider order matters: getResource, getPageKeyForUrl and getPage return the first non-null
     * hit, so plugin caches win over custom pages and custom pages win over static ones.
     */
    private final List<PageProvider> providers = new ArrayList<>();

    /**
     * The search manager receives this manager so it can call back into it.
     */
    private HelpSearchManager searchIndex = new HelpSearchManager(this);

    /**
     * Pages added at runtime through addPage; init places this source after all plugin providers.
     */
    private ManualPageSource customPages = new ManualPageSource();

    /**
     * Static, so it is shared by every HelpManager instance; processors run in the order they were
     * registered.
     */
    private final static List<HelpPageContentProcessor> contentProcessors = new ArrayList<>();

    HelpManager() {
    }

    void init() {
        // Fetches every HelpProvider plugin from the plugin manager and builds the provider list
        // from them.
        registerProviders(ServerPluginManager.getInstance().get(HelpProvider.class));
    }

    /**
     * Sorts the plugins by their natural order and wraps each in a PageCache; a null entry fails
     * with a NullPointerException. Custom and static pages are appended afterwards so they are
     * consulted last.
     */
    private void registerProviders(List<HelpProvider> collectedProviders) {
        Collections.sort(collectedProviders);
        for (HelpProvider provider : collectedProviders) {
            this.providers.add(new PageCache(Objects.requireNonNull(provider)));
        }
        this.providers.add(customPages);
        this.providers.add(staticPages);
    }

    /**
     * Gets all Root help pages for help view
     *
     * @return list of pages
     */
    public List<InternalHelpPage> getRootHelpPages(Locale locale) {
        ArrayList<InternalHelpPage> block = new ArrayList<>();
        // iterate over the providers
        for (PageProvider provider : this.providers) {
            // Each provider appends its root pages for the locale into the one shared list.
            provider.loadPages(block, locale);
        }

        // First pass merges duplicate pages into their first occurrence; collectPage returns false
        // for a page that was merged, so it is dropped here.
        Map<String, InternalHelpPage> collectedPages = new HashMap<>();
        for (Iterator<InternalHelpPage> it = block.iterator(); it.hasNext(); ) {
            if (!this.collectPage(it.next(), collectedPages)) {
                it.remove();
            }
        }
        // Second pass removes pages hidden from the table of contents, taking their whole subtree
        // with them.
        for (Iterator<InternalHelpPage> it = block.iterator(); it.hasNext(); ) {
            if (!this.pruneHidden(it.next())) {
                it.remove();
            }
        }
        // Titles are filled only after pruning, so titles are looked up just for pages that remain
        // visible.
        for (HelpPage page : block) {
            this.fillTitles(locale, page);
        }

        // The tree dump is built only when debug logging is on, to avoid walking the tree
        // otherwise.
        if (HelpServerPlugin.LOGGER.isDebug()) {
            StringBuilder buffer = new StringBuilder();
            for (InternalHelpPage page : block) {
                this.appendTreeText(page, "\t", buffer);
            }
            HelpServerPlugin.LOGGER.debug("Helptree:\n" + buffer.toString());
        }

        return block;
    }

    /**
     * Recursive dump where each level is indented one tab deeper than its parent.
     */
    private void appendTreeText(HelpPage page, String prefix, StringBuilder buffer) {
        buffer.append("\n" + prefix + page.getKey() + " ( " + page.getUrl() + " )");
        for (HelpPage child : page.getChildPages()) {
            appendTreeText(child, prefix + "\t", buffer);
        }
    }

    /**
     * Returns false when the page itself is hidden, and the caller then removes it with its
     * subtree. Otherwise it prunes hidden children in place, recursively, and keeps the page.
     */
    private boolean pruneHidden(HelpPage page) {
        if (!page.showInToc()) {
            HelpServerPlugin.LOGGER.debug(String.format(
                "Page '%s' has no title - this page and all its children will not be added to the TableOfContent. It may only be accessed by a page-link. Url is %s",
                page.getKey(), page.getUrl()));
            return false;
        }

        for (Iterator<HelpPage> it = page.getChildPages().iterator(); it.hasNext(); ) {
            if (!this.pruneHidden(it.next())) {
                it.remove();
            }
        }

        return true;
    }

    /**
     * Uses the first non-null title among the pages the providers return for the key. If none has
     * one, it derives a title from the key: hyphens become spaces and the first letter of each
     * word is upper-cased. For example, "getting-started" becomes "getting started", then "Getting
     * started", then "Getting Started". Children are always visited, whether or not this page
     * needed a title.
     */
    private void fillTitles(Locale locale, HelpPage page) {
        if (page.getTitle() == null) {
            Optional<String> title =
                loadPages(locale, page.getKey())
                    .stream().map(helpPage -> helpPage.getTitle()).filter(t -> t != null).findFirst();
            if (title.isPresent()) {
                page.setTitle(title.get());
            } else {
                String titleStr = page.getKey().replace('-', ' ');
                // Matches a lowercase letter, including ä, ö and ü, at the start of the string or
                // after a space. The match text is passed to replaceFirst on the current string.
                Matcher matcher = Pattern.compile("(^| )[a-zäöü]").matcher(titleStr);
                while (matcher.find()) {
                    titleStr = titleStr.replaceFirst(matcher.group(), matcher.group().toUpperCase());
                }
                page.setTitle(titleStr);
            }
        }
        for (HelpPage child : page.getChildPages()) {
            this.fillTitles(locale, child);
        }
    }

    /**
     * Returns true when the page is new and kept, and false when it was merged into an already
     * collected page so that the caller removes it. A duplicate is looked up first by exact key in
     * the map, then by scanning all collected pages for any overlap between this page's key and
     * alternative keys and theirs.
     */
    private boolean collectPage(InternalHelpPage page, Map<String, InternalHelpPage> collectedPages) {
        InternalHelpPage doublette = collectedPages.get(page.getKey());
        if (doublette == null) {
            List<String> possibleKeys = new ArrayList<>();
            possibleKeys.addAll(page.getAlternativeKeys());
            possibleKeys.add(page.getKey());
            // The map stores a page under its main key and under each alternative key, so values
            // can repeat the same page; findFirst still yields one match.
            Optional<InternalHelpPage> found = collectedPages.values().parallelStream()
                .filter(doublettePage -> possibleKeys.contains(doublettePage.getKey())
                    || doublettePage.getAlternativeKeys().stream().filter(key -> possibleKeys.contains(key)).findAny()
                    .isPresent())
                .findFirst();
            if (found.isPresent()) {
                doublette = found.get();
            }
        }
        // Merging rules: the existing page takes the new title only if it has none, and stays
        // alternative only if both pages are. Alternative keys and originating providers are
        // combined. The page is never shown in the table of contents if any provider is a
        // HelpProviderNeverInToC, and is otherwise shown if either page was.
        if (doublette != null) {
            this.logDuplicateLocation(doublette, page);
            if (doublette.getTitle() == null) {
                String title = page.getTitle();
                if (title != null) {
                    doublette.setTitle(title);
                }
            }
            doublette.setAlternative(doublette.isAlternative() && page.isAlternative());
            // The extra alternative keys go onto the page but not into the map; the value scan
            // above still finds them later.
            doublette.getAlternativeKeys().addAll(page.getAlternativeKeys());
            doublette.getOriginatingProviders().addAll(page.getOriginatingProviders());
            doublette.setShowInToc(doublette.getOriginatingProviders().stream()
                .filter(
                    provider -> provider instanceof HelpProviderNeverInToC)
                .findFirst().isPresent() ? false
                : doublette.showInToc() || page.showInToc());
            // Each child of the duplicate is collected recursively, and only children that are new
            // are appended to the existing page.
            int prevChildCount = doublette.getChildPages().size();
            for (HelpPage child : page.getChildPages()) {
                if (this.collectPage((InternalHelpPage)child, collectedPages)) {
                    doublette.addPage(child);
                }
            }
            // Reorders when the duplicate has more children than the existing page had before
            // merging. For example, with 2 existing children and 3 incoming, the existing children
            // are moved into the incoming order.
            if (prevChildCount < page.getChildPages().size()) {
                this.reorderChildren(page, doublette);
            }

            return false;
        }

        // A new page is registered under its key and each alternative key before its children, so
        // a child that repeats an ancestor's key is merged rather than kept.
        collectedPages.put(page.getKey(), page);
        for (String key: page.getAlternativeKeys()) {
            collectedPages.put(key, page);
        }
        for (Iterator<InternalHelpPage> it = page.getChildPages().iterator(); it.hasNext(); ) {
            if (!this.collectPage(it.next(), collectedPages)) {
                it.remove();
            }
        }

        return true;
    }

    /**
     * For each source index i, the target child with the same key is moved to position i, capped
     * at the list size. For example, source [b,a] and target [a,b,c]: at i=0, b is found at index
     * 1, removed and inserted at 0, giving [b,a,c]; at i=1, a is already in place. Source children
     * that the target lacks are skipped.
     */
    private void reorderChildren(HelpPage source, HelpPage target) {
        List<HelpPage> targetChildPages = target.getChildPages();
        for (int i = 0; i < source.getChildPages().size(); i++) {
            HelpPage childPage = source.getChildPages().get(i);
            Optional<HelpPage> atThisPosition =
                targetChildPages.stream().filter(page -> page.getKey().equals(childPage.getKey()))
                    .findFirst();
            if (atThisPosition.isPresent() && targetChildPages.indexOf(atThisPosition.get()) != i) {
                // try to move in same order
                targetChildPages.remove(atThisPosition.get());
                targetChildPages.add(Math.min(i, targetChildPages.size()), atThisPosition.get());
            }

        }
    }

    /**
     * Logs only when the two pages sit at different paths in the tree; the same page arriving at
     * the same location from several providers stays silent.
     */
    private void logDuplicateLocation(InternalHelpPage originalPage, InternalHelpPage duplicatePage) {
        String keyPath = this.pagePath(originalPage);
        String currentPath = this.pagePath(duplicatePage);
        if (!keyPath.equals(currentPath)) {
            String msg = String.format(
                "Page '%s' was added again in an other location. It already existed at %s (%s) and was added again at %s (%s). Childs of new page will be added to already existing page.",
                duplicatePage.getKey(), keyPath, originalPage.getTitle(), currentPath, duplicatePage.getTitle());
            HelpServerPlugin.LOGGER.info(msg);
        }
    }

    /**
     * Walks up the parent chain and prepends each key; a page "users" under root "admin" yields
     * "/admin/users".
     */
    private String pagePath(HelpPage page) {
        StringBuilder buffer = new StringBuilder();
        while (page != null) {
            buffer.insert(0, "/" + page.getKey());
            page = page.getParentPage();
        }
        return buffer.toString();
    }

    /**
     * Search through all providers for a resource
     *
     * @param name name of resource
     * @return resource if found or <code>null</code>
     */
    @Nullable
    public URL getResource(String name) {
        // One leading slash is stripped because providers are asked for relative names; the first
        // provider that returns a URL wins.
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        for (PageProvider provider : this.providers) {
            URL resource = provider.getResource(name);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Find a resource through the providers and then through the classloader of this plugin
     *
     * @param resourceName name of resource
     * @return resource if found or <code>null</code>
     */
    @Nullable
    public URL findResource(String resourceName) {
        if (resourceName.startsWith("/")) {
            resourceName = resourceName.substring(1);
        }
        // Providers are tried first. Only if none has the resource is the plugin's class loader
        // searched, under the resources package and then the fallback help package.
        URL url = this.getResource(resourceName);
        if (url == null) {
            ClassLoader classLoader = this.getClass().getClassLoader();
            url = classLoader.getResource("com/inet/help/resources/" + resourceName);

            if (url == null) {
                // fallback location
                url = classLoader.getResource("com/inet/help/help/" + resourceName);
            }
        }
        return url;
    }

    /**
     * Search for given query
     *
     * @param queryString query from user
     * @return HelpSearchResult
     */
    public HelpSearchResult search(@Nonnull Locale locale, @Nullable String queryString) {
        // A null or blank query returns empty lists without touching the index.
        if (queryString != null && !queryString.trim().isEmpty()) {
            HelpSearchResult2 search = this.searchIndex.search(queryString, locale);
            List<String> terms = buildSearchTerms(search.getTerms());
            return new HelpSearchResult(terms, toSearchRecords(search.getResult()));
        } else {
            return new HelpSearchResult(new ArrayList<>(), new ArrayList<>());
        }
    }

    void indexLocale(@Nonnull Locale locale) {
        // Loads the search index for the locale ahead of the first query.
        this.searchIndex.preload(locale);
    }

    public void resetSearch() {
        this.searchIndex.resetSearch();
        this.staticPages.clearCache();
    }

    /**
     * Each term yields strings prefixed with "*" for Contains, "=" for Equals and nothing
     * otherwise. The raw text comes first, then each of the two HtmlEntities encodings, each added
     * only if it differs from the text. Then come the tokens that TextSearchTokenizer.DEFAULT
     * yields with argument 3, each added only if the prefixed token is not already in the list.
     */
    private List<String> buildSearchTerms(List<SearchTerm> termList) {
        List<String> result = new ArrayList<>();
        for (SearchTerm term : termList) {
            String text = term.getValue();
            String search = "";
            switch (term.getOperator()) {
                case Contains:
                    search = "*";
                    break;
                case Equals:
                    search = "=";
                    break;
                default:
                    break;
            }
            result.add(search + text);
            String escaped = HtmlEntities.encode(text, true);
            if (!escaped.equals(text)) {
                result.add(search + escaped);
            }
            escaped = HtmlEntities.encode(text, false);
            if (!escaped.equals(text)) {
                result.add(search + escaped);
            }

            for (String splitTerms : TextSearchTokenizer.DEFAULT.tokens(text, 3)) {
                if (!result.contains(search + splitTerms)) {
                    result.add(search + splitTerms);
                }
            }
        }
        return result;
    }

    /**
     * Keeps one record per page key, taking the first entry in result order, and drops pages that
     * no originating provider makes accessible.
     */
    private List<HelpSearchRecord> toSearchRecords(SearchResult<InternalHelpPage> rawResult) {
        List<HelpSearchRecord> result = new ArrayList<>();
        for (SearchResultEntry<InternalHelpPage> entry : rawResult.getEntries()) {
            InternalHelpPage id = entry.getId();
            if (!result.stream().anyMatch(rec -> rec.getKey().equals(id.getKey())) && isProvided(id)) {
                String title = id.getTitle();
                if (title == null) {
                    String url = id.getUrl();
                    if (url != null) {
                        // Title fallback is the URL's file name without extension. For
                        // "/docs/setup.html", start 6 and end 11 give "setup". For "/v1.2/readme"
                        // the last dot lies before the last slash, so the end becomes the length
                        // and the title is "readme".
                        int start = url.lastIndexOf('/') + 1;
                        int end = url.lastIndexOf('.');
                        if (end < start) {
                            end = url.length();
                        }
                        title = url.substring(start, end);
                    } else {
                        title = id.getKey();
                    }
                }

                // The display name is set on the entry before its result lines are read for the
                // record.
                entry.setDisplayName(title);
                HelpSearchRecord rec = new HelpSearchRecord(
                    entry.getFirstResultLine(),
                    id.getKey(),
                    entry.getSecondResultLine());
                // Marks the record when the computed title differs from the page title the record
                // reports.
                rec.setMayContainHTML(!title.equals(rec.getPageTitle()));
                result.add(rec);
            }
        }

        return result;
    }

    /**
     * Collects at most one page per provider, in provider order, for exactly this locale;
     * providers that return null are skipped.
     */
    private List<HelpPage> loadPages(Locale locale, String key) {
        List<HelpPage> result = new ArrayList<>();
        HelpServerPlugin.LOGGER.debug("Loading HelpPages with the locale: " + locale + " for key " + key);
        // iterate over the providers
        for (PageProvider provider : this.providers) {
            LocalizedResult<InternalHelpPage> localized = provider.findPage(locale, key);
            if (localized != null) {
                result.add(localized.getValue());
            }
        }
        return result;
    }

    /**
     * Try to find a different language than the current language the help system was opened in..
     */
    @Nonnull
    private Locale findLocaleForKey(@Nonnull Locale locale, @Nonnull String key) {
        // Considers only hits that have a URL, and among them takes the locale of the provider
        // with the lowest priority number. Because the test is >=, a later provider wins a tie:
        // two hits with priority 5 yield the second one's locale. With no content hit, the
        // requested locale is returned unchanged.
        Locale result = locale;
        int priority = Integer.MAX_VALUE;
        // iterate over the providers
        for (PageProvider provider : this.providers) {
            LocalizedResult<InternalHelpPage> localized = provider.findPage(locale, key);
            if (localized != null) {
                // only use the found page if it has a url: that means it actually has some content:
                if (localized.getValue().getUrl() != null) {
                    // only use page, if the priority is higher, e.g. lower number
                    if (priority >= provider.getPriority()) {
                        HelpServerPlugin.LOGGER
                            .debug("Found a different language than has been requested: " + localized.getLocale());
                        priority = provider.getPriority();
                        result = localized.getLocale();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets content of Help Page
     *
     * @param locale user locale
     * @param key    page key
     * @return Formatted help page content or <code>null</code> if is nonexistent
     */
    @Override
    @Nullable
    public String getHelpPageContent(@Nonnull Locale locale, @Nonnull String key, boolean advanced) {
        // The locale is switched before loading, so all merged pages come from the chosen locale.
        locale = this.findLocaleForKey(locale, key);
        List<HelpPage> pages = loadPages(locale, key);
        // Returns null when no provider knows the key, and "" when the key exists only as URL-less
        // folder pages.
        if (pages.isEmpty()) {
            return null;
        }
        boolean hasContent = false;
        for (HelpPage page : pages) {
            if (page.getUrl() != null) {
                hasContent = true;
                break;
            }
        }
        if (!hasContent) {
            // a folder, return an empty page, so just do nothing
            return "";
        }
        try {

            String mergedContent = HelpPageMerger.mergeContents(pages, this);
            HelpServerPlugin.LOGGER.debug(
                "Help Page content after putting different pages together: " + mergedContent);

            Document document = HtmlDocuments.parse(mergedContent);
            // Re-serializing is done only to log the parsed form in debug mode.
            if (HelpServerPlugin.LOGGER.isDebug()) {
                mergedContent = HtmlDocuments.toHtml(document);
                HelpServerPlugin.LOGGER.debug("Help Page content after Merging: " + mergedContent);
            }

            // Processors modify the shared document in place, in registration order, before the
            // sections are merged.
            for (HelpPageContentProcessor cp : contentProcessors) {
                cp.process(key, document, pages, locale);
            }

            SectionMerger.mergeHeaderSections(document);
            SectionMerger.removeEmptyWrappers(document);

            // The output should contain exactly one element with class "dokuwiki". If there is
            // none and an element with id "inet_page" exists, a dokuwiki div holding a localized
            // "helpPage.empty" error paragraph is inserted as its first child. More than one is
            // only logged.
            Elements dokuwiki = document.getElementsByClass("dokuwiki");
            int countDokuwiki = dokuwiki.size();
            if (countDokuwiki == 0) {
                Element insertPoint = document.getElementById("inet_page");
                if (insertPoint != null) {
                    Element div = new Element("div");
                    div.addClass("dokuwiki");
                    insertPoint.insertChildren(0, div);
                    Element p = new Element("p");
                    p.addClass("error");
                    p.appendText(HelpServerPlugin.MSG.getMsg("helpPage.empty"));
                    div.appendChild(p);
                }
            } else if (countDokuwiki > 1) {
                HelpServerPlugin.LOGGER.error("Help Page '" + key + "' with locale '" + locale
                    + "' produced output with multiple dokuwiki content sections, which should not be the case!");
            }

            mergedContent = HtmlDocuments.toHtml(document);

            if (HelpServerPlugin.LOGGER.isDebug()) {
                HelpServerPlugin.LOGGER.debug(
                    "Help Page content after Content Processors: " + mergedContent);
            }

            return mergedContent;
        } catch (Exception e) {
            // Any failure is logged at debug level and rethrown as IllegalStateException naming
            // the key.
            HelpServerPlugin.LOGGER.debug(e);
            throw new IllegalStateException("Cannot load content for page: " + key, e);
        }
    }

    /**
     * Register a content processor for Help pages.
     *
     * @param processor the processor instance
     */
    public static void register(@Nonnull HelpPageContentProcessor processor) {
        // Null processors are rejected with a NullPointerException.
        HelpManager.contentProcessors.add(Objects.requireNonNull(processor));
    }

    @Override
    public String getPageKeyForUrl(@Nonnull String pageUrl, @Nonnull Locale locale) {
        // Unlike resource lookup, page URLs are given a leading slash; the first provider
        // returning a key wins, and the result is null when none does.
        if (!pageUrl.startsWith("/")) {
            pageUrl = "/" + pageUrl;
        }
        for (PageProvider provider : this.providers) {
            String key = provider.getPageKeyForUrl(pageUrl, locale);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    public InternalHelpPage getPage(@Nonnull Locale locale, @Nonnull String key) {
        // Returns the first provider's page for this exact locale, or null; no alternative locale
        // is chosen here.
        for (PageProvider provider : this.providers) {
            LocalizedResult<InternalHelpPage> localizedResult = provider.findPage(locale, key);
            if (localizedResult != null) {
                return localizedResult.getValue();
            }
        }

        return null;
    }

    /**
     * Returns the most specific of the locales that the providers resolve for the given locale.
     *
     * @param locale the locale to start from
     * @return the locale with the most defined properties, checked in the order language, country, variant
     */
    public Locale getLocaleFor(Locale locale) {
        // Folds every provider's resolved locale into one, starting from ROOT. For example, ROOT
        // and "de" give "de", then "de" and "de_AT" give "de_AT".
        Locale intersection = Locale.ROOT;
        for (PageProvider provider : this.providers) {
            Locale providerLocale = provider.resolveLocale(locale);
            intersection = this.pickLocale(intersection, providerLocale);
        }
        return intersection;
    }

    /**
     * Prefers whichever locale has more fields set, checking language, then country, then variant;
     * on a tie it returns the first. Field values are never compared, so "de" followed by "en"
     * stays "de".
     */
    private Locale pickLocale(Locale first, Locale second) {
        if (!first.getLanguage().isEmpty() && second.getLanguage().isEmpty()) {
            return first;
        }
        if (first.getLanguage().isEmpty() && !second.getLanguage().isEmpty()) {
            return second;
        }
        if (!first.getCountry().isEmpty() && second.getCountry().isEmpty()) {
            return first;
        }
        if (first.getCountry().isEmpty() && !second.getCountry().isEmpty()) {
            return second;
        }
        if (!first.getVariant().isEmpty() && second.getVariant().isEmpty()) {
            return first;
        }
        if (first.getVariant().isEmpty() && !second.getVariant().isEmpty()) {
            return second;
        }
        return first;
    }

    /**
     * Like getRootHelpPages but uses listPages and keeps pages hidden from the table of contents;
     * duplicates are still merged and titles filled.
     */
    public List<InternalHelpPage> getRootHelpPagesFor(Locale locale) {
        List<InternalHelpPage> block = new ArrayList<>();
        // iterate over the providers
        for (PageProvider provider : this.providers) {
            block.addAll(provider.listPages(locale));
        }

        Map<String, InternalHelpPage> collectedPages = new HashMap<>();
        for (Iterator<InternalHelpPage> it = block.iterator(); it.hasNext(); ) {
            if (!this.collectPage(it.next(), collectedPages)) {
                it.remove();
            }
        }

        for (HelpPage page : block) {
            this.fillTitles(locale, page);
        }

        return block;
    }

    /**
     * Throws IllegalArgumentException for a page with no originating provider, and is true as soon
     * as any originating provider grants access.
     */
    public boolean isProvided(InternalHelpPage page) {
        if (page.getOriginatingProviders().isEmpty()) {
            throw new IllegalArgumentException("There cannot be a page without any originating provider! " + page.getKey());
        }
        for (PageProvider provider : page.getOriginatingProviders()) {
            if (provider.isAccessible(page)) {
                return true;
            }
        }
        return false;
    }

    public void addPage(String key, URL url) {
        // Custom pages reach lookups through the provider list, where init registers this source.
        customPages.addPage(key, url);
    }

    @Override
    public HelpPage getHelpPageForKey(@Nonnull Locale locale, @Nonnull String key) {
        // Delegates to getPage, so the same first-provider, exact-locale lookup applies.
        return this.getPage(locale, key);
    }

}
