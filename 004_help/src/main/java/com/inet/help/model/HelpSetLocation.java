package com.inet.help.model;

import java.net.URL;

/**
 * Vereinigt alle HelpSet-Dateien in einem Referenzobjekt.
 * 
 *
 */
public class HelpSetLocation {

  private URL tocUrl;

  private URL mapUrl;

  /**
   * Defaults to empty, so getPrefix returns null only if null is passed to the three-argument
   * constructor.
   */
  private String prefix = "";

  /**
   * 
   * @param tocUrl
   *          Verweis auf toc-DatenqQuelle
   * @param mapUrl
   *          Verweis auf map-Datenquelle
   */
  public HelpSetLocation( URL tocUrl, URL mapUrl ) {
    this.tocUrl = tocUrl;
    this.mapUrl = mapUrl;
  }

  /**
   * Konstruktor mit zusätzlichem Präfix
   * 
   * @param tocUrl
   *          Verweis auf toc-DatenqQuelle
   * @param mapUrl
   *          Verweis auf map-Datenquelle
   * @param prefix
   *          Präfix für Pagecache-Suche
   */
  public HelpSetLocation( URL tocUrl, URL mapUrl, String prefix ) {
    // URLs are set by the two-argument constructor first; the prefix then replaces the empty
    // default.
    this( tocUrl, mapUrl );
    this.prefix = prefix;
  }

  /**
   * @return Referenz auf Inhaltsverzeichnis.
   */
  public URL getTocUrl() {
    return tocUrl;
  }

  /**
   * @return Referenz auf Karte.
   */
  public URL getMapUrl() {
    return mapUrl;
  }

  /**
   * @return Präfix für Pagecache-Suche.
   */
  public String getPrefix() {
    return prefix;
  }
}
