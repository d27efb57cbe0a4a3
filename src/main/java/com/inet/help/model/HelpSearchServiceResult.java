package com.inet.help.model;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Answer of the search service: the found help pages, best first, the query as given and the tokens the client
 * highlights in a page opened from the result ("*" prefix: contains, "=" prefix: equals).
 */
@JsonData
public class HelpSearchServiceResult {

    private List<HelpPageSearchServiceDescription> result;

    private String searchTerm;

    private List<String> searchableTokens;

    /**
     * @param result the found pages, best first
     * @param searchTerm the query as given by the client
     * @param searchableTokens the tokens to highlight
     */
    public HelpSearchServiceResult( List<HelpPageSearchServiceDescription> result, String searchTerm, List<String> searchableTokens ) {
        this.result = result;
        this.searchTerm = searchTerm;
        this.searchableTokens = searchableTokens;
    }

    /**
     * @return the found pages, best first
     */
    public List<HelpPageSearchServiceDescription> getResult() {
        return result;
    }

    /**
     * @return the query as given by the client
     */
    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * @return the tokens to highlight
     */
    public List<String> getSearchableTokens() {
        return searchableTokens;
    }
}
