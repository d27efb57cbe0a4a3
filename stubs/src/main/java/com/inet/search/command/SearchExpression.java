// Stand-in for the host's search engine (part of a search command): only the members the help plugin calls.
package com.inet.search.command;

/**
 * A part of a search command: a {@link SearchCondition} or an {@link AndSearchExpression}.
 */
public interface SearchExpression {
}
