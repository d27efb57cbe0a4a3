package com.inet.help.model;

import com.inet.annotations.JsonData;
import com.inet.plugin.help.HelpSearchRecord;

/**
 * One hit of the search service: the page key, the URL the client opens, the title and the matched context.
 */
@JsonData
public class HelpPageSearchServiceDescription {

    private String key;

    private String url;

    private String title;

    private String context;

    private boolean mayContainHTML;

    /**
     * Creates the description of a search hit.
     *
     * @param record the hit
     * @param url the URL of the page, relative to the help servlet
     * @return the description
     */
    public static HelpPageSearchServiceDescription from( HelpSearchRecord record, String url ) {
        HelpPageSearchServiceDescription description = new HelpPageSearchServiceDescription();
        description.key = record.getKey();
        description.url = url;
        description.title = record.getPageTitle();
        description.context = record.getSecondLine();
        description.mayContainHTML = record.isMayContainHTML();
        return description;
    }

    /**
     * @return the page key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the URL of the page, relative to the help servlet
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the page title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the excerpt of the page around the match
     */
    public String getContext() {
        return context;
    }
}
