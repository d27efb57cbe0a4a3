package com.inet.help.service.ai.util;

import com.inet.help.HelpAdmin;
import com.inet.help.HelpServerPlugin;
import com.inet.help.api.utils.HelpPageFunctions;
import com.inet.help.model.InternalHelpPage;
import com.inet.help.search.HelpContentText;
import com.inet.help.service.ai.model.AiHelpSearchSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Performs help page searches for AI answers.
 */
public class AiHelpSearcher {

  private final HelpAdmin helpPageService;

  /**
   * Create a new help searcher.
   *
   * @param helpPageService the help page service
   */
  public AiHelpSearcher( @Nonnull HelpAdmin helpPageService ) {
    this.helpPageService = helpPageService;
  }

  /**
   * Search help pages for the provided queries and collect unique sources.
   *
   * @param locale  locale to search in
   * @param queries search queries (ranked)
   * @param limit   max number of sources
   * @return list of search sources
   */
  public @Nonnull List<AiHelpSearchSource> search( @Nonnull Locale locale, @Nonnull List<String> queries,
                                                   int limit ) {
    // Results are keyed by page key, so a page found by several queries is listed once, at its
    // first rank. Insertion order keeps the rank order.
    LinkedHashMap<String, AiHelpSearchSource> results = new LinkedHashMap<>();
    int rank = 0;
    for( String query : queries ) {
      // Each query asks only for the slots still free. A limit of 0 or less returns an empty list
      // without searching.
      int remaining = limit - results.size();
      if( remaining <= 0 ) {
        break;
      }
      try {
        List< InternalHelpPage > searchResult = helpPageService.search( locale, query, remaining );
        for( InternalHelpPage page : searchResult ) {
          if( results.containsKey( page.getKey() ) ) {
            continue;
          }
          String title = helpPageService.getPageTitle( page );
          String snippet = HelpContentText.toSnippet( helpPageService.getHelpPageContent( locale, page.getKey() ) );
          String url = HelpPageFunctions.sanitizedHelpPageURL( title, page.getKey() );
          // The rank counts across all queries and grows only for added pages, so ranks run 0 to
          // n-1 without gaps.
          results.put( page.getKey(), new AiHelpSearchSource( title, page.getKey(), url, snippet, rank++ ) );
          if( results.size() >= limit ) {
            break;
          }
        }
      } catch( RuntimeException e ) {
        // log single query failures and continue with the next query
        HelpServerPlugin.LOGGER.warn( "AI help search failed for query \"" + query + "\"", e );
      }
    }
    return new ArrayList<>( results.values() );
  }
}
