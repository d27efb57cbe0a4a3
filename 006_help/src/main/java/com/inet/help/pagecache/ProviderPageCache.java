package com.inet.help.pagecache;

import com.inet.help.HelpPageUtils;
import com.inet.help.HelpServerPlugin;
import com.inet.help.model.HelpSetInfo;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads pages for the given Locale. If necessary and possible pages are loaded from files.
 * Those are only loaded once and then cached for later requests.
 *
 */
public class ProviderPageCache implements HelpPageSource {

    @Nonnull
    private final HelpProvider provider;

    /* Map to Cache pages for different Locales
       We need to remember which locale we have loaded and then we have to
       remember which locales were requested each time because we don't want to load this more often as needed.
     */
    private final Map<Locale, LoadedHelp> localeCache = new HashMap<>();

    public ProviderPageCache(@Nonnull HelpProvider provider) {
        this.provider = provider;
    }

    @Override
    public void collectPages(ArrayList<HelpPage> target, Locale locale) {
        try {
            LoadedHelp lh = loadLocaleData(locale);
            List<HelpPage> pages = lh.pages;
            for (final HelpPage source : pages) {
                // only add pages, that are visible to this user
                HelpPage helpPage = copyVisiblePage(source);
                if (helpPage != null) {
                    target.add(helpPage);
                }
            }
        } catch (Exception e) {
            // Failures are only logged. Pages added to target before the failure stay there.
            HelpServerPlugin.LOGGER.error(String.format("Error while loading help for %s in locale %s - pages will not be available.", provider.getHelpSetPath(), locale.getLanguage()));
            HelpServerPlugin.LOGGER.error(e);
        }
    }

    @Override
    public List<HelpPage> getPages(Locale locale) {
        try {
            LoadedHelp lh = loadLocaleData(locale);
            List<HelpPage> pages = lh.pages;
            // Returns new HelpPage objects, so the caller does not get the cached tree. Unlike
            // collectPages, this does not filter by visibility.
            return copyPages(pages);
        } catch (Exception e) {
            HelpServerPlugin.LOGGER.error(String.format("Error while loading help for %s in locale %s - pages will not be available.", provider.getHelpSetPath(), locale.getLanguage()));
            HelpServerPlugin.LOGGER.error(e);
            return new ArrayList<>();
        }
    }

    private List<HelpPage> copyPages(List<HelpPage> srcPages) {
        List<HelpPage> pages = new ArrayList<>(srcPages.size());
        for (final HelpPage page : srcPages) {
            HelpPage newPage = new HelpPage(page.getKey(), page.getUrl(), page.getTitle(), page.getAlternativeKeys(), page.showInToc());

            for (HelpPage subPage : copyPages(page.getChildPages())) {
                newPage.addPage(subPage);
            }

            pages.add(newPage);
        }
        return pages;
    }

    @Nullable
    private HelpPage copyVisiblePage(HelpPage page) {
        if(!provider.isVisible(page)) {
            return null;
        }
        String key = page.getKey();
        String url = page.getUrl();
        String title = page.getTitle();

        // Updates the cached source page, so each page's index.html is read at most once per
        // cached locale. The copy then takes the resulting flag.
        checkShowInToc(page);

        // copy the page part
        HelpPage n = new HelpPage(key, url, title, page.getAlternativeKeys(), page.showInToc());

        // the ToC flag of the copy was already checked
        n.setNeedShowInTocCheck(false);

        for (HelpPage subPage : page.getChildPages()) {
            // only sub-pages that are visible to this user
            HelpPage np = copyVisiblePage(subPage);
            if (np == null) {
                continue;
            }
            n.addPage(np);
        }
        return n;
    }

    private void checkShowInToc(HelpPage page) {
        if(page.isNeedShowInTocCheck()) {
            // Only leaf pages with an index.html url are read. A page containing the marker text
            // is hidden from the ToC.
            if (page.getChildPages().isEmpty() && page.getUrl() != null && page.getUrl().endsWith("index.html")) {
                try {
                    String content = readResource(page.getUrl());
                    if (content.contains("LIST-OF-HELP-PAGES")) {
                        page.setShowInToc(false);
                    }
                } catch (IOException ignore) {
                    HelpServerPlugin.LOGGER.debug(ignore);
                }
            }
            // Set even when reading failed, so a failed read is not retried.
            page.setNeedShowInTocCheck(false);
        }
    }

    @Nonnull
    private String readResource(String url) throws IOException {
        // Class loader resource names must not start with a slash.
        if(url.startsWith("/")) {
            url = url.substring(1);
        }

        // we have to load the page to check the ToC flag
        URL resource = this.getResource(url);
        if (resource == null) {
            throw new FileNotFoundException(url);
        }
        try (InputStream in = resource.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOFunctions.copyData(in, out);
            // Decoded as UTF-8. Only the marker text is searched for.
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    @Override
    public boolean isVisible(HelpPage helpPage) {
        return provider.isVisible(helpPage);
    }

    @Nonnull
    private LoadedHelp loadLocaleData(Locale locale) throws Exception {

        // Checked on every call, even when the locale is already cached.
        URL hs = provider.getHelpSet();
        if (hs == null) {
            throw new IOException("HelpProvider url does not exist: " + provider.getHelpSetPath());
        }

        LoadedHelp result = localeCache.get(locale);
        if(result == null) {
            HelpServerPlugin.LOGGER.info(String.format("Loading help for %s and locale %s", provider.getHelpSetPath(), locale.toString()));

            // if there is no cached data for the given result, try to load the Hs file. 
            LocalizedValue<List<HelpPage>> localeData = null;
            Locale effectiveLocale = locale;
            List<Locale> checkedLocales = new ArrayList<>();
            // Walks from the requested locale toward ROOT, e.g. de_CH → de → ROOT. Every locale
            // tried is later cached to the same result, so the files are not probed again.
            while(effectiveLocale != null) {
                checkedLocales.add(effectiveLocale);
                // parentLocale returns the Locale.ROOT constant itself, so this identity check
                // ends the loop.
                if(effectiveLocale == Locale.ROOT) {
                    // no need to load HS for ROOT
                    break;
                }
                try {
                    localeData = loadHelpSet(hs, effectiveLocale);
                    break; // Data loaded, continue
                } catch (HelpLoadException ex) {
                    // No data for this locale available, try next level
                    effectiveLocale = parentLocale(effectiveLocale);
                    // A parent that is already cached is reused for all checked locales without
                    // loading the root help set again.
                    if(this.localeCache.containsKey(effectiveLocale)) {
                        LoadedHelp parentLocale = this.localeCache.get(effectiveLocale);
                        // cache for effective and requested level
                        this.cacheLocales(checkedLocales, parentLocale);
                        return parentLocale;
                    }
                }
            }
            // The root help set must always load; its failure propagates. Localized pages are
            // merged with the root pages.
            LocalizedValue<List<HelpPage>> rootData = loadHelpSet(hs, Locale.ROOT);

            // effective data
            if(localeData != null) {
                rootData.value = HelpPageUtils.mergeLocalePages(localeData.value, rootData.value);
            }
            result = new LoadedHelp();
            // The locale whose file loaded, or ROOT when none did, because the loop only breaks at
            // ROOT without data.
            result.resolvedLocale = effectiveLocale;
            result.pages = rootData.value;
            result.dataLocale = (localeData != null) ? localeData.locale : rootData.locale ;
            cacheLocales(checkedLocales, result);
        }
        return result;
    }

    @Override
    public Locale resolveLocale(Locale locale) {
        try {
            return loadLocaleData(locale).resolvedLocale;
        } catch (Exception ignore) { }
        // Any load failure is reported as ROOT.
        return Locale.ROOT;
    }

    private void cacheLocales(List<Locale> checkedLocales, LoadedHelp loadedHelp) {
        for (Locale localeToCache : checkedLocales) {
            localeCache.put(localeToCache, loadedHelp);
        }
    }

    /**
     * Drops variant, then country, e.g. en_US_POSIX → en_US → en → ROOT. Script and extensions are
     * not kept.
     */
    private static Locale parentLocale(Locale locale) {
        if (locale.getVariant() != null && !locale.getVariant().isEmpty()) {
            return new Locale(locale.getLanguage(), locale.getCountry());
        } else if (locale.getCountry() != null && !locale.getCountry().isEmpty()) {
            return new Locale(locale.getLanguage());
        } else {
            return Locale.ROOT;
        }
    }

    private LocalizedValue<List<HelpPage>> loadHelpSet(URL hs, Locale locale) throws MalformedURLException, HelpLoadException {

        // use a different URL if we need a different locale
        URL hsLocalized = locale == Locale.ROOT ? hs : new URL(hs.toExternalForm().replace(".hs", "_" + locale + ".hs"));
        HelpSetInfo hsInfo = DokuWikiHsReader.readHsFile(hsLocalized, provider.getHelpPackage());

        DokuWikiImport helpSetImport = new DokuWikiImport();
        helpSetImport.importHelpSet(hsInfo);
        Locale dataLocale = localeOf(hsInfo);
        return new LocalizedValue<>(helpSetImport.getPages(), dataLocale);
    }

    /**
     * Uses the name of the directory holding the map file, e.g. ".../help/de/map.xml" gives "de".
     * A path without a slash throws inside and falls back to ROOT.
     */
    private Locale localeOf(HelpSetInfo hsInfo) {
        String mapPath = hsInfo.getMapUrl().getPath();
        try {
            mapPath = mapPath.substring(0,mapPath.lastIndexOf('/'));
            mapPath = mapPath.substring(mapPath.lastIndexOf('/')+1);
            return new Locale(mapPath);
        } catch (Exception ex) {
            HelpServerPlugin.LOGGER.error(ex);
            return Locale.ROOT;
        }
    }

    @Override
    public LocalizedValue<HelpPage> findPage(Locale locale, String key) {
        try {
            LoadedHelp loadedHelp = loadLocaleData(locale);
            HelpPage page = HelpPageUtils.findPageByKey(key, loadedHelp.pages);
            if(page == null) {
                return null;
            }
            LocalizedValue<HelpPage> localized = new LocalizedValue<>(page, loadedHelp.dataLocale);
            return localized;
        } catch (Exception ex) {
            HelpServerPlugin.LOGGER.error(ex);
            return null;
        }
    }

    @Override
    public URL getResource(String relativeUrl) {
        // The provider's class loader decides where resources come from, so names are relative to
        // its class path root.
        return this.provider.getClass().getClassLoader().getResource(relativeUrl);
    }

    /**
     * Depth-first search over the top-level pages; the first match in list order wins.
     */
    private String getPageKey(LoadedHelp loadedHelp, String relativeUrl) {

        for (final HelpPage page : loadedHelp.pages) {
            HelpPage foundPage = findPageByUrl(page, relativeUrl);
            if (foundPage != null) {
                return foundPage.getKey();
            }
        }
        return null;
    }

    @Override
    public String getPageKeyForUrl(String relativeUrl, Locale locale) {

        LoadedHelp loadedHelp;
        try {
            loadedHelp = loadLocaleData(locale);
        } catch (Exception e) {
            // Load failures return null without logging.
            return null;
        }
        return getPageKey(loadedHelp, relativeUrl);
    }

    @Override
    public int getPriority() {
        return provider.getPriority();
    }


    private HelpPage findPageByUrl(HelpPage parent, String relativeUrl) {

        // Compares against the full stored url, including the base path added during import.
        if (relativeUrl.equals(parent.getUrl())) {
            return parent;
        }

        for (final HelpPage page : parent.getChildPages()) {
            HelpPage foundPage = findPageByUrl(page, relativeUrl);
            if (foundPage != null) {
                return foundPage;
            }
        }

        return null;
    }

    /**
     * Represents a cache entry for the Help of a specific Locale
     */
    private static class LoadedHelp {

        /**
         * Resolved Locale of this help locale. If there is no Data for the requested locale, it may use the default
         * locale instead.
         */
        private Locale resolvedLocale;

        /**
         * locale of the loaded data. Might be different if there is no data for the requested locale
         */
        private Locale dataLocale;

        /**
         * The Help Pages for this locale
         */
        private List<HelpPage> pages;
    }

    /**
     * wrapper for a value with the current locale
     * @param <T> Type of the value
     */
    public static class LocalizedValue<T> {
        /**
         * Written directly by the enclosing class; loadLocaleData replaces value with the merged
         * pages.
         */
        private T value;
        private Locale locale;

        public LocalizedValue(T value, Locale locale) {
            this.value = value;
            this.locale = locale;
        }

        public T getValue() {
            return value;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
