/*
 * Holds help pages registered at runtime through addPage and serves them to every locale alike.
 * All pages live in one shared copy-on-write list. loadPages and listPages hand out every page,
 * findPage matches by key, and getResource and getPageKeyForUrl match by the stored URL string.
 * Every result reports Locale.ROOT, and the provider claims the highest int priority.
 */
package com.inet.help.pagecache;

import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

public class ManualPageSource implements PageProvider
{

    /**
     * The copy-on-write list lets addPage append while other threads iterate in findPage or
     * getPageKeyForUrl without a ConcurrentModificationException; each add copies the backing
     * array.
     */
    private List<InternalHelpPage> pages = new CopyOnWriteArrayList<>();

    @Override
    public Class<?> getImplementationClass()
    {
        return getClass();
    }

    @Override
    public void loadPages(ArrayList<InternalHelpPage> pages, Locale locale)
    {
        // roots always show all manually added pages - independently by the locale
        pages.addAll(this.pages);
    }

    @Nonnull
    @Override
    public List<InternalHelpPage> listPages(Locale locale)
    {
        // roots always show all manually added pages - independently by the locale
        return new ArrayList<>(pages);
    }

    @Override
    public boolean isAccessible(InternalHelpPage page)
    {
        return true;
    }

    @Override
    public Locale resolveLocale(Locale locale)
    {
        return Locale.ROOT;
    }

    @Override
    public PageCache.LocalizedResult<InternalHelpPage> findPage(Locale requestedLocale, String pageKey)
    {
        // This is a linear scan. Because addPage rejects duplicate keys, at most one page can
        // match; null means no page has that key.
        for (InternalHelpPage p : pages)
        {
            if (p.getKey().equals(pageKey))
            {
                return new PageCache.LocalizedResult<>(p, Locale.ROOT);
            }
        }
        return null;
    }

    @Override
    public URL getResource(String url)
    {
        for (HelpPage p : pages)
        {
            // Only the exact string stored by addPage, which is URL.toString(), matches. The match
            // is re-parsed into a new URL, and a string that fails to parse falls through to the
            // remaining pages.
            if (url.equals(p.getUrl()))
            {
                try
                {
                    return new URL(url);
                }
                catch (MalformedURLException e)
                {
                    // not a valid URL, continue with the next page
                }
            }
        }
        return null;
    }

    @Override
    public String getPageKeyForUrl(String url, Locale locale)
    {
        // One leading slash is stripped from both sides, so "/help/a.html" and "help/a.html"
        // match; "//a" only loses one slash.
        if (url.startsWith("/"))
        {
            url = url.substring(1);
        }
        for (HelpPage p : pages)
        {
            if (p.getUrl() != null)
            {
                String pageUrl = p.getUrl();
                if (pageUrl.startsWith("/"))
                {
                    pageUrl = pageUrl.substring(1);
                }
                if (pageUrl.equals(url))
                {
                    return p.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public int getPriority()
    {
        return Integer.MAX_VALUE;
    }

    /**
     * Adds a help page.
     *
     * @param pageKey the key of the page
     * @param url the url of the page
     */
    public void addPage(String pageKey, URL url)
    {
        // A duplicate key throws IllegalArgumentException before the page is built, leaving the
        // list unchanged.
        checkKeyUnique(pageKey);
        InternalHelpPage page = new InternalHelpPage(pageKey, url.toString());
        page.getOriginatingProviders().add(this);
        pages.add(page);
    }

    private void checkKeyUnique(String pageKey)
    {
        if (pages.stream().anyMatch(p -> p.getKey().equals(pageKey)))
        {
            throw new IllegalArgumentException(String.format("A Page with key %s was already added", pageKey));
        }
    }

}
