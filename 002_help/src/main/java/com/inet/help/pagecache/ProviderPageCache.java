package com.inet.help.pagecache;

import com.inet.config.ConfigurationManager;
import com.inet.help.HelpPageUtil;
import com.inet.help.HelpServerPlugin;
import com.inet.help.model.HelpSetDescriptor;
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

/**
 * Cache that returns the InternalHelpPage tree based on the help set of a HelpProvider. The loaded pages are cached per locale.
 * Access to this class is not synchronized.
 *
 */
public class ProviderPageCache implements PageSource
{

    /**
     * Keyed by requested locale. Every locale in one fallback chain maps to the same LocaleState.
     * The map is not synchronized.
     */
    private final Map<Locale, LocaleState> localeCache = new HashMap<>();

    @Nonnull
    private final HelpProvider helpProvider;
    

    /**
     * New cachehandler
     *
     * @param helpSet providing look-ups
     */
    public ProviderPageCache( @Nonnull HelpProvider helpSet )
    {
        this.helpProvider = helpSet;
    }


    @Override
    public void addPages( ArrayList<InternalHelpPage> returnPages, Locale requestLocale )
    {
        try
        {
            LocaleState localePagesList = loadLocaleState( requestLocale );
            for( InternalHelpPage page : localePagesList.pages )
            {
                // The cached pages are copied, so filtering and changes by the caller do not reach
                // the cache.
                InternalHelpPage copy = copyVisiblePage( page );
                if( copy != null )
                {
                    returnPages.add( copy );
                }
            }
        }
        catch( Exception e )
        {
            // Copies added before the failure stay in returnPages.
            HelpServerPlugin.LOGGER.error( String.format( "Error while loading help for %s in locale %s - pages will not be available.", helpProvider.getHelpSetPath(), requestLocale.getLanguage() ) );
            HelpServerPlugin.LOGGER.error( e );
        }
    }

    @Override
    public List<InternalHelpPage> getPages( Locale requestLocale )
    {
        try
        {
            LocaleState localePagesList = loadLocaleState( requestLocale );
            // Callers get a deep tree copy and cannot alter the cached pages.
            return copyPages( localePagesList.pages );
        }
        catch( Exception e )
        {
            HelpServerPlugin.LOGGER.error( String.format( "Error while loading help for %s in locale %s - pages will not be available.", helpProvider.getHelpSetPath(), requestLocale.getLanguage() ) );
            HelpServerPlugin.LOGGER.error( e );
            // A load failure yields an empty list, never null.
            return new ArrayList<>();
        }
    }

    /**
     * Returns a deep copy of a list of InternalHelpPages.
     *
     * @param pages to be copied.
     * @return a copy of the list.
     */
    private List<InternalHelpPage> copyPages( List<InternalHelpPage> pages )
    {
        List<InternalHelpPage> copy = new ArrayList<>( pages.size() );
        for( InternalHelpPage page : pages )
        {

            InternalHelpPage pageCopy = new InternalHelpPage( page.getKey(), page.getUrl(), page.getTitle(), page.getAlternativeKeys(), page.showInToc(), page.isAlternative(),
                                                              new HashSet<>( page.getOriginatingProviders() ) );
            for( InternalHelpPage pageChild : copyPages( page.getChildPages() ) )
            {
                pageCopy.addPage( pageChild );
            }
            copy.add( pageCopy );
        }
        return copy;
    }

    /**
     * Create a copy of the page if the page is visible.
     *
     * @param page to copy
     * @return copy of page if visible
     */
    @Nullable
    private InternalHelpPage copyVisiblePage( InternalHelpPage page )
    {
        // In help center mode the provider's visibility rules are skipped and every page is
        // copied.
        if( !ConfigurationManager.isHelpCenterMode() )
        {
            if( !helpProvider.isVisible( page ) )
            {
                return null;
            }
        }
        String key = page.getKey();
        String url = page.getUrl();
        String title = page.getTitle();
        // This updates the cached page itself, so the check runs once per cached page. The copy is
        // marked as already checked.
        checkShowInToc( page );
        InternalHelpPage pageCopy = new InternalHelpPage( key, url, title, page.getAlternativeKeys(), page.showInToc(), page.isAlternative(),
                                                          new HashSet<>( page.getOriginatingProviders() ) );
        pageCopy.setNeedShowInTocCheck( false );
        for( HelpPage pageChild : page.getChildPages() )
        {
            // An invisible page drops its whole subtree.
            InternalHelpPage childCopy = copyVisiblePage( (InternalHelpPage)pageChild );
            if( childCopy != null )
            {
                pageCopy.addPage( childCopy );
            }
        }
        return pageCopy;
    }

    /**
     * If the page has no sub-pages we check if the page should be visible in the index, by check if the page contains the LIST-OF-HELP-PAGES marker.
     *
     * @param page to check if it should be visible in the index.
     */
    private void checkShowInToc( InternalHelpPage page )
    {
        if( page.isNeedShowInTocCheck() )
        {
            // Only leaf pages whose URL ends with index.html are read. All other pages only get
            // the flag cleared.
            if( page.getChildPages().isEmpty() && page.getUrl() != null && page.getUrl().endsWith( "index.html" ) )
            {
                try
                {
                    String pageString = readResourceText( page.getUrl() );
                    // The marker anywhere in the text hides the page from the ToC.
                    if( pageString.contains( "LIST-OF-HELP-PAGES" ) )
                    {
                        page.setShowInToc( false );
                    }
                }
                catch( IOException ignored )
                {
                    HelpServerPlugin.LOGGER.debug( ignored );
                    //no resource or read error, we do not have to change the page
                }
            }
            // Cleared even after a read failure, so a missing resource is not read again.
            page.setNeedShowInTocCheck( false );
        }
    }

    /**
     * Read text of a help resource. Only for non-image help pages.
     *
     * @param url of the resource
     * @return txt resource
     * @throws IOException if the resource cannot be read.
     */
    @Nonnull
    private String readResourceText( String url ) throws IOException
    {
        // Class loader resource names carry no leading slash. "/help/a.html" becomes
        // "help/a.html".
        if( url.startsWith( "/" ) )
        {
            url = url.substring( 1 );
        }
        URL resource = getResource( url );
        if( resource == null )
        {
            throw new FileNotFoundException( url );
        }
        try( InputStream inputStream = resource.openStream() )
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOFunctions.copyData( inputStream, baos );
            // Always decoded as UTF-8.
            return new String( baos.toByteArray(), "UTF-8" );
        }
    }

    /**
     * Check the visibility that the provider sets.
     *
     * @see PageSource#isVisible(InternalHelpPage)
     */
    @Override
    public boolean isVisible( InternalHelpPage page )
    {
        return helpProvider.isVisible( page );
    }

    /**
     * Loads pages for a specific locale into the cache and returns the loaded pages.
     *
     * @param requestLocale client {@link Locale}
     * @return the current page tree.
     * @throws Exception if loading fails
     */
    @Nonnull
    private LocaleState loadLocaleState( Locale requestLocale ) throws Exception
    {
        // On a cache miss, locales are tried from most to least specific: de_CH_x, then de_CH,
        // then de. Every tried locale is cached to the same result.
        LocaleState localePagesList = localeCache.get( requestLocale );
        if( localePagesList == null )
        {
            URL url = helpProvider.getHelpSet();
            if( url == null )
            {
                throw new IOException( "HelpProvider url does not exist: " + helpProvider.getHelpSetPath() );
            }

            HelpServerPlugin.LOGGER
                    .info( String.format( "Loading help for %s and locale %s", helpProvider.getHelpSetPath(), requestLocale.toString() ) );
            LocalizedValue<List<InternalHelpPage>> localePages = null;
            Locale locale = requestLocale;
            List<Locale> parentLocales = new ArrayList<>();
            while( locale != null )
            {
                parentLocales.add( locale );
                // ROOT is never tried in this loop; it is loaded unconditionally below.
                if( locale == Locale.ROOT )
                {
                    break;
                }
                try
                {
                    // The first locale whose localized .hs file loads ends the search.
                    localePages = loadHelpSet( url, locale );
                    break;
                }
                catch( HelpLoadException e )
                {
                    // no specific page set try less specific
                    locale = parentLocale( locale );
                    // If a less specific locale is already cached, its state is reused for every
                    // locale tried so far.
                    if( localeCache.containsKey( locale ) )
                    {
                        localePagesList = localeCache.get( locale );
                        cacheLocales( parentLocales, localePagesList );
                        return localePagesList;
                    }
                }
            }

            // A failure here propagates before anything is cached, so the next call tries again.
            LocalizedValue<List<InternalHelpPage>> rootPages = loadHelpSet( url, Locale.ROOT );
            if( localePages != null )
            {
                // Localized pages are merged with the root pages.
                rootPages.value = HelpPageUtil.mergePages( localePages.value, rootPages.value );
            }
            localePagesList = new LocaleState();
            // This is the locale whose file loaded, or ROOT when none did.
            localePagesList.resolvedLocale = locale;
            localePagesList.pages = rootPages.value;
            // Taken from the map file's directory, not from the requested locale.
            localePagesList.pageLocale = localePages != null ? localePages.locale : rootPages.locale;
            cacheLocales( parentLocales, localePagesList );
        }
        return localePagesList;
    }

    /**
     * Load the pages for the requested locale and return the locale used.
     *
     * @see PageSource#resolveLocale(Locale)
     */
    @Override
    public Locale resolveLocale( Locale requestLocale )
    {
        try
        {
            LocaleState state = loadLocaleState( requestLocale );
            return state.resolvedLocale;
        }
        catch( Exception e )
        {
            return Locale.ROOT;
        }
    }

    private void cacheLocales( List<Locale> parentLocales, LocaleState localePagesList )
    {
        for( Locale mapLocale : parentLocales )
        {
            localeCache.put( mapLocale, localePagesList );
        }

    }

    private static Locale parentLocale( Locale locale )
    {
        // de_CH_x gives de_CH, de_CH gives de, and de gives ROOT. A variant without a country
        // gives the bare language.
        if( locale.getVariant() != null && !locale.getVariant().isEmpty() )
        {
            return new Locale( locale.getLanguage(), locale.getCountry() );
        }
        else if( locale.getCountry() != null && !locale.getCountry().isEmpty() )
        {
            return new Locale( locale.getLanguage() );
        }
        else
        {
            return Locale.ROOT;
        }
    }

    /**
     * Load the help set for the given locale.
     *
     * @param url to load
     * @param locale to load for
     * @return the pages in the help set
     * @throws MalformedURLException if the localized url is malformed.
     * @throws HelpLoadException if the help set cannot be loaded.
     */
    private LocalizedValue<List<InternalHelpPage>> loadHelpSet( URL url, Locale locale ) throws MalformedURLException, HelpLoadException
    {
        URL localizedUrl;
        if( locale == Locale.ROOT )
        {
            localizedUrl = url;
        }
        else
        {
            // Every ".hs" in the URL is replaced. For example, "help/foo.hs" with de_DE gives
            // "help/foo_de_DE.hs".
            localizedUrl = new URL( url.toExternalForm().replace( ".hs", "_" + locale + ".hs" ) );
        }
        HelpSetDescriptor helpSetDescriptor = DokuWikiHsReader.readHsFile( localizedUrl, helpProvider.getHelpPackage() );
        DokuWikiImport dokuWikiImport = new DokuWikiImport();
        dokuWikiImport.importHelpSet( helpSetDescriptor );
        Locale pageLocale = detectLocale( helpSetDescriptor );
        // Marks the whole tree, children included, as coming from this cache.
        markOriginatingProviders( dokuWikiImport.getPages() );
        return new LocalizedValue<>( dokuWikiImport.getPages(), pageLocale );
    }

    /**
     * Mark that this page was loaded by this source.
     *
     * @param pages to mark
     */
    private void markOriginatingProviders( List<InternalHelpPage> pages )
    {
        for( InternalHelpPage page : pages )
        {
            page.getOriginatingProviders().add( this );
            markOriginatingProviders( page.getChildPages() );
        }
    }

    /**
     * Create Locale from HelpSetDescriptor.
     *
     * @param helpSetDescriptor representing the help set
     * @return the Locale of the help set.
     */
    private Locale detectLocale( HelpSetDescriptor helpSetDescriptor )
    {
        // ".../help/de/map.xml" gives Locale "de". A path without a slash makes substring throw,
        // which returns ROOT.
        String path = helpSetDescriptor.getMapUrl().getPath();
        try
        {
            path = path.substring( 0, path.lastIndexOf( '/' ) );
            path = path.substring( path.lastIndexOf( '/' ) + 1 );
            return new Locale( path );
        }
        catch( Exception e )
        {
            HelpServerPlugin.LOGGER.error( e );
            return Locale.ROOT;
        }
    }

    /**
     * Search for a page by key
     *
     * @param locale to search for
     * @param key of the page
     * @return the found page or null
     */
    @Override
    public LocalizedValue<InternalHelpPage> findPage( Locale locale, String key )
    {
        try
        {
            LocaleState localePagesList = loadLocaleState( locale );
            // Returns the cached page itself, not a copy.
            InternalHelpPage page = HelpPageUtil.findPageByKey( key, localePagesList.pages );
            if( page == null )
            {
                return null;
            }
            return new LocalizedValue<>( page, localePagesList.pageLocale );
        }
        catch( Exception e )
        {
            HelpServerPlugin.LOGGER.error( e );
            return null;
        }
    }

    /**
     * @see PageSource#getResource(String)
     */
    @Override
    public URL getResource( String url )
    {
        // Resolved through the provider's class loader. Names must not start with a slash.
        return helpProvider.getClass().getClassLoader().getResource( url );
    }

    /**
     * Search for the page with the url into the list of pages recursively
     *
     * @param treeStructure of the helppages
     * @param url to search
     * @return the key or null
     */
    private String findKeyByUrl( LocaleState treeStructure, String url )
    {
        for( HelpPage page : treeStructure.pages )
        {
            HelpPage findPageByKey = findPageByUrl( page, url );
            if( findPageByKey != null )
            {
                return findPageByKey.getKey();
            }
        }
        return null;
    }

    /**
     * @see PageSource#getPageKeyForUrl(String, Locale)
     */
    @Override
    public String getPageKeyForUrl( String url, Locale requestLocale )
    {
        LocaleState treeStructure;
        try
        {
            treeStructure = loadLocaleState( requestLocale );
        }
        catch( Exception e )
        {
            // A load failure is reported like an unknown URL.
            return null;
        }
        return findKeyByUrl( treeStructure, url );
    }

    @Override
    public int getPriority()
    {
        return helpProvider.getPriority();
    }

    /**
     * Helper method which searches for a page by url
     *
     * @param page in which has to to be searched.
     * @param url to be search for
     * @return the helppage or null if the url is not found.
     */
    private HelpPage findPageByUrl( HelpPage page, String url )
    {
        // Exact string match. The search is depth first and the first hit wins.
        if( url.equals( page.getUrl() ) )
        {
            return page;
        }
        for( HelpPage subPage : page.getChildPages() )
        {
            HelpPage findPageByKey = findPageByUrl( subPage, url );
            if( findPageByKey != null )
            {
                return findPageByKey;
            }
        }
        return null;
    }


    /**
     * One result of loadLocaleState, shared by every locale in its fallback chain.
     */
    private static class LocaleState
    {
        private Locale resolvedLocale;

        private Locale pageLocale;

        private List<InternalHelpPage> pages;
    }

    /**
     * Key value pair for pages and it's locale.
     *
     * @param <T> Value object type
     */
    public static class LocalizedValue<T>
    {
        private T value;

        private Locale locale;

        /**
         * Create a new Pair for value and locale.
         * 
         * @param value the value to return
         * @param locale the locale related to the value.
         */
        public LocalizedValue( T value, Locale locale )
        {
            this.value = value;
            this.locale = locale;
        }

        /**
         * Get value
         * 
         * @return value
         */
        public T getValue()
        {
            return value;
        }

        /**
         * Get locale related to the value.
         * 
         * @return locale
         */
        public Locale getLocale()
        {
            return locale;
        }
    }
}
