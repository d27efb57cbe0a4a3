package com.inet.help.search;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the {@link SearchDataCache} of files located in one {@link HelpPageSource} to expand the dataset used for search.
 * Call {@link #initialize(HelpPageSource)} to start the caching (independly from any search functions). The cache can
 * be initialized only once, a new instance is needed to reinitialize it.
 */
public class HelpSearchCache implements SearchDataCache<InternalHelpPage> {

    /**
     * Stays null until initialize runs; null is the "not initialized" marker checked by
     * ensureInitialized and initialize.
     */
    private Map<InternalHelpPage, HelpCacheEntry> pageEntries;

    /**
     * Initializes this cache by the given provider. Loads all pages that are located within this provider, so that {@link #iterator()}
     * can be used
     * <i>
     * (however the content of the different pages might not be loaded
     * yet).</i>
     *
     * @param provider the provider used to build the pagecache for this provider.
     * @throws IllegalStateException if the {@link #initialize(HelpPageSource)} method was called before. (Only one
     *                               initialization should be done for single cache instances).
     * @throws IllegalArgumentException if the given provider is null.
     */
    public void initialize( HelpPageSource provider ) {
        // The state is checked before the argument, so a second call fails even with a null
        // provider.
        if (pageEntries != null) {
            throw new IllegalStateException("cache can be initialized only once");
        }
        if (provider == null) {
            throw new IllegalArgumentException("given help page provider must not be null");
        }

        pageEntries = new HashMap<>();
        addPages( provider.getRootPages(), provider );
    }
    
    /**
     * Pre-order walk. A null page is skipped together with its subtree. Children of skipped
     * alternative or untitled pages are still added. Every non-null page must be an
     * InternalHelpPage, or the cast fails.
     */
    private <T extends HelpPage> void addPages( List<T> pages, HelpPageSource provider ) {
        for (HelpPage page : pages) {
            if (page == null) {
                continue;
            }
            addPage((InternalHelpPage) page, provider);
            addPages(page.getChildPages(), provider);
        }
    }

    private void addPage( InternalHelpPage page, HelpPageSource provider ){
        if (page.isAlternative()) {
            return;
        }
        String title = getPageTitle(page);
        if (title.isEmpty()) {// Do not search for pages without title
            return;
        }
        // Content is read only when first requested. IOException and IllegalStateException yield
        // null, which HelpCacheEntry stores as empty content.
        pageEntries.put(page, new HelpCacheEntry(title, () -> {
            try {
                return provider.getPageContent(page.getKey());
            } catch (IOException | IllegalStateException ex) {
                return null; // content that cannot be loaded is treated as empty
            }
        }));
    }

    private String getPageTitle( InternalHelpPage page ) {
        String title = page.getTitle();
        if (title == null || title.trim().isEmpty()) {
            HelpServerPlugin.LOGGER
                    .warn(String.format("[Search] The Page %s has no title - will generate one from the file name", page.getKey()));
            title = titleFromUrl(page.getUrl());
        }
        // An empty result causes addPage to skip the page.
        return title.trim();
    }

    /**
     * Example: "docs/intro.html" gives "intro". "a.b/c" gives "" because the last '/' comes after
     * the last '.'.
     */
    private String titleFromUrl( String url ) {
        if (url != null) {
            int firstIndex = url.lastIndexOf('/');
            int lastIndex = url.lastIndexOf('.');
            if (firstIndex != -1 && lastIndex != -1 && firstIndex < lastIndex) {
                return url.substring(firstIndex + 1, lastIndex);
            }
        }
        return "";
    }

    @Override
    public Iterator<InternalHelpPage> iterator() {
        ensureInitialized();
        return pageEntries.keySet().iterator();
    }

    /**
     * Never returns null: throws IllegalStateException if uninitialized or if the page was not
     * indexed. Calling this triggers the lazy content load.
     */
    public Map<String, Object> buildEntry( InternalHelpPage pageKey ) {
        ensureInitialized();
        ensureContains(pageKey);
        HelpCacheEntry entry = pageEntries.get(pageKey);
        Map<String, Object> map = new HashMap<>();
        map.put("Title", entry.getTitle());
        map.put("PageContent", entry.getContent());
        
        return map;
    }

    /**
     * The page set is fixed after initialize, so no change is ever reported.
     */
    @Override
    public void addChangeListener( SearchDataCacheChangeListener<InternalHelpPage> listener ) {
        // do nothing
    }

    @Override
    public void removeChangeListener( SearchDataCacheChangeListener<InternalHelpPage> listener ) {
        // do nothing
    }

    private void ensureInitialized() {
        if (pageEntries == null) {
            throw new IllegalStateException("cache is not initialized");
        }
    }

    private void ensureContains( InternalHelpPage pageKey ) {
        if (!pageEntries.containsKey(pageKey)) {
            throw new IllegalStateException("cache does not contain entry for given id: " + pageKey.toString());
        }
    }

    @Override
    public Map<String, Object> getCacheEntry(InternalHelpPage id) {
        return buildEntry(id);
    }
}
