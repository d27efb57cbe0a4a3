package com.inet.help.pagecache;

import com.inet.help.model.HelpSetInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.digester3.Digester;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The HsReader finds the toc.xml and map.xml files within the given HelpSet by reading the .hs file.
 *
 */
public class DokuWikiHsReader {
    private String viewName;
    private String tocPath;
    private String mapPath;

    private DokuWikiHsReader() {
    }

    /**
     * Reads the given .hs file.
     * @param hsResource the HelpSets URL.
     * @param pagePackage The package name the page is placed in
     * @return The extraced mapping
     * @throws HelpLoadException If given hs file can't be read/parsed.
     */
    public static HelpSetInfo readHsFile(URL hsResource, String pagePackage) throws HelpLoadException {

        Digester digester = new Digester();
        // external entities are never loaded
        digester.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                // Every external entity resolves to an empty stream, so a DOCTYPE reference in the
                // .hs file causes no fetch.
                return new InputSource(new ByteArrayInputStream(new byte[0]));
            }
        });

        DokuWikiHsReader root = new DokuWikiHsReader();
        digester.push(root);
        // Maps the location attribute of a mapref element onto setMapPath. With several mapref
        // elements, the last one wins.
        digester.addSetProperties("*/maps/mapref", "location", "mapPath");
        digester.addCallMethod("*/view/name", "setViewName", 1);
        digester.addCallParam("*/view/name", 0);
        // setTocPath keeps the data only while the most recently seen view name is "TOC". So a
        // view's name element must come before its data element.
        digester.addCallMethod("*/view/data", "setTocPath", 1);
        digester.addCallParam("*/view/data", 0);
        // parse the config
        try {
            digester.parse(hsResource);
            if (root.getMapPath() != null && root.getTocPath() != null) {
                // Swaps the .hs file name for the referenced path, e.g. ".../help/help.hs" with
                // map path "en/map.xml" gives ".../help/en/map.xml".
                URL mapUrl = new URL(hsResource.toExternalForm().replaceAll("[^/]*\\.hs", root.getMapPath()));
                URL tocUrl = new URL(hsResource.toExternalForm().replaceAll("[^/]*\\.hs", root.getTocPath()));
                // Package plus the toc's directory with its trailing slash, e.g. "com/x/" +
                // "en/toc.xml" gives "com/x/en/". A toc path without a slash yields the package
                // alone.
                String basePath = pagePackage + root.getTocPath().substring(0, root.getTocPath().lastIndexOf("/") + 1);
                return new HelpSetInfo(tocUrl, mapUrl, basePath);
            }
        } catch (Exception e) {
            // Parse, IO and URL errors are all wrapped, with the resource as the message.
            throw new HelpLoadException(String.valueOf(hsResource), e);
        }
        // Reached when either the map or the toc view is missing from the file.
        throw new HelpLoadException("Cannot find map.xml or toc.xml for base resource " + hsResource + "!", null);
    }

    public String getTocPath() {
        return tocPath;
    }

    public void setTocPath(String tocPath) {
        if ("TOC".equals(viewName)) {
            this.tocPath = tocPath;
        }
    }

    public String getMapPath() {
        return mapPath;
    }

    public void setMapPath(String mapPath) {
        this.mapPath = mapPath;
    }


    public void setViewName(String name) {
        this.viewName = name;
    }
}
