// Stand-in for the host's search engine (conjunction of search expressions): only the members the help plugin calls.
package com.inet.search.command;

import java.util.ArrayList;

/**
 * All contained expressions must match.
 */
public class AndSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {
}
