/*
 * Keeps pages registered by hand in a list and answers page-source queries from it, always at
 * Locale.ROOT and top priority. addPage rejects a key already present, wraps the URL's string form
 * in a page marked as coming from this source, and appends it. Lookups by key, resource URL or
 * page URL scan the list in insertion order and return the first match or null.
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

import javax.annotation.Nonnull;

/**
 * A pagesource for manualy adding pages
 * 
 *
 */
public class ManualPageSource implements PageSource {

  /**
   * Copy-on-write, so lookups iterate over a snapshot while addPage appends without a
   * ConcurrentModificationException.
   */
  private List<InternalHelpPage> pages = new CopyOnWriteArrayList<>();

  @Override
  public void collectPages( ArrayList<InternalHelpPage> pages, Locale localeOverride ) {
    pages.addAll( this.pages );
  }

  /**
   * @return alle seiten.
   */
  @Override
  public @Nonnull List<InternalHelpPage> getPages( Locale localeOverride ) {
    // A fresh ArrayList on each call, so callers can change it without touching the registered
    // pages.
    return new ArrayList<>( this.pages );
  }

  @Override
  public boolean isVisible( InternalHelpPage page ) {
    return true;
  }

  @Override
  public Locale resolveLocale( Locale localeOverride ) {
    return Locale.ROOT;
  }

  @Override
  public PageCache.LocalizedValue<InternalHelpPage> findPage( Locale localeOverride, String pageKey ) {
    for( InternalHelpPage page : this.pages ) {
      if( page.getKey().equals( pageKey ) ) {
        return new PageCache.LocalizedValue<>( page, Locale.ROOT );
      }
    }
    return null;
  }

  @Override
  public URL getResource( String url ) {
    for( HelpPage page : this.pages ) {
      if( url.equals( page.getUrl() ) ) {
        try {
          // Only a string equal to a registered page's URL becomes a URL; a malformed one ends the
          // search with null instead of an exception.
          return new URL( url );
        } catch( MalformedURLException e ) {
          // ignore
        }
      }
    }
    return null;
  }

  @Override
  public String getPageKeyForUrl( String url, Locale localeOverride ) {
    // One leading slash is dropped on both sides before comparing, so "/a/b.html" matches a page
    // URL "a/b.html" and the other way round.
    if( url.startsWith( "/" ) ) {
      url = url.substring( 1 );
    }
    for( HelpPage page : this.pages ) {
      if( page.getUrl() != null ) {
        String pageUrl = page.getUrl();
        if( pageUrl.startsWith( "/" ) ) {
          pageUrl = pageUrl.substring( 1 );
        }
        if( pageUrl.equals( url ) ) {
          return page.getKey();
        }
      }
    }
    return null;
  }

  @Override
  public int getPriority() {
    return Integer.MAX_VALUE;
  }

  /**
   * Add a page with a customizable key and url.
   * 
   * @param key
   *          a unique key, only added once
   * @param url
   *          the help url to use for this page
   */
  public void addPage( String key, URL url ) {
    // Checked before the page is built, so a duplicate key throws IllegalArgumentException and
    // leaves the list unchanged.
    ensureKeyUnique( key );

    InternalHelpPage page = new InternalHelpPage( key, url.toString() );
    page.getOriginatingProviders().add( this );
    this.pages.add( page );
  }

  private void ensureKeyUnique( String key ) {
    if( this.pages.stream().anyMatch( p -> p.getKey().equals( key ) ) ) {
      throw new IllegalArgumentException( String.format( "A Page with key %s was already added", key ) );
    }
  }

  @Override
  public Class<?> getProviderClass() {
    return getClass();
  }
}
