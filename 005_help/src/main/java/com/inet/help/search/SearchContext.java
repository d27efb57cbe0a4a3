package com.inet.help.search;

import com.inet.help.model.InternalHelpPage;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Context holds information (search terms and the SearchResult) of a search.
 * We store the search terms and the SearchResult (a list of pages which match the search) in this context.
 *
 */
public class SearchContext
{
    private SearchResult<InternalHelpPage> searchResult;

    /**
     * Terms are kept in insertion order. This same list instance is handed out by getSearchTerms.
     */
    private List<SearchTerm> searchTerms = new ArrayList<>();

    /**
     * Constructor
     * 
     * @param searchResult the search result (list of matching key with the search term).
     */
    public SearchContext( SearchResult<InternalHelpPage> searchResult )
    {
        this.searchResult = searchResult;
    }

    /**
     * Get the search result.
     * 
     * @return the search result
     */
    public SearchResult<InternalHelpPage> getSearchResult()
    {
        return searchResult;
    }

    /**
     * Get the current search terms.
     * 
     * @return a list of search terms
     */
    public List<SearchTerm> getSearchTerms()
    {
        // Returns the live list, not a copy, so changes made by a caller change this context.
        return searchTerms;
    }

    /**
     * Hold a term search and its operator.
     */
    public class SearchTerm
    {
        /**
         * SearchTerm is an inner (non-static) class, so every instance holds a reference to the
         * SearchContext that created it.
         */
        private String term;

        private SearchCondition.SearchTermOperator operator;

        /**
         * Create the SearchTerm object.
         * 
         * @param term a string of search term
         * @param operator the operator for this search term
         */
        public SearchTerm( String term, SearchCondition.SearchTermOperator operator )
        {
            this.term = term;
            this.operator = operator;
        }

        /**
         * Get the search term.
         * 
         * @return the string of the search term
         */
        public String getTerm()
        {
            return term;
        }

        /**
         * Get the operator for this search term.
         * 
         * @return the operator
         */
        public SearchCondition.SearchTermOperator getOperator()
        {
            return operator;
        }
    }

    /**
     * Add a new search term to this context.
     * 
     * @param term a string of search term
     * @param operator the operator for this search term
     */
    public void addSearchTerm( String term, SearchCondition.SearchTermOperator operator )
    {
        // Appends without checking, so duplicate and null terms are kept in the order they were
        // added.
        searchTerms.add( new SearchTerm( term, operator ) );
    }
}
