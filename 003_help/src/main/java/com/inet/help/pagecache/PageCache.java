/*
 * Wraps one HelpProvider, loads its help set per locale through DokuWikiHsReader and
 * DokuWikiImport, and caches the resulting page trees. getLocaleEntry is the central step. It
 * tries the requested locale and then its parents until a localized help set loads, merges that
 * TOC with the root help set, and stores the entry under every locale it tried. The PageProvider
 * methods all read from that entry. listPages returns recursive copies, while loadPages returns
 * copies filtered by provider visibility and the index-page TOC check. Resources resolve through
 * the provider's class loader.
 */
package com.inet.help.pagecache;

import com.inet.config.ConfigurationManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.HelpBookSource;
import com.inet.help.model.InternalHelpPage;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PageCache implements PageProvider
{

    @Nonnull
    private final HelpProvider provider;

    /**
     * The cache is filled lazily by getLocaleEntry. Several requested locales can map to the same
     * LocaleEntry instance, so their page trees are shared.
     */
    private final Map<Locale, LocaleEntry> localeCache = new HashMap<>();

    /**
     * Captures the resolved locale, the locale of the loaded TOC and the pages of a help set. Note that the locales
     * may not be identical as we use a locale resolution strategy.
     */
    private static class LocaleEntry
    {

        /**
         * This is the locale at which the fallback loop stopped: the locale whose help set loaded,
         * or Locale.ROOT when no localized help set could be read.
         */
        private Locale      resolvedLocale;

        /**
         * This is derived by localeFromPath from the directory of the help set file actually read,
         * so it can differ from resolvedLocale.
         */
        private Locale      tocLocale;

        /**
         * The merged page tree is shared by every locale cached for this entry. Callers receive
         * copies, except findPage, which returns cached pages directly.
         */
        private List<InternalHelpPage> pages;

    }

    /**
     * A return type for a localized result. Since fine localisation may not be availible we return the locale along
     * with the results.
     */
    public static class LocalizedResult<T>
    {

        /**
         * The field is not final because getLocaleEntry replaces it with the merged TOC after
         * loading.
         */
        private T      value;

        @Nonnull
        private Locale locale;

        /**
         * @param value The value.
         * @param locale The locale used to generate this value. This may differ from the locale that was requested due
         *            to fine localisation selection.
         */
        public LocalizedResult(T value, @Nonnull Locale locale)
        {
            this.value = value;
            this.locale = locale;
        }

        /**
         * @return The value.
         */
        public T getValue()
        {
            return value;
        }

        /**
         * @return The used locale.
         */
        @Nonnull
        public Locale getLocale()
        {
            return locale;
        }

    }

    /**
     * Creates a new cache for a provider.
     * 
     * @param provider The provider.
     */
    public PageCache(@Nonnull HelpProvider provider)
    {
        this.provider = provider;
    }

    @Override
    public Class<?> getImplementationClass()
    {
        return provider.getClass();
    }

    @Override
    public void loadPages(ArrayList<InternalHelpPage> pages, Locale locale)
    {
        try
        {
            // If getLocaleEntry throws, the failure is only logged, and no pages from this
            // provider are added.
            for (InternalHelpPage page : getLocaleEntry(locale).pages)
            {
                // copyVisiblePage returns null for a hidden page, so that page and its whole
                // subtree are skipped.
                page = copyVisiblePage(page);
                if (page != null)
                    pages.add(page);
            }
        }
        catch (Exception e)
        {
            HelpServerPlugin.LOGGER.error(String.format(
                                                        "Error while loading help for %s in locale %s - pages will not be available.",
                                                        provider.getHelpSetPath(), locale.getLanguage()));
            HelpServerPlugin.LOGGER.error(e);
        }
    }
    
    @Override
    @Nonnull
    public List<InternalHelpPage> listPages(Locale requestedLocale)
    {
        try
        {
            // Each page and, recursively, its children are copied, so callers can change the
            // result without touching the cached tree.
            return copyPages(getLocaleEntry(requestedLocale).pages);
        }
        catch (Exception e)
        {
            HelpServerPlugin.LOGGER.error(String.format(
                                                        "Error while loading help for %s in locale %s - pages will not be available.",
                                                        provider.getHelpSetPath(), requestedLocale.getLanguage()));
            HelpServerPlugin.LOGGER.error(e);
            return new ArrayList<>();
        }
    }

    @Nonnull
    private List<InternalHelpPage> copyPages(List<InternalHelpPage> pages)
    {
        List<InternalHelpPage> list = new ArrayList<>(pages.size());
        for (InternalHelpPage p : pages)
        {
            // The originating providers go into a new HashSet, so adding a provider to the copy
            // leaves the cached page's set unchanged.
            final InternalHelpPage copy = new InternalHelpPage(p.getKey(), p.getUrl(), p.getTitle(), p.getAlternativeKeys(), p.showInToc(), p.isAlternative(), new HashSet<>(p.getOriginatingProviders()));
            for (InternalHelpPage child : copyPages(p.getChildPages()))
                copy.addPage(child);
            list.add(copy);
        }
        return list;
    }
    
    @Nullable
    private InternalHelpPage copyVisiblePage(InternalHelpPage p)
    {
        // In help center mode every page is kept. Otherwise a page the provider reports as
        // invisible is dropped together with all its children.
        if(!ConfigurationManager.isHelpCenterMode() && !provider.isVisible(p))
            return null;
        String key = p.getKey();
        String url = p.getUrl();
        String title = p.getTitle();
        // This runs on the cached original, so the showInToc decision is stored on the cached page
        // and reused by later calls.
        checkShowInToc(p);

        InternalHelpPage rv = new InternalHelpPage(key, url, title, p.getAlternativeKeys(), p.showInToc(), p.isAlternative(), new HashSet<>(p.getOriginatingProviders()));
        // The copy already carries the decided showInToc value, so its check flag is cleared.
        rv.setNeedShowInTocCheck(false);
        for (HelpPage child : p.getChildPages())
        {
            // Children of cached pages are cast to InternalHelpPage. Any other HelpPage type would
            // throw ClassCastException.
            final InternalHelpPage childCopy = copyVisiblePage((InternalHelpPage)child);
            if(childCopy != null)
                rv.addPage(childCopy);
        }
        return rv;

    }

    private void checkShowInToc(InternalHelpPage p)
    {
        if (p.isNeedShowInTocCheck())
        {
            // index pages without children that contain a list of help pages are hidden from the TOC
            if (p.getChildPages().isEmpty() && p.getUrl() != null && p.getUrl().endsWith("index.html"))
            {
                final String html;
                try
                {
                    // If the read fails, the error is only logged at debug level and showInToc
                    // stays unchanged.
                    html = readResourceText(p.getUrl());
                    if (html.contains("LIST-OF-HELP-PAGES"))
                    {
                        p.setShowInToc(false);
                    }
                }
                catch (IOException e)
                {
                    HelpServerPlugin.LOGGER.debug(e);
                }

            }
            // The flag is cleared even after an IOException, so each cached page's file is read at
            // most once.
            p.setNeedShowInTocCheck(false);
        }
    }

    @Nonnull
    private String readResourceText(String url) throws IOException
    {

        // ClassLoader resource names take no leading slash, so "/help/index.html" becomes
        // "help/index.html".
        if (url.startsWith("/"))
            url = url.substring(1);
        URL resource = getResource(url);
        if (resource == null)
        {
            // A missing resource is reported as FileNotFoundException, which checkShowInToc
            // catches as an IOException.
            throw new FileNotFoundException(url);
        }
        try (InputStream stream = resource.openStream())
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            IOFunctions.copyData(stream, bout);
            // The content is decoded as UTF-8 regardless of any charset the page declares.
            return new String(bout.toByteArray(), "UTF-8");
        }
    }

    @Override
    public boolean isAccessible(InternalHelpPage page)
    {
        return provider.isVisible(page);
    }

    @Nonnull
    private LocaleEntry getLocaleEntry(Locale requestedLocale) throws Exception
    {
        LocaleEntry localeEnty = localeCache.get(requestedLocale);
        if (localeEnty == null)
        {
            URL helpSet = provider.getHelpSet();
            if (helpSet != null)
            {
                HelpServerPlugin.LOGGER.info(String.format("Loading help for %s and locale %s",
                                                           provider.getHelpSetPath(),
                                                           requestedLocale.toString()));
                Locale possibleLocale = requestedLocale;
                LocalizedResult<List<InternalHelpPage>> tocResult = null;
                List<Locale> involvedLocales = new ArrayList<>();
                // Fallback trace for a request of de_CH. First loadHelpSet(de_CH) is tried. If it
                // throws HelpImportException, the parent de is tried: if de is already cached,
                // that entry is reused and also stored under de_CH; otherwise de is loaded. If
                // that also fails, the parent ROOT is recorded and ends the loop with no localized
                // TOC.
                while (possibleLocale != null)
                {
                    involvedLocales.add(possibleLocale);
                    // parentLocale returns the Locale.ROOT constant itself, so this identity check
                    // stops the loop once the root is recorded; the root help set is loaded
                    // separately below.
                    if (possibleLocale == Locale.ROOT)
                        break;
                    try
                    {
                        tocResult = loadHelpSet(helpSet, possibleLocale);
                        break;
                    }
                    catch (HelpImportException e)
                    {
                        possibleLocale = parentLocale(possibleLocale);
                        if (localeCache.containsKey(possibleLocale))
                        {
                            LocaleEntry e1 = localeCache.getOrDefault(possibleLocale, null);
                            if (e1 != null)
                            {
                                cacheEntry(involvedLocales, e1);
                                return e1;
                            }
                        }
                    }
                }

                // The root help set is always loaded, even after a localized success. If it fails,
                // the exception propagates and nothing is cached, so the next call retries the
                // whole load.
                LocalizedResult<List<InternalHelpPage>> rootResult = loadHelpSet(helpSet, Locale.ROOT);
                if (tocResult != null)
                    rootResult.value = HelpPageFunctions.mergeTOCs(tocResult.value, rootResult.value);
                LocaleEntry rv = new LocaleEntry();
                // possibleLocale holds the locale that loaded, or ROOT when every localized
                // attempt failed.
                rv.resolvedLocale = possibleLocale;
                rv.pages = rootResult.value;
                rv.tocLocale = tocResult != null ? tocResult.locale : rootResult.locale;
                // If de_CH failed and de loaded, involvedLocales is [de_CH, de]. Both keys then
                // point to this entry, so a later request for either skips loading.
                cacheEntry(involvedLocales, rv);
                return rv;
            }
            else
            {
                // Without a help set URL nothing is cached, so every later call repeats the lookup
                // and throws again.
                throw new IOException("HelpProvider url does not exist: " + provider.getHelpSetPath());
            }
        }
        return localeEnty;
    }

    @Override
    public Locale resolveLocale(Locale locale)
    {
        try
        {
            return getLocaleEntry(locale).resolvedLocale;
        }
        catch (Exception e)
        {
            // Any load failure is reported as the root locale, not as an exception.
            return Locale.ROOT;
        }
    }

    /**
     * Stores an entry in the cache for each of the given locales.
     * 
     * @param involvedLocales A list of involved locales.
     * @param rv An result matching one of the locales.
     */
    private void cacheEntry(List<Locale> involvedLocales, LocaleEntry rv)
    {
        for (Locale prevLocale : involvedLocales)
        {
            localeCache.put(prevLocale, rv);
        }
    }

    /** get the parent locale of a locale. E.g. "en_US" results in "en" and "en" to an empty locale. */
    private static Locale parentLocale(Locale locale)
    {
        if (locale.getVariant() != null && !locale.getVariant().isEmpty())
        {
            // Only the variant is dropped here: de_CH_x becomes de_CH. These constructors keep
            // only language and country.
            return new Locale(locale.getLanguage(), locale.getCountry());
        }
        else if (locale.getCountry() != null && !locale.getCountry().isEmpty())
        {
            return new Locale(locale.getLanguage());
        }
        else
        {
            return Locale.ROOT;
        }
    }

    /**
     * Loads a help set.
     * 
     * @param helpSet The url of the help set file without a locale suffix.
     * @param locale Locale of help page.
     * @throws MalformedURLException Should the localized URL be invalid.
     * @throws HelpImportException Should the help set not be readable.
     */
    private LocalizedResult<List<InternalHelpPage>> loadHelpSet(URL helpSet, Locale locale)
            throws MalformedURLException,
            HelpImportException
    {
        URL mapUrl;
        if (locale == Locale.ROOT)
        {
            mapUrl = helpSet;
        }
        else
        {
            // The locale is inserted before ".hs", so ".../help.hs" with de_CH becomes
            // ".../help_de_CH.hs".
            mapUrl = new URL(helpSet.toExternalForm().replace(".hs", "_" + locale + ".hs"));
        }
        HelpBookSource firstSource = DokuWikiHsReader.readHsFile(mapUrl, provider.getHelpPackage());
        DokuWikiImport wiki = new DokuWikiImport();
        wiki.importHelpSource(firstSource);
        Locale l = localeFromPath(firstSource);
        // Every page and all its descendants are tagged with this cache as an originating
        // provider.
        markOriginating(wiki.getPages());
        return new LocalizedResult<>(wiki.getPages(), l);
    }

    private void markOriginating(List<InternalHelpPage> pages)
    {
        for (InternalHelpPage p : pages)
        {
            p.getOriginatingProviders().add(this);
            markOriginating(p.getChildPages());
        }
    }

    @Nonnull
    private Locale localeFromPath(HelpBookSource source)
    {
        // For a path such as "/help/de/map.jhm", cutting at the last slash gives "/help/de", and
        // the last segment "de" becomes Locale("de"). A path without a slash makes substring(0,
        // -1) throw, which is logged, and the method returns ROOT.
        String path = source.getMapUrl().getPath();
        try
        {
            path = path.substring(0, path.lastIndexOf('/'));
            path = path.substring(path.lastIndexOf('/') + 1);
            return new Locale(path);
        }
        catch (Exception e)
        {
            HelpServerPlugin.LOGGER.error(e);
        }
        return Locale.ROOT;
    }

    @Override
    public LocalizedResult<InternalHelpPage> findPage(Locale requestedLocale, String pageKey)
    {
        try
        {
            LocaleEntry entry = getLocaleEntry(requestedLocale);
            // The search runs over the shared cached tree, so the returned page is not a copy. It
            // is paired with tocLocale, not with the requested locale.
            InternalHelpPage page = HelpPageFunctions.findPageByKey(pageKey, entry.pages);
            if (page == null)
                return null;
            else
            {
                return new LocalizedResult<>(page, entry.tocLocale);
            }
        }
        catch (Exception e)
        {
            HelpServerPlugin.LOGGER.error(e);
        }
        return null;
    }

    @Override
    public URL getResource(String path)
    {
        ClassLoader classLoader = provider.getClass().getClassLoader();
        // Classes loaded by the bootstrap loader report a null class loader, so the system class
        // loader is used instead.
        if (classLoader == null)
            classLoader = ClassLoader.getSystemClassLoader();
        return classLoader.getResource(path);
    }

    private String findKeyByUrl(LocaleEntry localeEntry, String url)
    {
        // The search is depth-first over the top-level pages, and the first page in tree order
        // whose URL is exactly equal wins. No leading-slash normalization is applied here.
        for (HelpPage p : localeEntry.pages)
        {
            HelpPage page = findPageByUrl(p, url);
            if (page != null)
                return page.getKey();
        }
        return null;
    }

    @Override
    public String getPageKeyForUrl(String url, Locale locale)
    {
        LocaleEntry entry;
        try
        {
            entry = getLocaleEntry(locale);
        }
        catch (Exception e)
        {
            // A load failure returns null, the same as no match, and is not logged.
            return null;
        }
        return findKeyByUrl(entry, url);
    }

    @Override
    public int getPriority()
    {
        return provider.getPriority();
    }

    private HelpPage findPageByUrl(HelpPage page, String url)
    {
        // Because the comparison is url.equals(...), a page whose URL is null never matches.
        if (url.equals(page.getUrl()))
            return page;

        for (HelpPage p : page.getChildPages())
        {
            HelpPage subPage = findPageByUrl(p, url);
            if (subPage != null)
                return subPage;
        }

        return null;
    }
}
