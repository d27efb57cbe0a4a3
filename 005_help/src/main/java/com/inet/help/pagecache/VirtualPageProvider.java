/*
 * Serves help pages that other plugins register as VirtualHelpPage instances, as one more help
 * page provider. getHelpPages fetches these instances from the plugin manager on first use, marks
 * every page and its nested children with this provider as originating provider, and keeps an
 * unmodifiable view for later calls. findPage, getResource and getPageKeyForUrl each walk that
 * cached top-level list and ask each virtual page in turn, returning the first non-null answer.
 * The locale argument has no effect on which pages are loaded.
 */
package com.inet.help.pagecache;

import com.inet.help.model.InternalHelpPage;
import com.inet.help.model.VirtualHelpPage;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Help provider for virtual pages.
 */
public class VirtualPageProvider implements HelpPageProvider {

    private List<InternalHelpPage> virtualPages;

    @Override
    public void addHelpPages(ArrayList<InternalHelpPage> arrayList, Locale locale) {
    }

    @Override
    public List<InternalHelpPage> getHelpPages(Locale locale) {
        // Null until the first call, so the plugin lookup and the marking of originating providers
        // happen once per instance.
        List loaded = virtualPages;
        if (loaded == null) {
            loaded = ServerPluginManager.getInstance().get(VirtualHelpPage.class);
            // Marking must happen before the list is wrapped, since later calls return only the
            // cached view.
            addOriginatingProvider(loaded);
            virtualPages = Collections.unmodifiableList(loaded);
        }
        return loaded;
    }

    private void addOriginatingProvider(List<InternalHelpPage> pages) {
        for (InternalHelpPage page : pages) {
            Set originating = page.getOriginatingProviders();
            if (!originating.contains(this)) {
                originating.add(this);
            }
            // The recursion reaches every nested child, so a page at any depth reports this
            // provider as its origin.
            addOriginatingProvider(page.getChildPages());
        }
    }

    @Override
    public boolean isModified(InternalHelpPage ihp) {
        return false;
    }

    @Override
    public Locale getLoadLocale(Locale locale) {
        return Locale.ROOT;
    }

    @Override
    public HelpPageCache.LocalizedPage<InternalHelpPage> findPage(Locale serverLocale, String key) {
        if (StringFunctions.isEmpty(key)) {
            return null;
        }
        // Only top-level entries are compared, so a key that belongs only to a child page gives
        // null here.
        for (InternalHelpPage page : getHelpPages(serverLocale)) {
            if (!(page instanceof VirtualHelpPage)) {
                continue;
            }
            if (key.equals(page.getKey())) {
                // The page is tagged with the requested server locale, although getLoadLocale
                // reports ROOT for loading.
                return new HelpPageCache.LocalizedPage<>(page, serverLocale);
            }
        }
        return null;
    }

    @Override
    public URL getResource(String resourceName) {
        // Null is passed as the locale because getHelpPages ignores it.
        for (InternalHelpPage page : getHelpPages(null)) {
            if (!(page instanceof VirtualHelpPage)) {
                continue;
            }
            URL url = ((VirtualHelpPage)page).getResourceForName(resourceName);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    public String getPageKeyForUrl(String urlPath, Locale locale) {
        for (InternalHelpPage page : getHelpPages(locale)) {
            if (!(page instanceof VirtualHelpPage)) {
                continue;
            }
            String key = ((VirtualHelpPage)page).getPageKeyForUrl(urlPath, locale);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    @Override
    public int getPriority() {
        // The largest int value is the highest priority this provider can report.
        return Integer.MAX_VALUE;
    }
}
