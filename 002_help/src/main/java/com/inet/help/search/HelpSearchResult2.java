package com.inet.help.search;

import com.inet.help.model.InternalHelpPage;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Value object containing all data of a search result.
 */
public class HelpSearchResult2
{

  private SearchResult<InternalHelpPage> result;

  /**
   * Filled by addCondition in call order. getConditions returns this list itself, so callers can
   * change it.
   */
  private List<Condition> conditions = new ArrayList<>();

  /**
   * @param result raw search result
   */
  public HelpSearchResult2( SearchResult<InternalHelpPage> result )
  {
    this.result = result;
  }

  /**
   * @return the result
   */
  public SearchResult<InternalHelpPage> getResult()
  {
    return result;
  }

  /**
   * @return the conditions
   */
  public List<Condition> getConditions()
  {
    return conditions;
  }

  /**
   * A search term with its operator.
   */
  public class Condition
  {
    private String term;

    private SearchCondition.SearchTermOperator operator;

    /**
     * @param term the search term
     * @param operator the operator of the term
     */
    public Condition( String term, SearchCondition.SearchTermOperator operator )
    {
      this.term = term;
      this.operator = operator;
    }

    /**
     * @return the term
     */
    public String getTerm()
    {
      return term;
    }

    /**
     * @return the operator
     */
    public SearchCondition.SearchTermOperator getOperator()
    {
      return operator;
    }
  }

  /**
   * @param term the search term
   * @param operator the operator of the term
   */
  public void addCondition( String term, SearchCondition.SearchTermOperator operator )
  {
    // Condition is a non-static inner class, so each one keeps a reference to this result.
    conditions.add( new Condition( term, operator ) );
  }

}
