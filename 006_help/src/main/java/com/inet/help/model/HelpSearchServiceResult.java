/*
 * Carries the answer of a help search as JSON data: the page descriptions that were found, the
 * search term and the searchable tokens. All three fields are set by the constructor, and the
 * result list and term can be replaced later through their setters.
 */
package com.inet.help.model;

import com.inet.annotations.JsonData;

import java.util.List;

@JsonData
public class HelpSearchServiceResult {
    private List<HelpPageSearchServiceDescription> result;

    private String searchTerm;

    private List<String> searchableTokens;

    /**
     * Both lists are stored by reference. Changes the caller makes afterwards are visible through
     * this object.
     */
    public HelpSearchServiceResult(List<HelpPageSearchServiceDescription> result, String searchTerm, List<String> searchableTokens) {
        this.result = result;
        this.searchTerm = searchTerm;
        this.searchableTokens = searchableTokens;
    }

    public List<HelpPageSearchServiceDescription> getResult() {
        return result;
    }

    /**
     * Swaps in another list reference; the list held before is left unchanged.
     */
    public void setResult(List<HelpPageSearchServiceDescription> result) {
        this.result = result;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
}
