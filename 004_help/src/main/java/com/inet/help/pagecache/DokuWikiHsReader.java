package com.inet.help.pagecache;

import com.inet.help.model.HelpSetLocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.digester3.Digester;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DokuWiki-spezifische Funktionslogik für hs-Dateien
 * 
 *
 */
public class DokuWikiHsReader {

  private String viewName;

  private String mapPath;

  private String tocPath;

  /**
   * Privater Konstruktor, um Instanzerzeugungen von Außen zu verhindern.
   */
  private DokuWikiHsReader() {
  }

  /**
   * Hilfsfunktion, um die map- und toc-Referenzen aus und lausen.
   * 
   * @param url
   *          Verweis auf hs-Ressource
   * @param prefix
   *          Wiki prefix
   * @return fertige Referenzenstapelung.
   * @throws HelpSetException
   *           fehlgeschlagenes Einlesen oder ausgewählte Literale nicht gefunden.
   */
  public static HelpSetLocation readHsFile( URL url, String prefix ) throws HelpSetException {
    Digester digester = new Digester();
    // Every external entity, such as a DTD, resolves to empty input, so parsing reads nothing from
    // the entity's location.
    digester.setEntityResolver( new EntityResolver() {

      @Override
      public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException {
        return new InputSource( new ByteArrayInputStream( new byte[0] ) );
      }
    } );
    DokuWikiHsReader hsreader = new DokuWikiHsReader();
    // The reader is the root object, so the property and call-method rules below are applied to
    // it.
    digester.push( hsreader );
    digester.addSetProperties( "*/maps/mapref", "location", "mapPath" );
    digester.addCallMethod( "*/view/name", "setViewName", 1 );
    digester.addCallParam( "*/view/name", 0 );
    digester.addCallMethod( "*/view/data", "setTocPath", 1 );
    digester.addCallParam( "*/view/data", 0 );
    try {
      digester.parse( url );
      if( hsreader.getMapPath() != null && hsreader.getTocPath() != null ) {
        // Replaces the .hs file name, e.g. .../help/foo.hs with map path map.xml gives
        // .../help/map.xml.
        URL mapURL = new URL( url.toExternalForm().replaceAll( "[^/]*\\.hs", hsreader.getMapPath() ) );
        URL tocURL = new URL( url.toExternalForm().replaceAll( "[^/]*\\.hs", hsreader.getTocPath() ) );
        // Adds the TOC's directory, e.g. prefix "help/" and "en/toc.xml" give "help/en/"; a TOC
        // path without '/' adds nothing.
        String prefixToc =
            prefix + hsreader.getTocPath().substring( 0, hsreader.getTocPath().lastIndexOf( "/" ) + 1 );
        return new HelpSetLocation( tocURL, mapURL, prefixToc );
      }
    } catch( Exception e ) {
      // Parse and URL errors are wrapped with the hs URL as the message.
      throw new HelpSetException( String.valueOf( url ), e );
    }
    // Reached when the file parsed but had no mapref location or no data for a TOC view.
    throw new HelpSetException( "Cannot find map.xml or toc.xml for base resource " + url + "!", null );
  }

  /**
   * @return toc-Referenz
   */
  public String getTocPath() {
    return tocPath;
  }

  /**
   * Setzt den Pfad zum Inhaltsverzeichnis, sofern die aktuelle Ansicht "TOC" ist.
   * 
   * @param tocPath
   *          Pfad zum Inhaltsverzeichnis
   */
  public void setTocPath( String tocPath ) {
    // Depends on the view name being set first, so within a view the name element must close
    // before the data element.
    if( "TOC".equals( this.viewName ) ) {
      this.tocPath = tocPath;
    }
  }

  /**
   * Ermittelt den Pfad zur Kartenreferenz
   * 
   * @return der Pfad
   */
  public String getMapPath() {
    return mapPath;
  }

  public void setMapPath( String mapPath ) {
    this.mapPath = mapPath;
  }

  public void setViewName( String viewName ) {
    this.viewName = viewName;
  }
}
