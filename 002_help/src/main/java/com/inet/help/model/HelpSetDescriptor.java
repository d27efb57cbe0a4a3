package com.inet.help.model;

import java.net.URL;

/**
 * Sourcefiles of a helpset.
 *
 */
public class HelpSetDescriptor
{
    private URL tocUrl;

    private URL mapUrl;

    /**
     * Defaults to empty so that a descriptor built with two arguments adds no prefix when
     * DokuWikiImport prepends it to every map URL.
     */
    private String pagePackage = "";

    /**
     * Create a descriptor for the ToC and Map files.
     *
     * @param tocUrl URL of the ToC file
     * @param mapUrl URL of the Map file
     */
    public HelpSetDescriptor( URL tocUrl, URL mapUrl )
    {
        this.tocUrl = tocUrl;
        this.mapUrl = mapUrl;
    }

    /**
     * Create a descriptor for the ToC and Map files.
     *
     * @param tocUrl URL of the ToC file
     * @param mapUrl URL of the Map file
     * @param pagePackage the URL package to which the helpSet is associated
     */
    public HelpSetDescriptor( URL tocUrl, URL mapUrl, String pagePackage )
    {
        this( tocUrl, mapUrl );
        // Any value given here, including null, replaces the empty default.
        this.pagePackage = pagePackage;
    }

    /**
     * URL of the ToC file.
     *
     * @return the URL
     */
    public URL getTocUrl()
    {
        return tocUrl;
    }

    /**
     * URL of the Map file.
     *
     * @return the URL
     */
    public URL getMapUrl()
    {
        return mapUrl;
    }

    /**
     * Get the URL package to which this helpSet is associated
     *
     * @return the URL package
     */
    public String getPagePackage()
    {
        return pagePackage;
    }

}
