package com.inet.help.model;

import java.net.URL;

/**
 * Locations of the toc and map xml of a dokuwiki help book, read from a .hs file.
 */
public class HelpBookSource
{
  private URL tocUrl;

  private URL mapUrl;

  /**
   * Defaults to empty, so a book built with the two-argument constructor gets no path prefix.
   */
  private String basePath = "";

  /**
   * @param tocUrl {@link #getTocUrl()}
   * @param mapUrl {@link #getMapUrl()}
   */
  public HelpBookSource(URL tocUrl, URL mapUrl)
  {
    super();
    this.tocUrl = tocUrl;
    this.mapUrl = mapUrl;
  }

  /**
   * @param tocUrl {@link #getTocUrl()}
   * @param mapUrl {@link #getMapUrl()}
   * @param basePath {@link #getBasePath()}
   */
  public HelpBookSource(URL tocUrl, URL mapUrl, String basePath)
  {
    this(tocUrl, mapUrl);
    // Used as the prefix of every page url of the book, for example "pkg/de/" joined with
    // "page.html".
    this.basePath = basePath;
  }

  /**
   * @return url of the toc xml.
   */
  public URL getTocUrl()
  {
    return tocUrl;
  }

  /**
   * @return url of the map xml.
   */
  public URL getMapUrl()
  {
    return mapUrl;
  }

  /**
   * @return the path prefix for all resources referenced by this book.
   */
  public String getBasePath()
  {
    return basePath;
  }
}
