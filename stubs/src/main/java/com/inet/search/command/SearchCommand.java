// Stand-in for the host's search engine (a parsed query): only the members the help plugin calls.
package com.inet.search.command;

import java.util.List;

/**
 * A parsed query: expressions that must all match.
 */
public class SearchCommand {

    private final List<SearchExpression> expressions;

    /**
     * @param expressions the expressions that must all match
     */
    public SearchCommand( List<SearchExpression> expressions ) {
        this.expressions = expressions;
    }

    /** @return the expressions that must all match */
    public List<SearchExpression> getSearchExpression() {
        return expressions;
    }
}
