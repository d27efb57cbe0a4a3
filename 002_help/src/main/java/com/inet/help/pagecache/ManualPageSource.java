/*
 * Holds help pages registered by key and URL in memory and serves them for any locale. addPage
 * appends a page after rejecting a duplicate key. The lookup methods scan the same list in
 * insertion order, so the first match wins, and every result is reported under Locale.ROOT.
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

/**
 * PageSource for pages that are added manually with a key and URL.
 *
 */
public class ManualPageSource implements PageSource
{

    /**
     * A copy-on-write list, so the lookup scans iterate over a snapshot while addPage appends.
     */
    private List<InternalHelpPage> pages = new CopyOnWriteArrayList<>();

    @Override
    public void addPages( ArrayList<InternalHelpPage> pages, Locale requestLocale )
    {
        // Appends every registered page to the caller's list; the locale is ignored.
        pages.addAll( this.pages );
    }

    @Override
    public List<InternalHelpPage> getPages( Locale requestLocale )
    {
        // Returns a new list, so callers can change it without touching the registry; the page
        // objects themselves are shared.
        return new ArrayList<>( pages );
    }

    @Override
    public boolean isVisible( InternalHelpPage page )
    {
        return true;
    }

    @Override
    public Locale resolveLocale( Locale requestedLocale )
    {
        return Locale.ROOT;
    }

    @Override
    public ProviderPageCache.LocalizedValue<InternalHelpPage> findPage( Locale locale, String key )
    {
        for( InternalHelpPage page : pages )
        {
            // Exact key comparison; a key maps to at most one page because addPage rejects
            // duplicates.
            if( page.getKey().equals( key ) )
            {
                return new ProviderPageCache.LocalizedValue<>( page, Locale.ROOT );
            }
        }
        return null;
    }

    @Override
    public URL getResource( String resourceName )
    {
        for( HelpPage page : pages )
        {
            // Only a name equal to a registered page URL yields a resource. A name that fails to
            // parse as a URL falls through, and the scan continues.
            if( resourceName.equals( page.getUrl() ) )
            {
                try
                {
                    return new URL( resourceName );
                }
                catch( MalformedURLException e )
                {
                    // do nothing
                }
            }
        }
        return null;
    }

    @SuppressWarnings( "null" )
    @Override
    public String getPageKeyForUrl( String inputUrl, Locale requestLocale )
    {
        // One leading slash is dropped from the input and from each page URL before comparing, so
        // "/docs/a.html" matches a page added as "docs/a.html"; "//x" only loses its first slash.
        if( inputUrl.startsWith( "/" ) )
        {
            inputUrl = inputUrl.substring( 1 );
        }
        for( HelpPage page : pages )
        {
            if( page.getUrl() != null )
            {
                String url = page.getUrl();
                if( url.startsWith( "/" ) )
                {
                    url = url.substring( 1 );
                }
                if( url.equals( inputUrl ) )
                {
                    return page.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public int getPriority()
    {
        //fixed to be at the end, highest number = lowest priority
        return Integer.MAX_VALUE;
    }

    /**
     * Add page to cache.
     * 
     * @param key of the page
     * @param url points to the page to be served
     */
    public void addPage( String key, URL url )
    {
        // Checked before the page is created, so a duplicate key throws IllegalArgumentException
        // and leaves the list unchanged.
        checkKeyUnique( key );
        InternalHelpPage page = new InternalHelpPage( key, url.toString() );
        pages.add( page );
    }

    /**
     * Check that a key is not added twice.
     *
     * @param key to check
     */
    private void checkKeyUnique( String key )
    {
        if( pages.stream().anyMatch( page -> page.getKey().equals( key ) ) )
        {
            throw new IllegalArgumentException( String.format( "A Page with key %s was already added", key ) );
        }
    }

}
