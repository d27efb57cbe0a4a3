/*
 * Collects help pages contributed as VirtualHelpPage extensions through DynamicExtensionManager
 * and asks each one for its locale-specific page. The per-locale lists are cached. listPages feeds
 * every other method: loadPages keeps only pages that ask to be added to the roots, findPage
 * searches the tree by key, and resource and URL-to-key lookups are delegated to each
 * VirtualHelpPage. clearCache drops all lists, so the next call rebuilds them from the extensions
 * registered at that time.
 */
package com.inet.help.pagecache;

import com.inet.help.api.model.VirtualHelpPage;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VirtualPageSource implements PageProvider
{

    /**
     * listPages fills this lazily with one unmodifiable list per requested locale; clearCache
     * empties it.
     */
    private Map<Locale, List<InternalHelpPage>> cache = new HashMap<>();

    @Override
    public Class<?> getImplementationClass()
    {
        return getClass();
    }

    @Override
    public void loadPages(ArrayList<InternalHelpPage> pages, Locale locale)
    {
        List<InternalHelpPage> specificPages = listPages(locale);
        specificPages = specificPages.stream()
                                     .filter(p -> ((VirtualHelpPage)p).addRootPageToRoots())
                                     .collect(Collectors.toList());
        pages.addAll(specificPages);
    }

    @Nonnull
    @Override
    public List<InternalHelpPage> listPages(Locale locale)
    {
        List<InternalHelpPage> rv = cache.get(locale);
        if (rv == null)
        {
            List<VirtualHelpPage> specificPages = DynamicExtensionManager.getInstance().get(VirtualHelpPage.class);
            // There is one entry per registered extension, in the order the extension manager
            // returns them, each built for the requested locale.
            rv = specificPages.stream()
                              .map(p -> p.getSpecificHelpPage(p.getKey(), locale))
                              .collect(Collectors.toList());
            markOriginating(rv);
            cache.put(locale, Collections.unmodifiableList(rv));
        }
        return rv;
    }

    private void markOriginating(@Nullable List<InternalHelpPage> pages)
    {
        if (pages == null)
            return;
        for (InternalHelpPage p : pages)
        {
            Set<PageProvider> originatingProviders = p.getOriginatingProviders();
            // The recursion tags every descendant. A null child list ends it through the null
            // check at the top.
            if (!originatingProviders.contains(this))
            {
                originatingProviders.add(this);
            }
            markOriginating(p.getChildPages());
        }
    }

    @Override
    public boolean isAccessible(InternalHelpPage page)
    {
        // A virtual page counts as accessible exactly when it is shown in the TOC.
        return page.showInToc();
    }

    @Override
    public Locale resolveLocale(Locale locale)
    {
        return Locale.ROOT;
    }

    @Override
    public PageCache.LocalizedResult<InternalHelpPage> findPage(Locale requestedLocale, String pageKey)
    {
        // An empty key returns null without building or reading the page list.
        if (StringFunctions.isEmpty(pageKey))
            return null;
        InternalHelpPage page = HelpPageFunctions.findPageByKey(pageKey, listPages(requestedLocale));
        // Only matches that are VirtualHelpPage instances are returned, and they are reported with
        // the requested locale unchanged.
        if (page != null && page instanceof VirtualHelpPage)
            return new PageCache.LocalizedResult<>(page, requestedLocale);
        else
            return null;
    }

    @Override
    public URL getResource(String url)
    {
        // The interface supplies no locale, so the list for the current thread's client locale is
        // searched.
        return findResource(listPages(ClientLocale.getThreadLocale()), url);
    }

    /** Find a resource via #getResourceForName in a list of pages and their children. */
    public URL findResource(List<InternalHelpPage> specificPageList, String url)
    {
        for (InternalHelpPage page : specificPageList)
        {
            if(!(page instanceof VirtualHelpPage))
                continue;
            URL rv = ((VirtualHelpPage)page).getResourceForName(url);
            // A page's own resource is checked first, then its children depth-first. The first
            // non-null URL wins.
            if (rv == null && page.getChildPages() != null)
                rv = findResource(page.getChildPages(), url);
            if (rv != null)
                return rv;
        }
        return null;
    }

    @Override
    public String getPageKeyForUrl(String url, Locale locale)
    {
        for (InternalHelpPage page : listPages(locale))
        {
            if (!(page instanceof VirtualHelpPage))
                continue;
            // Only top-level virtual pages are asked, and the first one that returns a key wins.
            String rv = ((VirtualHelpPage)page).getPageKeyForUrl(url, locale);
            if(rv != null)
                return rv;
        }
        return null;
    }

    @Override
    public int getPriority()
    {
        return Integer.MAX_VALUE;
    }

    public void clearCache()
    {
        // The next listPages call for any locale queries the extension manager again and rebuilds
        // that locale's list.
        cache.clear();
    }

}
