// Stand-in for the host's search engine (result of a search): only the members the help plugin calls.
package com.inet.search;

import java.util.List;

/**
 * The entries found by a search, best first.
 *
 * @param <ID> the id type of the entries
 */
public class SearchResult<ID> {

    private final List<SearchResultEntry<ID>> entries;
    private final boolean partialResult;

    /**
     * @param entries the found entries
     * @param partialResult true if not all matches are contained
     */
    public SearchResult( List<SearchResultEntry<ID>> entries, boolean partialResult ) {
        this.entries = entries;
        this.partialResult = partialResult;
    }

    /** @return the found entries */
    public List<SearchResultEntry<ID>> getEntries() {
        return entries;
    }

    /** @return true if not all matches are contained */
    public boolean isPartialResult() {
        return partialResult;
    }
}
