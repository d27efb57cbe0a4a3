package com.inet.help.search;

import com.inet.help.HelpServerPlugin;
import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * cache for Help search
 * </p>
 */
public class HelpSearchCache implements SearchDataCache<HelpPage>
{

    /**
     * map containing the cache entries
     */
    private Map<HelpPage, SearchCacheEntry> cacheEntries;

    /**
     * <p>
     * initializes the cache for the given context with given help page provider
     * </p>
     * <p>
     * can be only called once for an instance
     * </p>
     * 
     * @param provider the help page provider
     */
    public void initialize( HelpPageProvider provider )
    {
        // A non-null map marks the cache as initialized. It is set before indexing, so a failed
        // indexing run still blocks a second call.
        if( this.cacheEntries != null )
        {
            throw new IllegalStateException( "cache can be initialized only once" );
        }
        if( provider == null )
        {
            throw new IllegalArgumentException( "given help page provider must not be null" );
        }

        this.cacheEntries = new HashMap<>();
        this.indexPages( provider.getHelpPages(), provider );
    }

    /**
     * <p>
     * indexes given help pages
     * </p>
     * 
     * @param helpPages the help pages
     * @param provider the help page provider
     */
    private void indexPages( List<HelpPage> helpPages, HelpPageProvider provider )
    {
        // Null pages are skipped together with their subtree. Children of a page that indexPage
        // leaves out are still indexed.
        for( HelpPage page : helpPages )
        {
            if( page != null )
            {
                this.indexPage( page, provider );
                indexPages( page.getChildPages(), provider );
            }
        }
    }

    /**
     * <p>
     * indexes given help page resource
     * </p>
     * <p>
     * silently skips help pages which lead to an exception while reading their content
     * </p>
     * 
     * @param page the help page to index
     * @param provider the page provider
     */
    private void indexPage( HelpPage page, HelpPageProvider provider )
    {
        // Alternative pages never enter the map, so they never show up in iteration or in results.
        if( page.isAlternative() )
        {
            return;
        }
        String text;
        String title = getSearchTitle( page );
        // A page whose title and URL both yield nothing is left out, since SearchCacheEntry
        // rejects a blank title.
        if( title.isEmpty() )
        {
            return;
        }
        try
        {
            // Content is looked up by the page key. A read failure or IllegalStateException leaves
            // the page out of the cache.
            text = provider.getPageContent( page.getKey() );
        }
        catch( IOException | IllegalStateException e )
        {
            // suppressed
            return;
        }

        // A later page equal to an earlier one replaces its entry.
        this.cacheEntries.put( page, new SearchCacheEntry( title, text ) );
    }

    /**
     * <p>
     * generates a title string for search
     * </p>
     * <p>
     * uses help title or filename if title is null
     * </p>
     * 
     * @param helpPage the help page resource to get title from
     * @return non-null title string for search cache entry
     */
    private String getSearchTitle( HelpPage helpPage )
    {
        String title = helpPage.getTitle();

        if( title == null || title.trim().isEmpty() )
        {
            // use file name if no title could be found
            HelpServerPlugin.LOGGER
                    .warn( String.format( "[Search] The Page %s has no title - will generate one from the file name", helpPage.getKey() ) );
            // Example: "docs/intro.html" gives "intro". An empty result makes indexPage skip the
            // page.
            title = titleFromUrl( helpPage.getUrl() );
        }
        return title.trim();
    }

    /**
     * 
     * <p>
     * generates a title string from help resource URL
     * </p>
     * <p>
     * uses the part between "/" and "."
     * </p>
     * 
     * @param url the help resource
     * @return the part between "/" and "." if available
     */
    private String titleFromUrl( String url )
    {
        if( url != null )
        {
            int posLastSlash = url.lastIndexOf( '/' );
            int posLastDot = url.lastIndexOf( '.' );

            // "a.b/readme" has its last dot before the last slash, and "readme" has no dot; both
            // give "".
            if( posLastSlash != -1 && posLastDot != -1 && posLastSlash < posLastDot )
            {
                return url.substring( posLastSlash + 1, posLastDot );
            }
        }
        return "";
    }

    @Override
    public Iterator<HelpPage> iterator()
    {
        this.checkInitialized();
        // Only indexed pages are returned, in HashMap order, which is unspecified.
        return this.cacheEntries.keySet().iterator();
    }

    /**
     * <p>
     * provides the indexed fields of the given help page
     * </p>
     * 
     * @param id the help page
     * @return the fields by tag name
     */
    public Map<String, Object> getEntryFields( HelpPage id )
    {
        this.checkInitialized();
        // A page that is not cached throws IllegalStateException instead of returning null.
        this.checkContains( id );

        SearchCacheEntry entry = this.cacheEntries.get( id );
        Map<String, Object> map = new HashMap<>();
        // These keys must match the SearchTag names registered in HelpSearchEngine.createEngine.
        map.put( "Title", entry.title() );
        map.put( "PageContent", entry.getContent() );
        return map;
    }

    @Override
    public void addChangeListener( SearchDataCacheChangeListener change )
    {
        // cache is static and doesn't support change listener
    }

    @Override
    public void removeChangeListener( SearchDataCacheChangeListener change )
    {
        // cache is static and doesn't support change listener
    }

    /**
     * <p>
     * checks if the cache is initialized
     * </p>
     */
    private void checkInitialized()
    {
        if( this.cacheEntries == null )
        {
            throw new IllegalStateException( "cache is not initialized" );
        }
    }

    /**
     * <p>
     * checks if the cache contains given help page
     * </p>
     * 
     * @param helpPage not null help page to check
     */
    private void checkContains( HelpPage helpPage )
    {

        if( !this.cacheEntries.containsKey( helpPage ) )
        {
            throw new IllegalStateException( "cache does not contain entry for given id: " + helpPage.toString() );
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.search.SearchDataCache#getCacheEntry(java.lang.Object)
     */
    @Override
    public Map getCacheEntry( Object obj )
    {
        // An argument that is not a HelpPage fails with ClassCastException.
        return this.getEntryFields( (HelpPage) obj );
    }
}
