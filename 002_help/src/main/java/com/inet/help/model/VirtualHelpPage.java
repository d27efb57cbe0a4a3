package com.inet.help.model;

import com.inet.annotations.JsonData;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.help.HelpPage;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Interface for extensions to define a virtual help page.<br>
 * <br>
 * Virtual help pages should be registered as a server extension.<br>
 * <br>
 * The page key is the name of the extension.
 *
 */
@JsonData
public abstract class VirtualHelpPage extends InternalHelpPage implements NamedExtension
{
    /**
     * Return if the given key is from a page that was already accessed.
     *
     * @param key the key of the page
     * @param requestLocale helpserver {@link Locale}
     * @return true if page was loaded and key matches the page
     */
    public abstract boolean isKeyFromPage( @Nonnull String key, Locale requestLocale );

    /**
     * Return the page that was already accessed.
     *
     * @param key the key of the page
     * @param requestLocale helpserver {@link Locale}
     * @return the page that was accessed for the key and locale.
     */
    public abstract VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale requestLocale );

    /**
     * Get resource for url.
     *
     * @param url that was given by this page or server
     * @return URL if part of this page
     */
    public abstract URL getResourceForName( String url );

    /**
     * For a dynamically created page add sub pages.
     *
     * @return empty list as a virtual page does not have sub pages directly. Pages can be provided through subpages.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public <T extends HelpPage> List<T> getChildPages()
    {
        // Always empty, so recursive walks over a page tree stop at a virtual page. Its sub pages
        // are reached only through getSpecificHelpPage and getPageKeyForUrl, never as children.
        return Collections.emptyList();
    }

    /**
     * The resolved key of this {@link VirtualHelpPage}.<br>
     * For a common {@link VirtualHelpPage} this might be related to the url as given by {@link #getUrl()}. For a specialized {@link VirtualHelpPage} that can provide multiple
     * help pages this might be different.
     *
     * @return {@inheritDoc}
     */
    @Override
    @Nonnull
    public abstract String getKey();

    /**
     * The resolved title of this {@link VirtualHelpPage}.<br>
     * For a common {@link VirtualHelpPage} this might be related to the url as given by {@link #getUrl()}. For a specialized {@link VirtualHelpPage} that can provide multiple
     * help pages this might be different.
     *
     * @return {@inheritDoc}
     */
    @Override
    @Nonnull
    public abstract String getTitle();

    /**
     * The resolved url of this {@link VirtualHelpPage}.<br>
     * For a common {@link VirtualHelpPage} this might the url of an extension. For a specialized {@link VirtualHelpPage} that can provide multiple
     * help pages this might be different.
     *
     * @return {@inheritDoc}
     */
    @Override
    @Nonnull
    public abstract String getUrl();

    /**
     * Return the helppage key (with localization) for a given url that this {@link VirtualHelpPage} handles.
     *
     * @param url for a page handled by this {@link VirtualHelpPage}.
     * @param requestLocale failback localization if the provided local is not longer available
     * @return key for the url or null if url is not part of this page
     */
    public abstract String getPageKeyForUrl( String url, Locale requestLocale );

}
