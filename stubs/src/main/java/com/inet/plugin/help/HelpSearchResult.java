// Stand-in for the host's com.inet.plugin.help.HelpSearchResult: only the members the help plugin calls.
package com.inet.plugin.help;

import java.util.List;

/** The result of a help search: the tokens searched for and the hits. */
public class HelpSearchResult {

    private final List<String> searchableTokens;

    private final List<HelpSearchRecord> records;

    /**
     * @param searchableTokens the tokens of the query
     * @param records the hits
     */
    public HelpSearchResult( List<String> searchableTokens, List<HelpSearchRecord> records ) {
        this.searchableTokens = searchableTokens;
        this.records = records;
    }

    public List<String> getSearchableTokens() {
        return searchableTokens;
    }

    public List<HelpSearchRecord> getHelpPageRecords() {
        return records;
    }
}
