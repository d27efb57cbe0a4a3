package com.inet.help.pagecache;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.HelpSetLocation;
import com.inet.help.model.InternalHelpPage;
import com.inet.plugin.help.HelpPage;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.xml.sax.SAXException;

/**
 * Logik für DokuWiki-Hilfs-Cache.
 * 
 *
 */
public final class DokuWikiImport {

  /**
   * Top-level TOC pages plus pages known only from the map; nested TOC pages are reached through
   * their parents.
   */
  private List<InternalHelpPage> pages = new ArrayList<>();

  /**
   * Every registered page by key, children included, plus map-only pages.
   */
  private Map<String, InternalHelpPage> pagesByKey = new HashMap<>();

  /**
   * URL to all keys mapped to it; titles and alternatives are resolved through shared URLs.
   */
  private Map<String, HashSet<String>> keysByUrl = new HashMap<>();

  /**
   * Order in which each key was registered; used only in the duplicate-key message.
   */
  private Map<String, Integer> registrationNumbers = new HashMap<>();

  private URL tocUrl;

  private URL mapUrl;

  private String importContext;

  private int registrationCount;

  private String wikiUrlPrefix;

  /**
   * Konstruktor, um Instanzierung von Außerhalb zu blockieren.
   */
  DokuWikiImport() {
  }

  DokuWikiImport( String importContext ) {
    this.importContext = importContext;
  }

  /**
   * Hauptfunktion für die Erzeugung eines Reader-Zyklus.
   * 
   * @param hsLocation
   *          Host-Informationen.
   * @throws HelpSetException
   *           Exception, beispielsweise bei nicht vollständiger Dateistruktur um toc, beziehungsweise map _xml.
   */
  public void importHelpSet( HelpSetLocation hsLocation ) throws HelpSetException {
    // Must be set before parsing, because addPage and setUrl read the prefix.
    this.wikiUrlPrefix = hsLocation.getPrefix();
    this.tocUrl = hsLocation.getTocUrl();
    this.mapUrl = hsLocation.getMapUrl();
    try {
      // Order matters: TOC pages must be registered by key before the map is read, or every map
      // entry would create a new link-only page. Titles and alternatives need the URLs from the
      // map.
      parseToc( hsLocation.getTocUrl() );
      for( InternalHelpPage page : this.pages ) {
        registerPage( page );
      }
      parseMap( hsLocation.getMapUrl() );
      assignAlternatives();
      fillMissingTitles();
    } catch( IOException | SAXException e ) {
      // An IllegalStateException for a duplicate key is not caught here and passes through
      // unchanged.
      throw new HelpSetException( e );
    }
  }

  /**
   * Wenn keine Beschreibungen vorliegen, kann man die Seiten identifizieren, die auf einen gemeinsamen Verweis hinzeigen.
   */
  private void fillMissingTitles() {
    // Which page supplies the title depends on HashSet order; an empty title can be copied, only
    // null is skipped.
    for( InternalHelpPage page : this.pagesByKey.values() ) {
      if( (page.getTitle() == null || page.getTitle().isEmpty()) && page.getUrl() != null ) {
        final HashSet<String> keyList = this.keysByUrl.get( page.getUrl() );
        // A set of size one holds only this page's own key.
        if( keyList != null && keyList.size() >= 2 ) {
          for( String k : keyList ) {
            if( !k.equals( page.getKey() ) ) {
              InternalHelpPage dupe = this.pagesByKey.get( k );
              if( dupe != null && dupe.getTitle() != null ) {
                page.setTitle( dupe.getTitle() );
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Registriert eine Seite samt Unterseiten; wirft einen Fehler, wenn sie bereits registriert ist.
   * 
   * @param page
   *          Wert
   */
  private void registerPage( InternalHelpPage page ) {
    String key = page.getKey();
    // Incremented even when the registration is rejected, so the numbers count attempts.
    int registrationNumber = ++registrationCount;

    InternalHelpPage existingPage = this.pagesByKey.get( key );
    // A key may occur only once in the whole TOC tree, at any depth.
    if( existingPage != null ) {
      Integer prevRegistrationNumber = this.registrationNumbers.get( key );

      throw new IllegalStateException( String.format(
          "Page already exists and cannot be added again.\n" + "\tAttempted registration (#%d): %s\n"
              + "\tIt already exists from registration (#%d): %s\n" + "\tToC resource URL: %s\n"
              + "\tMap resource URL: %s\n" + "\tWiki URL prefix: %s%s",
          registrationNumber, describePage( page ), (prevRegistrationNumber == null ? -1 : prevRegistrationNumber),
          describePage( existingPage ), this.tocUrl, this.mapUrl, this.wikiUrlPrefix,
          this.importContext == null ? "" : "\n\tImport context: " + this.importContext ) );
    }

    this.pagesByKey.put( key, page );
    this.registrationNumbers.put( key, registrationNumber );

    // Children are registered depth first after their parent, so numbering follows TOC order.
    for( HelpPage child : page.getChildPages() ) {
      registerPage( (InternalHelpPage)child );
    }
  }

  private String describePage( InternalHelpPage page ) {
    return String.format( "key='%s', title='%s', treePath='%s', url='%s'", page.getKey(), page.getTitle(),
        buildTreePath( page ), page.getUrl() );
  }

  /**
   * Walks up through the parents, e.g. root > child > page gives "/root/child/page".
   */
  private String buildTreePath( HelpPage page ) {
    StringBuilder treePath = new StringBuilder();

    while( page != null ) {
      treePath.insert( 0, "/" + page.getKey() );

      page = page.getParentPage();
    }

    return treePath.toString();
  }

  /**
   * Logik für toc-Digester.
   * 
   * @param tocURL
   *          Verweis auf toc
   * @throws IOException
   *           bei Dateifehler
   * @throws SAXException
   *           falls Dateistruktur nicht mit den erwarteten Tags übereinstimmt
   */
  void parseToc( URL tocURL ) throws IOException, SAXException {
    Digester digester = new Digester();
    digester.push( new DigesterTocRoot() );
    digester.addObjectCreate( "*/tocitem", InternalHelpPage.class );
    // The target attribute becomes the key and the text attribute becomes the title.
    digester.addSetProperties( "*/tocitem", new String[]{"target", "text"}, new String[]{"key", "title"} );
    digester.addCallMethod( "*/tocitem", "setTags", 1 );
    digester.addCallParam( "*/tocitem", 0, "tags" );
    // Adds the page to the object below it on the stack: its parent page for nested items,
    // DigesterTocRoot for top-level ones.
    digester.addSetNext( "*/tocitem", "addPage" );
    digester.parse( tocURL );
  }

  /**
   * Logik für den map-Digester.
   * 
   * @param mapUrl
   *          Verweis auf Karte.
   * @throws IOException
   *           bei Dateifehler
   * @throws SAXException
   *           falls Dateistruktur nicht mit den erwarteten Tags übereinstimmt
   */
  private void parseMap( URL mapUrl ) throws IOException, SAXException {
    Digester digester = new Digester();
    digester.push( new DigesterMapRoot() );
    // Each mapID calls setUrl(target, url) on the map root.
    digester.addCallMethod( "*/mapID", "setUrl", 2, new Class[]{String.class, String.class} );
    digester.addCallParam( "*/mapID", 0, "target" );
    digester.addCallParam( "*/mapID", 1, "url" );
    digester.parse( mapUrl );
  }

  /**
   * Answers a list of all pages found in this help set.
   * 
   * @return the list of pages
   */
  List<InternalHelpPage> getPages() {
    return this.pages;
  }

  /**
   * Zusammenführung von URL und Seiteninhalt.
   * 
   *
   */
  public final class DigesterMapRoot {

    /**
     * Überprüfe, ob Schlüssel bereits vorliegt.
     * 
     * @param key
     *          Artikel-Schlüssel.
     * @param url
     *          URL
     */
    public void setUrl( String key, String url ) {
      // Keys missing from the TOC become top-level pages without a title.
      InternalHelpPage page = DokuWikiImport.this.pagesByKey.get( key );
      if( page == null ) {
        HelpServerPlugin.LOGGER.debug(
            String.format( "Page with key %s is not included in ToC and will only be accessable by a link.", key ) );
        page = new InternalHelpPage( key, null );
        DokuWikiImport.this.pagesByKey.put( key, page );
        DokuWikiImport.this.pages.add( page );
      }
      // Avoids a double slash, e.g. prefix "help/" and "/en/a.html" give "help/en/a.html"; no
      // slash is added if neither side has one.
      if( DokuWikiImport.this.wikiUrlPrefix.endsWith( "/" ) && url.startsWith( "/" ) ) {
        url = url.substring( 1 );
      }
      url = DokuWikiImport.this.wikiUrlPrefix + url;
      // If a key occurs twice in the map, the later URL wins, but the earlier URL's key set still
      // lists the key.
      page.setUrl( url );
      HashSet<String> keys = DokuWikiImport.this.keysByUrl.get( url );
      if( keys == null ) {
        keys = new HashSet<String>();
        DokuWikiImport.this.keysByUrl.put( url, keys );
      }
      keys.add( key );
    }
  }

  /**
   * Enthällt Main-root, da toc nicht zwingend zusammengesetzt.
   * 
   *
   */
  public final class DigesterTocRoot {

    /**
     * Initialisierung von Union-Struktur der Seite.
     * 
     * @param page
     *          Seite
     */
    public void addPage( InternalHelpPage page ) {
      // Called only for top-level TOC items; nested items go to their parent page's addPage.
      page.setWikiUrlPrefix( DokuWikiImport.this.wikiUrlPrefix );
      DokuWikiImport.this.pages.add( page );
    }

  }

  /**
   * Erzeuge ein Index-Verweis zur Darstellung von Help-Seiten.
   */
  private void assignAlternatives() {
    for( InternalHelpPage page : DokuWikiImport.this.pagesByKey.values() ) {
      // A hidden page with a URL becomes an alternative key of a TOC-visible page that has the
      // same URL; the flag records whether one was found.
      if( !page.showInToc() && page.getUrl() != null ) {
        page.setAlternative( addAlternativeKey( page.getKey(), page.getUrl() ) );
      }
    }
  }

  /**
   * Erzeugt einen Zuordnungsschlüssel, um die Seiten im Index zu listen.
   * 
   * @param key
   *          Schlüssel, der als Alternative eingetragen wird.
   * @param url
   *          URL, nach der unter den im Inhaltsverzeichnis sichtbaren Seiten gesucht wird.
   * @return Erkenndung, dass Prozess erfolgreich war, um im Index zu hinterlegen.
   */
  private boolean addAlternativeKey( String key, String url ) {
    for( InternalHelpPage page : DokuWikiImport.this.pagesByKey.values() ) {
      String pageURL = page.getUrl();
      if( pageURL != null && pageURL.equals( url ) && page.showInToc() ) {
        // A page is never its own alternative, and only the first matching visible page in
        // iteration order gets the key.
        if( !page.getKey().equals( key ) ) {
          page.getAlternativeKeys().add( key );
          return true;
        }
      }
    }

    return false;
  }

}
