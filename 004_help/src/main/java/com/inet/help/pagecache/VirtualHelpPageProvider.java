/*
 * Supplies help pages contributed as VirtualHelpPage extensions, building one page list per
 * requested locale on first use and keeping it until clearCache empties the map. Every lookup
 * (collectPages, findPage, getResource, getPageKeyForUrl) goes through getPages, so the list is
 * built on the first of these calls. While building, each page tree is tagged with this provider
 * as an originating provider. getPages and clearCache are synchronized on the instance, so a build
 * and a clear do not interleave on the shared map.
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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VirtualHelpPageProvider implements PageSource
{

    /**
     * Keyed by the locale exactly as requested; an entry stays until clearCache, so extensions
     * registered later are only picked up after a clear.
     */
    private Map<Locale, List<InternalHelpPage>> pagesByLocale = new HashMap<>();

    @Override
    public void collectPages( ArrayList<InternalHelpPage> primary, Locale locale )
    {
        // Only pages whose addRootPageToRoots returns true are added to the caller's root list;
        // the rest remain reachable through getPages.
        primary.addAll( getPages( locale ).stream().filter( p -> ((VirtualHelpPage)p).addRootPageToRoots() ).collect( Collectors.toList() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public synchronized List<InternalHelpPage> getPages( Locale locale )
    {
        List<InternalHelpPage> list = pagesByLocale.get( locale );
        if( list == null )
        {
            // One page per registered extension, each asked for its own key in the requested
            // locale.
            list = DynamicExtensionManager.getInstance().get( VirtualHelpPage.class ).stream()//
                                          .map( p -> p.getSpecificHelpPage( p.getKey(), locale ) )//
                                          .collect( Collectors.toList() );
            // Tags the whole tree before it is cached, so the tags are in place when the list is
            // stored.
            addProviderToPages( list );
            pagesByLocale.put( locale, Collections.unmodifiableList( list ) );
        }

        return list;
    }

    private void addProviderToPages( @Nullable List<InternalHelpPage> pages )
    {
        if( pages == null )
        {
            return;
        }

        for( InternalHelpPage page : pages )
        {
            var providers = page.getOriginatingProviders();
            // The contains check keeps this provider listed only once per page, even if a page is
            // visited again.
            if( !providers.contains( this ) )
            {
                providers.add( this );
            }

            // Recurses once per tree level; a null child list ends the branch through the guard at
            // the top.
            addProviderToPages( page.getChildPages() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible( InternalHelpPage page )
    {
        return page.showInToc();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale resolveLocale( Locale locale )
    {
        // Every locale maps to ROOT for this source.
        return Locale.ROOT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageCache.LocalizedValue<InternalHelpPage> findPage( Locale locale, String key )
    {
        // A null or empty key returns null without building the page list.
        if( StringFunctions.isEmpty( key ) )
        {
            return null;
        }
        InternalHelpPage page = HelpPageFunctions.findPageByKey( key, getPages( locale ) );
        // A matching page that is not a VirtualHelpPage counts as not found; the result carries
        // the requested locale, not ROOT.
        if( page != null && page instanceof VirtualHelpPage )
        {
            return new PageCache.LocalizedValue<>( page, locale );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getResource( String resourceName )
    {
        // Depends on the calling thread's client locale, so the same name can resolve differently
        // per request.
        var pages = getPages( ClientLocale.getThreadLocale() );
        return findResource( pages, resourceName );
    }

    /**
     * Find a specific resource for this page.
     * 
     * @param pages the pages to search for resources
     * @param resourceName the resource to search for
     * @return a {@link URL} or null if the resource could not be found
     */
    public URL findResource( List<InternalHelpPage> pages, String resourceName )
    {
        // Depth-first: a page's own resource wins over its children's, and earlier siblings win
        // over later ones.
        for( var page : pages )
        {
            if( !(page instanceof VirtualHelpPage) )
            {
                continue;
            }

            URL resource = ((VirtualHelpPage)page).getResourceForName( resourceName );
            if( resource == null )
            {
                resource = findResource( page.getChildPages(), resourceName );
            }
            if( resource != null )
            {
                return resource;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPageKeyForUrl( String url, Locale locale )
    {
        // Only the top-level pages are asked; child pages are not searched here.
        for( var page : getPages( locale ) )
        {
            if( !(page instanceof VirtualHelpPage) )
            {
                continue;
            }

            String pageKey = ((VirtualHelpPage)page).getPageKeyForUrl( url, locale );
            if( pageKey != null )
            {
                return pageKey;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        // The highest possible int value for this source's priority.
        return Integer.MAX_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getProviderClass()
    {
        return this.getClass();
    }

    /**
     * Clears the cache
     */
    public synchronized void clearCache()
    {
        // The next getPages call rebuilds the list from the extensions registered at that time.
        pagesByLocale.clear();
    }

}
