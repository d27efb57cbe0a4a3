package com.inet.help.search;

import com.inet.help.model.InternalHelpPage;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a search result with the terms taken from the query's top-level search conditions.
 */
public class HelpSearchResult2 {

    /**
     * This class holds a single search term.
     *
     */
    public class SearchTerm{
        
        private String text;
        private SearchTermOperator operator;
        
        /**
         * @param text text of the search term.
         * @param operator operator of the search term.
         */
        public SearchTerm( String text, SearchTermOperator operator ) {
            this.text = text;
            this.operator = operator;
        }
        
        /**
         * Getter for property {@code text}.
         *
         * @return text of current instance.
         */
        public String getText() {
            return text;
        }

        /**
         * Getter for property {@code operator}.
         * 
         * @return operator, applied for the search.
         */
        public SearchTermOperator getOperator() {
            return operator;
        }
        
    }
    
    private SearchResult<InternalHelpPage> result;

    /**
     * Terms keep the order in which they were added; duplicates are not removed.
     */
    private List<SearchTerm> searchTerms = new ArrayList<>();

    /**
     * @param result is stored by the constructor as field.
     */
    public HelpSearchResult2( SearchResult<InternalHelpPage> result ) {
        super();
        this.result = result;
    }

    /**
     * Getter for property {@code result}.
     *
     * @return value of result
     */
    public SearchResult<InternalHelpPage> getResult() {
        return result;
    }
    
    /**
     * Getter for property {@code searchTerms}.
     *
     * @return value of searchTerms
     */
    public List<SearchTerm> getSearchTerms() {
        // Returns the internal list itself, so changes made by callers alter this result's terms.
        return searchTerms;
    }

    /**
     * @param text text of the search term.
     * @param operator operator of the search term.
     */
    public void addSearchTerm( String text, SearchTermOperator operator ) {
        searchTerms.add( new SearchTerm( text, operator ) );
    }
}
