/*
 * Exposes help pages contributed as VirtualHelpPage server extensions, fetched from
 * ServerPluginManager on each call rather than cached. These pages are never added to the ToC and
 * report as invisible, but they can still be found by key, by URL or for resources. For those
 * lookups each registered extension is asked in the order the manager returns them, and the first
 * non-null answer is used.
 */
package com.inet.help.pagecache;

import com.inet.help.model.InternalHelpPage;
import com.inet.help.model.VirtualHelpPage;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PageSource for virtual help pages, implemented as Server extensions.
 *
 */
public class VirtualPageSource implements PageSource
{

    @Override
    public void addPages( ArrayList<InternalHelpPage> pages, Locale requestLocale )
    {
        // this source provides no pages we can add. Pages will be searchable without been added
    }

    @Override
    public List<InternalHelpPage> getPages( Locale requestLocale )
    {
        List<InternalHelpPage> pages = new ArrayList<>();
        // Builds a fresh list per call holding each registered VirtualHelpPage; the locale is not
        // used.
        pages.addAll( ServerPluginManager.getInstance().get( VirtualHelpPage.class ) );
        return pages;
    }

    @Override
    public boolean isVisible( InternalHelpPage page )
    {
        // Always false, in line with addPages contributing nothing.
        return false;
    }

    @Override
    public Locale resolveLocale( Locale requestedLocale )
    {
        return Locale.ROOT;
    }

    @Override
    public ProviderPageCache.LocalizedValue<InternalHelpPage> findPage( Locale locale, String key )
    {
        if( key == null )
        {
            return null;
        }
        try
        {
            // First tries the extension whose name equals the key. When that lookup throws
            // IllegalStateException, each extension is asked whether the key belongs to a page it
            // serves, and the first that says yes supplies its specific page.
            VirtualHelpPage virtualHelpPage = ServerPluginManager.getInstance().getSingleInstanceByName( VirtualHelpPage.class, key, false );
            // The value is labelled with the requested locale, not a resolved one.
            return new ProviderPageCache.LocalizedValue<>( virtualHelpPage, locale );
        }
        catch( IllegalStateException ex )
        {
            for( InternalHelpPage page : getPages( locale ) )
            {
                if( page instanceof VirtualHelpPage )
                {
                    if( ( (VirtualHelpPage)page ).isKeyFromPage( key, locale ) )
                    {
                        return new ProviderPageCache.LocalizedValue<>( ( (VirtualHelpPage)page ).getSpecificHelpPage( key, locale ), locale );
                    }
                }
            }

            return null;
        }
    }

    @Override
    public URL getResource( String resourceName )
    {
        // getPages ignores its locale, so null here still yields every extension.
        for( InternalHelpPage page : getPages( null ) )
        {
            if( page instanceof VirtualHelpPage )
            {
                URL resourceForName = ( (VirtualHelpPage)page ).getResourceForName( resourceName );
                if( resourceForName != null )
                {
                    return resourceForName;
                }
            }
        }
        return null;
    }

    @Override
    public String getPageKeyForUrl( String url, Locale requestLocale )
    {
        for( InternalHelpPage page : getPages( requestLocale ) )
        {
            if( page instanceof VirtualHelpPage )
            {
                // An extension returns null for a URL it does not handle, so the first key found
                // wins.
                String keyForUrl = ( (VirtualHelpPage)page ).getPageKeyForUrl( url, requestLocale );
                if( keyForUrl != null )
                {
                    return keyForUrl;
                }
            }
        }
        return null;
    }

    @Override
    public int getPriority()
    {
        // fixed to be at the end, highest number = lowest priority
        return Integer.MAX_VALUE;
    }

}
