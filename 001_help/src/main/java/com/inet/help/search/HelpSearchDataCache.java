package com.inet.help.search;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is a cache containing the data structure for the search index.
 *
 * <p>Cache entries are filled in an initialization method and cannot be modified afterwards.</p>
 *
 */
public class HelpSearchDataCache implements SearchDataCache<InternalHelpPage> {

    /**
     * Null until initialize; maps each indexed page to its eager title and lazily loaded content.
     */
    private Map<InternalHelpPage, LazyContentEntry> entries;

    /**
     * fills cache from given {@link HelpPageProvider}.
     * This method must be called before the cache can be used.
     * @param help help pages provider
     */
    public void initialize(HelpPageProvider help) {
        // Only one initialize is allowed. entries is set before registration, so a call that fails
        // during registration still blocks any later one.
        if (entries != null) {
            throw new IllegalStateException("cache can be initialized only once");
        }
        if (help == null) {
            throw new IllegalArgumentException("given help page provider must not be null");
        }
        entries = new HashMap<>();

        registerPages(help.getPages(), help);
    }

    /* traverse page hierarchy */
    private <T extends HelpPage> void registerPages(List<T> children, HelpPageProvider help) {
        // Null children are skipped. Each child is cast to InternalHelpPage, so any other HelpPage
        // type throws ClassCastException.
        for (HelpPage child : children) {
            if(child != null) {
                registerPage((InternalHelpPage)child, help);
                registerPages(child.getChildPages(), help);
            }
        }
    }

    private void registerPage(InternalHelpPage page, HelpPageProvider help) {
        // Alternative pages are skipped, but registerPages still descends into their children.
        if(page.isAlternative()) {
            // no alternatives
            return;
        }
        String title = resolveTitle(page);
        // A page with no title, whose URL also yields none, is left out of the index.
        if (title.isEmpty()) {
            return;
        }
        // Equal pages share one map key; a later registration replaces the earlier one.
        entries.put(page, new LazyContentEntry(title, () -> {
            try {
                // Content is read under a privileged user scope, which is closed again after the
                // read.
                try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                    return help.getPageContent(page.getKey());
                }
            } catch (IOException | IllegalStateException e) {
                // content is not available
                return null;
            }
        }));
    }

    private String resolveTitle(InternalHelpPage page) {
        String title = page.getTitle();
        if(title == null || title.trim().isEmpty()) {
            HelpServerPlugin.LOGGER.warn(String.format("[Search] The Page %s has no title - will generate one from the file name", page.getKey()));
            title = titleFromFileName(page.getUrl());
        }
        return title.trim();
    }

    private String titleFromFileName(String url) {
        if(url != null) {
            int lastSlash = url.lastIndexOf('/');
            int lastDot = url.lastIndexOf('.');
            // "docs/intro.html" gives "intro". A URL without a slash before the last dot, such as
            // "intro.html" or "a/b.c/d", gives "".
            if(lastSlash != -1 && lastDot != -1 && lastSlash < lastDot) {
                return url.substring(lastSlash+1, lastDot); // without extension
            }
        }
        return "";
    }

    /**
     * PageContent list access, so that the {@link com.inet.search.index.IndexSearchEngine} can build up or update its internal index.
     *
     * {@inheritDoc}
     */
    @Override
    public Iterator<InternalHelpPage> iterator() {
        checkInitialized();
        // Iteration order follows the HashMap, not the page hierarchy.
        return entries.keySet().iterator();
    }

    /**
     * {@inheritDoc}
     * <p>Cache entry data.</p>
     *
     * <p>Note that this method must be thread save.</p>
     */
    @Override
    public Map<String, Object> getCacheEntry(InternalHelpPage id) {
        checkInitialized();
        // An unknown page throws IllegalStateException; null is never returned.
        checkEntryExists(id);

        LazyContentEntry entry = entries.get(id);

        Map<String, Object> data = new HashMap<>();
        data.put("Title", entry.getTitle());
        // The first request for an entry triggers the content load.
        data.put("PageContent", entry.getContent());

        return data;
    }

    @Override
    public void addChangeListener(SearchDataCacheChangeListener<InternalHelpPage> listener) {
        // do nothing
    }

    @Override
    public void removeChangeListener(SearchDataCacheChangeListener<InternalHelpPage> listener) {
        // do nothing
    }

    private void checkInitialized() {
        if (entries == null) {
            throw new IllegalStateException("cache is not initialized");
        }
    }

    private void checkEntryExists(InternalHelpPage id) {
        if (!entries.containsKey(id)) {
            throw new IllegalStateException("cache does not contain entry for given id: " + id.toString());
        }
    }

}
