package com.inet.help.pagecache;

import com.inet.help.model.HelpBookSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.digester3.Digester;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Digester for dokuwiki .hs files
 */
public class DokuWikiHsReader
{
  private String tocPath;

  private String mapPath;

  private String viewName;

  /**
   * Only created by {@link #readHsFile(URL, String)}.
   */
  private DokuWikiHsReader()
  {
  }

  /**
   * Read a dokuwiki .hs file
   * 
   * @param hsResource the url from which to read
   * @param pagePackage the name of the package in which this is located in
   * @return new {@link HelpBookSource}
   * @throws HelpImportException if the file cannot be read or does not reference a map and a toc.
   */
  public static HelpBookSource readHsFile(URL hsResource, String pagePackage) throws HelpImportException
  {
    Digester digester = new Digester();
    
    // Resolve all external entities to empty content, so no dtd is loaded.
    digester.setEntityResolver(new EntityResolver()
    {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
      {
        // A DTD that is missing or unreachable therefore does not make the parse fail.
        return new InputSource(new ByteArrayInputStream(new byte[0]));
      }
    });

    DokuWikiHsReader aRoot = new DokuWikiHsReader();
    // This reader is the root object, so the rules below call its setters.
    digester.push(aRoot);

    // Every mapref sets mapPath from its location attribute. If there are several, the last one
    // wins.
    digester.addSetProperties("*/maps/mapref", "location", "mapPath");

    // Order inside a view matters: setTocPath keeps the data only if the name read before it was
    // "TOC", so name must come before data.
    digester.addCallMethod("*/view/name", "setViewName", 1);
    digester.addCallParam("*/view/name", 0);

    digester.addCallMethod("*/view/data", "setTocPath", 1);
    digester.addCallParam("*/view/data", 0);

    try
    {
      digester.parse(hsResource);

      if (aRoot.getMapPath() != null && aRoot.getTocPath() != null)
      {
        // Replaces the .hs file name with the map path, so ".../help/book.hs" with "map.xml"
        // becomes ".../help/map.xml".
        URL mapUrl = new URL(hsResource.toExternalForm().replaceAll("[^/]*\\.hs", aRoot.getMapPath()));
        URL tocUrl = new URL(hsResource.toExternalForm().replaceAll("[^/]*\\.hs", aRoot.getTocPath()));
        // The prefix is the package plus the folder of the toc path. "pkg/" with "de/toc.xml"
        // gives "pkg/de/". A toc path without "/" gives just "pkg/", because lastIndexOf returns
        // -1 and -1 + 1 is 0.
        String basePath = pagePackage + aRoot.getTocPath().substring(0, aRoot.getTocPath().lastIndexOf("/") + 1);
        return new HelpBookSource(tocUrl, mapUrl, basePath);
      }
    }
    catch (Exception x)
    {
      // Parse and URL errors are wrapped, with the .hs url as the message.
      throw new HelpImportException(String.valueOf(hsResource), x);
    }
    // Reached when parsing succeeds but no mapref or no TOC view was found.
    throw new HelpImportException("Cannot find map.xml or toc.xml for base resource " + hsResource + "!", null);
  }

  /**
   * @return the tocPath
   */
  public String getTocPath()
  {
    return tocPath;
  }

  /**
   * Only set the tocPath if the name of the current view is "TOC".
   * 
   * @param tocPath the tocPath to set
   */
  public void setTocPath(String tocPath)
  {
    // Data from views with any other name is ignored.
    if ("TOC".equals(viewName))
    {
      this.tocPath = tocPath;
    }
  }

  /**
   * @return the mapPath
   */
  public String getMapPath()
  {
    return mapPath;
  }

  /**
   * @param mapPath the mapPath to set
   */
  public void setMapPath(String mapPath)
  {
    this.mapPath = mapPath;
  }

  /**
   * @param viewName the name of the current view
   */
  public void setViewName(String viewName)
  {
    this.viewName = viewName;
  }

}
