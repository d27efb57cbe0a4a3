/*
 * Asks an AI communicator to turn a user question into a few search keywords drawn from the
 * concept vocabulary, each used as a separate help page search. expandQuery builds a prompt around
 * AiHelpConceptLoader's text, sends it through the communicator, bridges the callback into a
 * CompletableFuture and blocks up to a timeout. parseExpansions then cleans the reply into
 * distinct phrases, using splitCandidates when everything came back on one line. When no expansion
 * happens (no communicator, a limit of one or less, an error, a timeout or an empty reply), the
 * caller gets a list holding only the original query.
 */
package com.inet.help.service.ai.util;

import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.api.Communicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Expands a user query into multiple search phrases for help page search.
 */
public class AiQueryExpander {

  /**
   * Wait limit for the AI reply in milliseconds, i.e. ten seconds.
   */
  private static final long TIMEOUT = 10000L;

  /**
   * Create search expansions for the provided query.
   *
   * @param communicator AI communicator, may be null
   * @param query        user query
   * @param maxQueries   max number of search queries to return
   * @param locale       locale for the prompt
   * @return list of expanded queries, or only the original query if no expansion is possible
   */
  public @Nonnull List<@Nonnull String> expandQuery( @Nullable Communicator communicator, @Nonnull String query,
                                                     int maxQueries, @Nonnull Locale locale ) {
    if( communicator == null || maxQueries <= 1 ) {
      return Collections.singletonList( query );
    }
    // At most five phrases are requested even for a larger maxQueries, and the same cap bounds the
    // parsed result.
    int allowed = Math.min( maxQueries, 5 );
    String prompt = buildExpansionPrompt( query, allowed, locale );

    CompletableFuture<String> result = new CompletableFuture<>();
    // The callback may run on another thread; completing the future in both branches lets the
    // blocking get below return as soon as the reply or its error arrives.
    communicator.runRequest( "help-ai-search-expand", prompt, response -> {
      if( response.getErrorText() != null ) {
        result.completeExceptionally( new IOException( response.getErrorText() ) );
      } else {
        result.complete( response.getResponseText() );
      }
    } );
    try {
      // A timeout, an interruption and the IOException wrapping an error text all land in the
      // catch and fall back to the original query.
      String text = result.get( TIMEOUT, TimeUnit.MILLISECONDS );
      return parseExpansions( query, text, allowed );
    } catch( Exception e ) {
      return Collections.singletonList( query );
    }
  }

  private @Nonnull String buildExpansionPrompt( @Nonnull String query, int maxQueries, @Nonnull Locale locale ) {
    return "Generate up to " + maxQueries + " VOCABULARY keywords to search for help pages that " +
           "should answer this query. Return one SINGLE word or phrase per line, no numbering, or extra text. " +
           "To do so, find 1-3 of the following concepts that, if understood, would likely answer the query. " +
           "Then pick and return up to 5 of their most applicable VOCABULARY words/phrases to use - verbatim - " +
           "for searching help pages to answer the query. " +
           "Do NOT include any of CONCEPT NAMEs themselves but only include up to 5 of the VOCABULARY words/phrases.\n" +
           AiHelpConceptLoader.getConcepts( locale.getLanguage() ) +
           "Query: " + query;
  }

  private @Nonnull List<@Nonnull String> parseExpansions( @Nonnull String query, @Nullable String response,
                                                         int maxQueries ) {
    if( StringFunctions.isEmpty( response ) ) {
      return Collections.singletonList( query );
    }
    Objects.requireNonNull( response );
    List<String> lines;
    lines = new ArrayList<>();
    for( String line : response.split( "\\r?\\n" ) ) {
      String trimmed = line.trim();
      if( !trimmed.isEmpty() ) {
        lines.add( trimmed );
      }
    }

    // A single-line reply may still hold several phrases, e.g. "1) mail server 2) inbox"; the
    // split is used only when it yields more than one part.
    if( lines.size() == 1 && maxQueries > 1 ) {
      List<String> split = splitCandidates( lines.get( 0 ) );
      if( split.size() > 1 ) {
        lines = split;
      }
    }

    LinkedHashSet<String> set = new LinkedHashSet<>();
    for( String line : lines ) {
      String trimmed = line.trim();
      if( trimmed.isEmpty() ) {
        continue;
      }
      // Strips a leading number with an optional ")" or "." plus whitespace, then leading dash,
      // asterisk or bullet markers plus whitespace, so "2. - inbox rules" ends as "inbox rules";
      // the set drops duplicates while keeping first-seen order.
      trimmed = trimmed.replaceFirst( "^\\d+[\\).]?\\s+", "" ).trim();
      trimmed = trimmed.replaceFirst( "^[\\-*\u2022]+\\s+", "" ).trim();
      if( !trimmed.isEmpty() ) {
        set.add( trimmed );
      }
      // Checked after each add, so the result stops at maxQueries distinct phrases.
      if( set.size() >= maxQueries ) {
        break;
      }
    }
    return new ArrayList<>( set );
  }

  private @Nonnull List<String> splitCandidates( @Nonnull String line ) {
    List<String> result;
    result = new ArrayList<>();
    // The lookahead split keeps each number with its phrase, so "1) setup 2) mail" gives "1)
    // setup" and "2) mail"; the caller strips the numbers afterwards.
    if( line.matches( ".*\\d+[\\).]\\s+.*" ) ) {
      String[] parts = line.split( "(?=\\d+[\\).]\\s+)" );
      for( String part : parts ) {
        String trimmed = part.trim();
        if( !trimmed.isEmpty() ) {
          result.add( trimmed );
        }
      }
      if( result.size() > 1 ) {
        return result;
      }
      // A single numbered part is not a split, so the comma or semicolon rule gets a try; a line
      // with neither returns an empty list and the caller keeps the original line.
      result.clear();
    }

    if( line.contains( "," ) || line.contains( ";" ) ) {
      String[] parts = line.split( "[,;]" );
      for( String part : parts ) {
        String trimmed = part.trim();
        if( !trimmed.isEmpty() ) {
          result.add( trimmed );
        }
      }
    }
    return result;
  }
}
