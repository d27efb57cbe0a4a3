package com.inet.help.pagecache;

import com.inet.help.HelpServerPlugin;
import com.inet.help.model.HelpSetInfo;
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
 * HelpSets from DokuWiki commonly consist of a Table of Contents (TOC) which contains links from
 * titles to page Ids and a mapping of page Ids to file paths.
 */
public final class DokuWikiImport {
    private List<HelpPage> pages = new ArrayList<>();
    private Map<String, HelpPage> pagesByKey = new HashMap<>();
    private Map<String, HashSet<String>> urlToKeys = new HashMap<>();

    private String baseUrl;

    DokuWikiImport() {
    }

    /**
     * Import a HelpSet
     * @param helpSet HelpSet description
     * @throws HelpLoadException in case of an unexpected IO Exception or SAXException
     */
    public void importHelpSet(HelpSetInfo helpSet) throws HelpLoadException {
        // Must be set before readMap, because setUrl prefixes every mapped url with it.
        this.baseUrl = helpSet.getBasePath();
        try {
            readToc(helpSet.getTocUrl());
            // these entries were defined in the toc
            for (HelpPage page : pages) {
                // ToC pages are registered first, so map entries with the same key update the
                // existing page instead of creating one. A duplicate ToC key throws
                // IllegalStateException, which is not caught here.
                this.registerPage(page);
            }
            // Map pages get their urls here. assignAlternatives and inheritTitles both rely on
            // these urls, so they must run afterwards.
            readMap(helpSet.getMapUrl());
            // entries that are only in the map are linked to toc pages with the same url
            assignAlternatives();
            inheritTitles();
        } catch (IOException | SAXException e) {
            throw new HelpLoadException(e);
        }
    }

    /**
     * An untitled page with a url takes the title of another page mapped to the same url.
     * Candidates come from a HashSet, so when several have titles, which one is used is
     * unspecified. An empty title still counts as a title.
     */
    private void inheritTitles() {
        this.pagesByKey.forEach((id, page) -> {
            if((page.getTitle() == null || page.getTitle().isEmpty()) && page.getUrl() != null) {
                HashSet<String> keys = urlToKeys.get(page.getUrl());
                if (keys != null && keys.size() >= 2) { // there need to be at least 2 candidates to choose from
                    // the page itself is not a candidate
                    for (String key : keys) {
                        if (key.equals(page.getKey())) {
                            continue;
                        }
                        HelpPage candidate = pagesByKey.get(key);
                        if (candidate.getTitle() != null) {
                            page.setTitle(candidate.getTitle());
                            return; // title found
                        }
                    }
                }
            }
        });
    }


    /**
     * Recurses into children, so keys must be unique across the whole tree, not just per level.
     */
    private void registerPage(HelpPage page) {

        String key = page.getKey();
        if (this.pagesByKey.containsKey(key)) {
            throw new IllegalStateException(String.format("Page (%s) already exists and cannot be added again. It already exists at (%s) ", page.toString(), this.pagesByKey.get(key).toString()));
        }
        this.pagesByKey.put(key, page);
        for (HelpPage child : page.getChildPages()) {
            registerPage(child);
        }
    }


    /**
     * Helper Class for the Digester
     */
    public final class DigesterTocRoot {

        /**
         * adds a page to the root
         * @param page The page to be added
         */
        public void addPage(HelpPage page) {
            pages.add(page);
        }
    }

    void readToc(URL url) throws IOException, SAXException {

        Digester digester = new Digester();
        digester.push(new DigesterTocRoot());
        // Each tocitem becomes a HelpPage, with target as key and text as title. A nested tocitem
        // is added to its enclosing HelpPage, and only top-level items reach
        // DigesterTocRoot.addPage and the pages list.
        digester.addObjectCreate("*/tocitem", HelpPage.class);
        digester.addSetProperties("*/tocitem", new String[]{"target", "text"}, new String[]{"key", "title"});
        digester.addSetNext("*/tocitem", "addPage");

        // parse the input url
        digester.parse(url);
    }

    /**
     * Helper Class for the Digester
     */
    public final class DigesterMapRoot{

        /**
         * This maps the given key to the given url.
         * @param key Page key
         * @param url referenced by this page
         */
        public void setUrl(String key, String url){
            // find the matching page with a value
            HelpPage page = pagesByKey.get(key);
            if (page == null) {
                // if the key wasn't in the toc before, then it needs to be created here
                HelpServerPlugin.LOGGER.debug(String.format("Page with key %s is not included in ToC and will only be accessable by a link.", key));
                // Map-only pages have no title and are appended to the end of the top-level list.
                page = new HelpPage(key, null);
                pagesByKey.put(key, page);
                pages.add(page);
            }
            // Removes only one slash, e.g. base "com/x/en/" and "/a.html" give "com/x/en/a.html".
            // If neither side has a slash, the two are joined without one.
            if(baseUrl.endsWith("/") && url.startsWith("/")){
                // avoid a double slash when joining base url and url
                url = url.substring(1);
            }
            url = baseUrl + url;
            // If a key occurs twice in the map, its last url wins, but urlToKeys keeps the key
            // under both urls.
            page.setUrl(url);
            // remember all keys that map to this url
            HashSet<String> keyList = urlToKeys.get(url);
            if (keyList == null) {
                keyList = new HashSet<>();
                urlToKeys.put(url, keyList);
            }
            keyList.add(key);
        }


    }

    private void readMap(URL url) throws IOException, SAXException {

        Digester digester = new Digester();
        digester.push(new DigesterMapRoot());
        // read those values from the mapping
        digester.addCallMethod("*/mapID", "setUrl", 2,
                new Class[]{String.class, String.class});
        // The target and url attributes of mapID become the key and url arguments of setUrl, in
        // that order.
        digester.addCallParam("*/mapID", 0, "target");
        digester.addCallParam("*/mapID", 1, "url");

        // parse the input url
        digester.parse(url);
    }

    /**
     * Top-level pages only. Children are reached through getChildPages.
     */
    List<HelpPage> getPages() {
        return pages;
    }

    private void assignAlternatives() {
        this.pagesByKey.forEach((id, page) -> {
            // Only pages not shown in the ToC are linked to a ToC page.
            if(!page.showInToc() && page.getUrl() != null) {
                // find a neighbour
                page.setAlternative(linkAlternative(page.getKey(), page.getUrl()));
            }
        });
    }

    /**
     * Adds the key to the first ToC page with the same url and a different key. Map iteration
     * order decides which page that is. Returns false when there is none.
     */
    private boolean linkAlternative(String key, String url) {
        for (HelpPage page : pagesByKey.values()) {
            String helperUrl = page.getUrl();
            if (helperUrl != null && helperUrl.equals(url) && page.showInToc() && !page.getKey().equals(key)) {
                page.getAlternativeKeys().add(key);
                return true;
            }
        }
        return false;
    }
}
