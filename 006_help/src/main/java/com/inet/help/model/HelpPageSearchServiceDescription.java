package com.inet.help.model;

import com.inet.annotations.JsonData;
import com.inet.plugin.help.HelpSearchRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@JsonData
public class HelpPageSearchServiceDescription {
    private String key;

    private String url;

    private String title;

    private List<HelpPageSearchServiceDescription> childPages = new ArrayList<>();

    private List<String> alternativeKeys = new ArrayList<>();

    /** The excerpt of the page around the match of a search hit. */
    private String context;

    private HelpPageSearchServiceDescription() {
    }

    /**
     * Creates the description of a search hit: key, title and matched context of the record.
     *
     * @param record the search hit
     * @param url the url of the page, relative to the help servlet
     * @return the description
     */
    public static HelpPageSearchServiceDescription from( HelpSearchRecord record, String url ) {
        HelpPageSearchServiceDescription description = new HelpPageSearchServiceDescription( record.getKey(), url, record.getPageTitle() );
        description.context = record.getSecondLine();
        return description;
    }



    /**
     * Create a HelpPageSearchServiceDescription from a key, an url and a title.
     * The child pages and alternative keys will be empty and need to be added manually if needed.
     *
     * @param key The key of this page (used for referencing)
     * @param url The url of the page
     * @param title The title of the page
     */
    public HelpPageSearchServiceDescription(String key, String url, String title ) {
        this.key = key;
        this.url = url;
        this.title = title;
    }

    /**
     * @return The list of child pages for this page (pages below this one in the Table of Contents).
     */
    public List<HelpPageSearchServiceDescription> getChildPages() {
        // Returns the live list, so adding to it changes this page's children directly.
        return this.childPages;
    }

    /**
     * Set the alternative keys to link to this page. Duplicate keys are removed.
     * @param alternativeKeys The list of alternative keys.
     */
    public void setAlternativeKeys(List<String> alternativeKeys) {
        // Going through a HashSet drops duplicate keys but also loses the order of the given list.
        // A null list throws NullPointerException.
        this.alternativeKeys = new ArrayList<>(new HashSet<>(alternativeKeys));
    }

}
