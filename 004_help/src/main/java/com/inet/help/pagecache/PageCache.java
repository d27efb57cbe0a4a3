package com.inet.help.pagecache;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigurationManager;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.HelpSetLocation;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Help-Paging-Speicher.
 *
 */
public class PageCache implements PageSource {

  @Nonnull
  private final HelpProvider helpProvider;

  /**
   * Several locales can map to one set after a fallback.
   */
  private final Map<java.util.Locale, LoadedHelpSet> loadedSets = new HashMap<>();

  /**
   * While a locale stays in here without a loaded set, loadHelpSet returns the empty set instead
   * of retrying.
   */
  private final MemoryStoreMap<Locale, Boolean> failedLocales = new MemoryStoreMap<>( 60, false );

  /**
   * Returned for failed locales; it starts with no pages and no overrides.
   */
  private final LoadedHelpSet emptyHelpSet = new LoadedHelpSet();

  /**
   * Initialisiere paging-Speicher.
   *
   * @param helpProvider
   *          Seiten-Anbieter.
   */
  public PageCache( @Nonnull HelpProvider helpProvider ) {
    this.helpProvider = helpProvider;
  }

  @Override
  public void collectPages( ArrayList<InternalHelpPage> pages, Locale localeOverride ) {
    // Errors are logged, not thrown; pages hidden by the provider are dropped together with their
    // subtree.
    try {
      LoadedHelpSet loadedHelpSet = loadHelpSet( localeOverride );
      for( InternalHelpPage p : loadedHelpSet.pages ) {
        InternalHelpPage copy = copyPage( p, loadedHelpSet.visibilityOverrides );
        if( copy != null ) {
          pages.add( copy );
        }
      }
    } catch( Exception e ) {
      HelpServerPlugin.LOGGER.error( String.format(
          "Error while loading help for %s in locale %s - pages will not be available.", this.helpProvider.getHelpSetPath(),
          localeOverride.getLanguage() ) );
      HelpServerPlugin.LOGGER.error( e );
    }
  }

  /**
   * Brauche alle Seiten.
   *
   * @param localeOverride
   *          aktuelle Fremdspracheneinstellung.
   * @return Definitionstabelle.
   */
  @Override
  public @Nonnull List<InternalHelpPage> getPages( Locale localeOverride ) {
    try {
      LoadedHelpSet loadedHelpSet = loadHelpSet( localeOverride );
      // Pages are duplicated with overrides applied, but without the provider visibility filter
      // and TOC check used by collectPages.
      return copyPagesWithVisibility( loadedHelpSet.pages, loadedHelpSet.visibilityOverrides );
    } catch( Exception e ) {
      HelpServerPlugin.LOGGER.error( String.format(
          "Error while loading help for %s in locale %s - pages will not be available.", this.helpProvider.getHelpSetPath(),
          localeOverride.getLanguage() ) );
      HelpServerPlugin.LOGGER.error( e );
      // Failure yields an empty list, never null.
      return new ArrayList<>();
    }
  }

  /**
   * Kopiere Seiten mit Sichtbarkeitskontrolle.
   *
   * @param pages
   *          alle Seiten, die nicht ausgeschlossen sind.
   * @param visibilityOverrides
   *          sichtbare Seiten.
   * @return Liste mit aufbereiteten Seiten.
   */
  private @Nonnull List<InternalHelpPage> copyPagesWithVisibility( List<InternalHelpPage> pages,
                                                                   Map<String, Boolean> visibilityOverrides ) {
    List<InternalHelpPage> result = new ArrayList<>( pages.size() );
    for( InternalHelpPage childPage : pages ) {
      InternalHelpPage newPage = childPage.duplicate();
      // Overrides are keyed by page key, so they apply to every page with that key.
      if( visibilityOverrides != null && visibilityOverrides.containsKey( childPage.getKey() ) ) {
        newPage.setIsVisibleForCurrentProduct( visibilityOverrides.get( childPage.getKey() ) );
      }
      // Children are copied recursively from the original page and added to the duplicate.
      List<InternalHelpPage> copiedChildren = copyPagesWithVisibility( childPage.getChildPages(), visibilityOverrides );
      for( InternalHelpPage subPage : copiedChildren ) {
        newPage.addPage( subPage );
      }
      result.add( newPage );
    }
    return result;
  }

  /**
   * Kopiert eine Help-Seite samt ihrer sichtbaren Unterseiten.
   *
   * @param page
   *          Hilfsseite.
   * @param visibilityOverrides
   *          Sichtbare Seiten.
   * @return Kopie der Seite. Wenn nicht sichtbar, null.
   */
  private @Nullable InternalHelpPage copyPage( InternalHelpPage page, Map<String, Boolean> visibilityOverrides ) {
    // In help center mode every page is kept; otherwise a page the provider hides is dropped with
    // all its children.
    if( !ConfigurationManager.isHelpCenterMode() && !this.helpProvider.isVisible( page ) ) {
      return null;
    }
    // Updates the cached page before duplication, so the copy carries the result.
    checkTocVisibility( page );
    InternalHelpPage copy = page.duplicate();

    if( visibilityOverrides != null && visibilityOverrides.containsKey( page.getKey() ) ) {
      copy.setIsVisibleForCurrentProduct( visibilityOverrides.get( page.getKey() ) );
    }

    List<InternalHelpPage> childs = page.getChildPages();
    for( HelpPage child : childs ) {
      InternalHelpPage childCopy = copyPage( (InternalHelpPage)child, visibilityOverrides );
      if( childCopy == null ) {
        continue;
      }
      copy.addPage( childCopy );
    }

    return copy;
  }

  /**
   * Überprüft, ob sich Informationen in der Tabellenübersicht befinden.
   *
   * @param page
   *          Hilfemodul
   */
  private void checkTocVisibility( InternalHelpPage page ) {
    if( page.isNeedShowInTocCheck() ) {
      // index pages containing the "LIST-OF-HELP-PAGES" marker
      // are not shown in the table of contents
      if( page.getChildPages().isEmpty() && page.getUrl() != null && page.getUrl().endsWith( "index.html" ) ) {
        try {
          String text = readResourceText( page.getUrl() );
          if( text.contains( "LIST-OF-HELP-PAGES" ) ) {
            page.setShowInToc( false );
          }
        } catch( IOException e ) {
          HelpServerPlugin.LOGGER.debug( e );
        }
      }
      // Cleared even when reading failed, so a missing file is not read again.
      page.setNeedShowInTocCheck( false );
    }
  }

  private @Nonnull String readResourceText( String url ) throws IOException {
    // Class loader resource names have no leading slash.
    if( url.startsWith( "/" ) ) {
      url = url.substring( 1 );
    }
    URL mapURL = getResource( url );
    if( mapURL == null ) {
      throw new FileNotFoundException( url );
    }
    try( InputStream in = mapURL.openStream() ) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      IOFunctions.copyData( in, bout );
      // Always decoded as UTF-8.
      return new String( bout.toByteArray(), "UTF-8" );
    }
  }

  @Override
  public boolean isVisible( InternalHelpPage page ) {
    return this.helpProvider.isVisible( page );
  }

  /**
   * Sprachversion laden.
   *
   * @param localeOverride
   *          gewählte Sprache.
   * @return Form von Konstanten-Pool.
   * @throws Exception
   *           falls gewünschte Sprache nicht verfügbar.
   */
  private @Nonnull LoadedHelpSet loadHelpSet( Locale localeOverride ) throws Exception {
    LoadedHelpSet loadedSet = this.loadedSets.get( localeOverride );
    if( loadedSet == null && this.failedLocales.get( localeOverride ) != null ) {
      return this.emptyHelpSet;
    }
    if( loadedSet == null ) {
      List<Locale> locales = new ArrayList<>();
      try {
        URL helpSetURL = this.helpProvider.getHelpSet();
        if( helpSetURL == null ) {
          throw new IOException( "HelpProvider url does not exist: " + this.helpProvider.getHelpSetPath() );
        }
        HelpServerPlugin.LOGGER.info( String.format( "Loading help for %s and locale %s", this.helpProvider.getHelpSetPath(),
            localeOverride.toString() ) );

        LocalizedValue<List<InternalHelpPage>> localizedTOC = null;

        Locale locale = localeOverride;

        // Tries the requested locale and then its parents, e.g. de_DE_x, de_DE, de, and stops at
        // the first one found. ROOT is loaded separately below.
        while( locale != null ) {
          locales.add( locale );

          // Always merge default help set (Locale.ROOT) as backup
          if( locale == Locale.ROOT ) {
            break;
          }

          try {
            localizedTOC = loadLocalizedToc( helpSetURL, locale );
            break;
          } catch( HelpSetException e ) {
            // this locale is not available as helpset; check parent locale
            locale = parentLocale( locale );

            // If a parent locale is already cached, that set is reused and also cached under every
            // locale tried so far.
            if( this.loadedSets.containsKey( locale ) ) {
              LoadedHelpSet parentLocaleHelpSet = this.loadedSets.getOrDefault( locale, null );
              if( parentLocaleHelpSet != null ) {
                cacheHelpSet( locales, parentLocaleHelpSet );
                return parentLocaleHelpSet;
              }
            }
          }
        }

        // ROOT is always loaded, and the localized TOC is merged into it. A missing ROOT help set
        // makes the whole load fail.
        LocalizedValue<List<InternalHelpPage>> root = loadLocalizedToc( helpSetURL, Locale.ROOT );
        if( localizedTOC != null ) {
          root.value = HelpPageFunctions.mergeTOCs( localizedTOC.value, root.value );
        }

        loadedSet = new LoadedHelpSet();
        // The locale where the loop stopped: the locale found, or ROOT if none matched.
        loadedSet.resolvedLocale = locale;
        loadedSet.pages = root.value;
        // Taken from the map file's directory through localeFromPath, not from the requested
        // locale.
        loadedSet.defaultLocale = localizedTOC != null ? localizedTOC.locale : root.locale;
        // Cached under every locale tried, e.g. requesting de_DE with only de available caches
        // both de_DE and de.
        cacheHelpSet( locales, loadedSet );
        return loadedSet;
      } catch( Exception e ) {
        // mark at least the requested locale as failed
        if( locales.isEmpty() ) {
          locales.add( localeOverride );
        }
        // Includes ROOT if the fallback reached it.
        for( Locale l : locales ) {
          this.failedLocales.put( l, true );
        }
        throw e;
      }
    }
    return loadedSet;
  }

  @Override
  public Locale resolveLocale( Locale localeOverride ) {
    try {
      return loadHelpSet( localeOverride ).resolvedLocale;
    } catch( Exception e ) {
      // ignore
    }
    // ROOT is also returned when loading fails.
    return Locale.ROOT;
  }

  /**
   * Einzelnen help set in den speicher legen.
   *
   * @param locales
   *          aktuelle Sprachauswahl.
   * @param loadedSet
   *          Typstruktur.
   */
  private void cacheHelpSet( List<Locale> locales, LoadedHelpSet loadedSet ) {
    for( Locale l : locales ) {
      this.loadedSets.put( l, loadedSet );
    }
  }

  /**
   * Determines the parent locale: a locale with a variant falls back to language and country, a locale with a
   * country falls back to the language only, anything else falls back to Locale.ROOT.
   *
   * @param locale
   *          eingetragene Sprachauswahl
   * @return parent Locale
   */
  private static Locale parentLocale( Locale locale ) {
    if( locale.getVariant() != null && !locale.getVariant().isEmpty() ) {
      locale = new Locale( locale.getLanguage(), locale.getCountry() );
    } else if( locale.getCountry() != null && !locale.getCountry().isEmpty() ) {
      locale = new Locale( locale.getLanguage() );
    } else {
      locale = Locale.ROOT;
    }
    return locale;
  }

  /**
   * Lädt das Inhaltsverzeichnis des Hilfemoduls für eine Sprache.
   *
   * @param helpSetURL
   *          Verweis auf Hilfemodul.
   * @param originalLocale
   *          Grundsprache.
   * @return gefundene Seiten.
   * @throws MalformedURLException
   *           falls die lokalisierte URL ungültig ist.
   * @throws HelpSetException
   *           beim Seitenladen;
   */
  private LocalizedValue<List<InternalHelpPage>> loadLocalizedToc( URL helpSetURL, Locale originalLocale )
      throws MalformedURLException, HelpSetException {

    final URL url;
    if( originalLocale == Locale.ROOT ) {
      url = helpSetURL;
    } else {
      // Inserts the locale before the extension, e.g. help.hs with de_DE gives help_de_DE.hs;
      // every ".hs" in the URL is replaced.
      url = new URL( helpSetURL.toExternalForm().replace( ".hs", "_" + originalLocale + ".hs" ) );
    }

    // The help package becomes the wiki URL prefix for this import.
    HelpSetLocation hsLoc = DokuWikiHsReader.readHsFile( url, this.helpProvider.getHelpPackage() );
    String importContext = String.format(
        "providerPath='%s', providerClass='%s', priority=%d, requestedLocale='%s', " + "baseHelpSetResourceURL='%s', localizedHelpSetResourceURL='%s'",
        this.helpProvider.getHelpSetPath(), this.helpProvider.getClass().getName(), this.helpProvider.getPriority(),
        originalLocale, helpSetURL, url );
    DokuWikiImport dwi = new DokuWikiImport( importContext );
    dwi.importHelpSet( hsLoc );

    Locale resolvedLocale = localeFromPath( hsLoc );

    // Every page, children included, records this cache as its origin.
    markProviderOrigin( dwi.getPages() );
    return new LocalizedValue<List<InternalHelpPage>>( dwi.getPages(), resolvedLocale );
  }

  /**
   * Trägt diese Quelle rekursiv als Herkunft aller Seiten ein.
   *
   * @param pages
   *          Help-Seite.
   */
  private void markProviderOrigin( List<InternalHelpPage> pages ) {
    for( InternalHelpPage page : pages ) {
      page.getOriginatingProviders().add( this );

      markProviderOrigin( page.getChildPages() );
    }
  }

  /**
   * @param hsLocation
   *          URL auf Standort
   * @return Standort's lokale Umgebung.
   */
  private @Nonnull Locale localeFromPath( HelpSetLocation hsLocation ) {
    // The language is the map file's directory name, e.g. /help/de/map.xml gives "de"; a path
    // without '/' throws and yields ROOT.
    String path = hsLocation.getMapUrl().getPath();
    try {
      String subPath = path.substring( 0, path.lastIndexOf( '/' ) );
      String langStr = subPath.substring( subPath.lastIndexOf( '/' ) + 1 );
      return new Locale( langStr );
    } catch( Exception e ) {
      HelpServerPlugin.LOGGER.error( e );
      return Locale.ROOT;
    }
  }

  /**
   * Such eine Seite aus Caching.
   *
   * @param localeOverride
   *          gewählte Lokale Umgebung
   * @param key
   *          Seiten-Schlüssel.
   * @return Je nach dem die gefundene Seite.
   */
  @Override
  public LocalizedValue<InternalHelpPage> findPage( Locale localeOverride, String key ) {
    try {
      LoadedHelpSet loadedHelpSet = loadHelpSet( localeOverride );
      // Searches the cached pages, not duplicates, with no visibility filtering.
      InternalHelpPage matchedPage = HelpPageFunctions.findPageByKey( key, loadedHelpSet.pages );
      if( matchedPage == null ) {
        return null;
      } else {
        return new LocalizedValue<InternalHelpPage>( matchedPage, loadedHelpSet.defaultLocale );
      }
    } catch( Exception e ) {
      HelpServerPlugin.LOGGER.error( e );
    }
    return null;
  }

  @Override
  public URL getResource( String name ) {
    // Classes loaded by the bootstrap loader report null, so the system loader is used instead.
    ClassLoader classLoader = this.helpProvider.getClass().getClassLoader();
    if( classLoader == null ) {
      classLoader = ClassLoader.getSystemClassLoader();
    }

    return classLoader.getResource( name );
  }

  /**
   * Depth first; the first page in TOC order with an exactly equal URL wins.
   */
  private String findKeyByUrl( LoadedHelpSet helpSet, String url ) {
    for( HelpPage page : helpSet.pages ) {
      HelpPage matchedPage = findPageByUrl( page, url );
      if( matchedPage != null ) {
        return matchedPage.getKey();
      }
    }
    return null;
  }

  @Override
  public String getPageKeyForUrl( String url, Locale localeOverride ) {
    LoadedHelpSet helpSet;
    try {
      helpSet = loadHelpSet( localeOverride );
    } catch( Exception e ) {
      // A load failure gives null, the same as no match.
      return null;
    }
    return findKeyByUrl( helpSet, url );
  }

  @Override
  public int getPriority() {
    return this.helpProvider.getPriority();
  }

  private HelpPage findPageByUrl( HelpPage page, String url ) {
    // Exact string comparison; no leading slash is stripped.
    if( url.equals( page.getUrl() ) ) {
      return page;
    }
    for( HelpPage childPage : page.getChildPages() ) {
      HelpPage matchedPage = findPageByUrl( childPage, url );
      if( matchedPage != null ) {
        return matchedPage;
      }
    }
    return null;
  }

  private static class LoadedHelpSet {

    /**
     * The locale that was resolved for the requested locale, i.e. the locale of the help set that was found.
     */
    private Locale resolvedLocale = Locale.ROOT;

    /**
     * The locale reported to findPage callers; it can differ from resolvedLocale because it comes
     * from the map path.
     */
    private Locale defaultLocale = Locale.ROOT;

    private List<InternalHelpPage> pages = new ArrayList<>();

    /**
     * Page key to visibility flag, kept so pages copied later receive the same flag.
     */
    private Map<String, Boolean> visibilityOverrides = new HashMap<>();
  }

  /**
   * Wickelt Seiten-Inhalt mit Lokalisierungsinformation für Anfrage ein.
   *
   * @param <T>
   *          Folgetyp.
   */
  public static class LocalizedValue<T> {

    private T value;

    @Nonnull
    private Locale locale;

    /**
     * @param value
     *          Inhalt
     * @param locale
     *          Lokale Umgebung.
     */
    public LocalizedValue( T value, @Nonnull Locale locale ) {
      this.value = value;
      this.locale = locale;
    }

    /**
     * @return Inhalt.
     */
    public T getValue() {
      return this.value;
    }

    /**
     * @return lokale Umgebung.
     */
    public @Nonnull Locale getLocale() {
      return this.locale;
    }
  }

  /**
   * Liefert die Klasse des Hilfe-Anbieters.
   *
   * @return Klasse des Providers.
   */
  @Override
  public Class<?> getProviderClass() {
    return this.helpProvider.getClass();
  }

  /**
   * Sets the visibility flag of a page for the current product.
   *
   * @param localeOverride
   *          gewählte lokale Umgebung
   * @param pageKey
   *          Seiten Schlüssel
   * @param visibility
   *          sichtbar machen?
   */
  public void setPageVisibility( Locale localeOverride, String pageKey, boolean visibility ) {
    try {
      LoadedHelpSet loadedHelpSet = loadHelpSet( localeOverride );
      // Stored for later copies and also applied directly to the cached pages.
      loadedHelpSet.visibilityOverrides.put( pageKey, visibility );
      applyVisibility( loadedHelpSet.pages, pageKey, visibility );
    } catch( Exception e ) {
      HelpServerPlugin.LOGGER.debug(
          String.format( "Could not update visibility flag for page %s in locale %s", pageKey, localeOverride ), e );
    }
  }

  /**
   * Setzt rekursiv das Sichtbarkeits-Flag der Seiten mit dem angegebenen Schlüssel.
   *
   * @param pages
   *          Seitentabelle
   * @param pageKey
   *          Seitenschlüssel
   * @param visibility
   *          sichtbar?
   */
  private void applyVisibility( List<InternalHelpPage> pages, String pageKey, boolean visibility ) {
    for( InternalHelpPage page : pages ) {
      // Every page with this key is updated, at any depth.
      if( page.getKey().equals( pageKey ) ) {
        page.setIsVisibleForCurrentProduct( visibility );
      }
      applyVisibility( page.getChildPages(), pageKey, visibility );
    }
  }
}
