package com.inet.help.pagecache;

import com.inet.plugin.help.HelpPage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class InMemoryPageCache implements HelpPageSource {

    /**
     * Iterators see a snapshot, so the loops below are not disturbed by concurrent addPage calls.
     */
    private List<HelpPage> pages = new CopyOnWriteArrayList<>();

    @Override
    public void collectPages(ArrayList<HelpPage> target, Locale locale) {
        // add all pages of this cache to the target list
        target.addAll(this.pages);
    }

    @Override
    public List<HelpPage> getPages(Locale locale) {
        // always return the copied list as we don't know how it is used
        return new ArrayList<>(this.pages);
    }

    @Override
    public boolean isVisible(HelpPage helpPage) {
        return true;
    }

    @Override
    public Locale resolveLocale(Locale locale) {
        return Locale.ROOT;
    }

    @Override
    public ProviderPageCache.LocalizedValue<HelpPage> findPage(Locale locale, String key) {
        for (HelpPage page : pages) {
            if(page.getKey().equals(key)) {
                // Returns the stored page, not a copy.
                return new ProviderPageCache.LocalizedValue<>(page, Locale.ROOT);
            }
        }
        return null;
    }

    @Override
    public URL getResource(String target) {

        // Only urls of registered pages resolve. They must be absolute URLs; a malformed one gives
        // null.
        for (HelpPage page : pages) {
            if(target.equals(page.getUrl())) {
                try {
                    return new URL(target);
                }catch (MalformedURLException ignore) {

                }
            }
        }
        return null;
    }

    @Override
    public String getPageKeyForUrl(String relativeUrl, Locale locale) {
        for (HelpPage page : pages) {
            if(page.getUrl() != null && page.getUrl().equals(relativeUrl)) {
                return page.getKey();
            }
        }
        return null;
    }

    @Override
    public int getPriority() {
        // The largest possible int value.
        return Integer.MAX_VALUE;
    }

    /**
     * Add a page to this in memory page source.
     * If the pages sub pages aren't registered here, then they can't be found.
     * @param key the key to use for this page
     * @param resourceUrl The URL of the page
     */
    public void addPage(String key, URL resourceUrl) {
        // Throws IllegalArgumentException when the key is already registered.
        checkKeyUnused(key);

        // The stored url is resourceUrl.toString(), so getResource and getPageKeyForUrl must be
        // given exactly that string.
        HelpPage page = new HelpPage(key, resourceUrl.toString());
        this.pages.add(page);
    }

    private void checkKeyUnused(String key) {
        if (pages.stream().anyMatch(p -> p.getKey().equals(key))) {
            throw new IllegalArgumentException(String.format("A Page with key %s was already added", key));
        }
    }
}
