package com.inet.help.model;

import java.net.URL;

/**
 * The contents of a .hs file: the locations of the toc and map files and the base path of the pages
 */
public class HelpSetInfo {
    private URL tocUrl;
    private URL mapUrl;
    /**
     * Stays empty unless the three-argument constructor is used, so the two-argument form never
     * yields a null base path.
     */
    private String basePath = "";

    public HelpSetInfo(URL tocUrl, URL mapUrl) {
        this.tocUrl = tocUrl;
        this.mapUrl = mapUrl;
    }

    public HelpSetInfo(URL tocUrl, URL mapUrl, String basePath) {
        this(tocUrl, mapUrl);
        this.basePath = basePath;
    }

    public URL getTocUrl() {
        return tocUrl;
    }

    public URL getMapUrl() {
        return mapUrl;
    }

    public String getBasePath() {
        return basePath;
    }
}
