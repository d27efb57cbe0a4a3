package com.inet.help.search;

import com.inet.plugin.help.HelpPage;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * container for search result set
 * </p>
 */
public class SearchResultSet
{

    /**
     * the search result set
     */
    private SearchResult<HelpPage> results;

    /**
     * the tokens in search result set
     */
    private List<SearchToken> tokens;

    /**
     * <p>
     * constructor
     * </p>
     * 
     * @param result search result
     */
    public SearchResultSet( SearchResult<HelpPage> result )
    {
        // Tokens start empty; HelpSearchEngine.search adds them after construction.
        this.tokens = new ArrayList<>();
        this.results = result;
    }

    /**
     * <p>
     * provides search result
     * </p>
     * 
     * @return the results
     */
    public SearchResult<HelpPage> getResult()
    {
        // The result is returned as given to the constructor, without any null check.
        return this.results;
    }

    /**
     * <p>
     * provides the search tokens in order of occurrence in search string
     * </p>
     * 
     * @return the tokens
     */
    public List<SearchToken> getTokens()
    {
        // This is the live list, not a copy, so changes made by callers affect this set.
        return this.tokens;
    }

    /**
     * <p>
     * structure to hold a token string and search type
     * </p>
     */
    public class SearchToken
    {
        /**
         * the token string
         */
        private String token;

        /**
         * the search type
         */
        private SearchTermOperator operator;

        /**
         * <p>
         * constructor
         * </p>
         * 
         * @param token the token string (and term operator)
         * @param operator the search type
         */
        public SearchToken( String token, SearchTermOperator operator )
        {
            this.token = token;
            this.operator = operator;
        }

        /**
         * <p>
         * provides the token string
         * </p>
         * 
         * @return the token as it occurred in search string
         */
        public String getToken()
        {
            return this.token;
        }

        /**
         * <p>
         * provides the search type
         * </p>
         * 
         * @return the operator (if any)
         */
        public SearchTermOperator getOperator()
        {
            return this.operator;
        }
    }

    /**
     * <p>
     * adds a token with its search type
     * </p>
     * 
     * @param token the token string
     * @param operator the search type
     */
    public void addToken( String token, SearchTermOperator operator )
    {
        // Duplicates are kept, so a term given twice yields two tokens in order of addition.
        this.tokens.add( new SearchToken( token, operator ) );
    }
}
