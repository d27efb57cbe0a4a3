// Stand-in for the host's search engine (one search term): only the members the help plugin calls.
package com.inet.search.command;

import java.util.Locale;

/**
 * One search term with the way it is compared with the indexed tokens; it is looked for in every tag.
 */
public class SearchCondition implements SearchExpression {

    /**
     * How a search term is compared with an indexed token.
     */
    public enum SearchTermOperator {
        /** the token contains the term */
        Contains,
        /** the token equals the term */
        Equals;

        /**
         * @param token an indexed token
         * @param term the search term, tokenized like the token
         * @return true if the token matches, ignoring case
         */
        public boolean matches( String token, String term ) {
            String t = token.toLowerCase( Locale.ROOT ), s = term.toLowerCase( Locale.ROOT );
            return this == Equals ? t.equals( s ) : t.contains( s );
        }
    }

    private final SearchTermOperator operator;
    private final Object rightOperand;

    /**
     * @param operator how the term is compared
     * @param rightOperand the term as the user wrote it
     */
    public SearchCondition( SearchTermOperator operator, Object rightOperand ) {
        this.operator = operator;
        this.rightOperand = rightOperand;
    }

    /** @return how the term is compared */
    public SearchTermOperator getOperator() {
        return operator;
    }

    /** @return the term as the user wrote it */
    public Object getRightOperand() {
        return rightOperand;
    }
}
