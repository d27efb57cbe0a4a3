package com.inet.help.search;

import com.inet.help.model.InternalHelpPage;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used for
 * {@link HelpSearchManager#search(String, java.util.Locale)}. It
 * stores the result itself and some more information about the search request.
 */
public class HelpSearchResult2
{
  /**
   * A search term provided by a users query.
   */
  public class SearchTerm
  {
    /**
     * SearchTerm is a non-static inner class, so each term keeps a reference to its
     * HelpSearchResult2.
     */
    private String value;

    private SearchTermOperator operator;

    public SearchTerm( String value,
                       SearchTermOperator operator )
    {
      this.value = value;
      this.operator = operator;
    }

    public String getValue()
    {
      return value;
    }

    public SearchTermOperator getOperator()
    {
      return operator;
    }
  }

  /**
   * Part of the {@link SearchResult} for the back end call.
   */
  private SearchResult<InternalHelpPage> result;

  /**
   * The search terms provided by the user.
   */
  private List<SearchTerm> terms = new ArrayList<>();

  /**
   * Creates a new result.
   *
   * @param result The search result of the back end call.
   */
  public HelpSearchResult2( SearchResult<InternalHelpPage> result )
  {
    // The result is stored as given, without a null check.
    this.result = result;
  }

  /**
   * The search result of the back end call.
   *
   * @return the value
   */
  public SearchResult<InternalHelpPage> getResult()
  {
    return result;
  }

  /**
   * The search terms provided by the users query.
   *
   * @return the terms
   */
  public List<SearchTerm> getTerms()
  {
    // Returns the live list, so changes by the caller change this result.
    return terms;
  }

  /**
   * Adds a new search term to the result.
   *
   * @param value The value of the term.
   * @param operator The operator used to combine terms.
   */
  public void addTerm( String value,
                       SearchTermOperator operator )
  {
    // Terms keep the order in which they were added, and duplicates are kept.
    terms.add( new SearchTerm( value, operator ) );
  }
}
