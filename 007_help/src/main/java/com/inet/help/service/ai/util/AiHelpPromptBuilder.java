package com.inet.help.service.ai.util;

import com.inet.help.service.ai.model.AiHelpSearchSource;
import com.inet.lib.util.StringFunctions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the prompt for the AI provider from the question and matching sources.
 */
public class AiHelpPromptBuilder {

  /**
   * Build the prompt for the AI.
   *
   * @param question          user question
   * @param sources           matching sources
   * @param extraInstructions optional extra instructions
   * @return prompt text
   */
  public @Nonnull String buildPrompt( @Nonnull String question, @Nonnull List<AiHelpSearchSource> sources,
                                      @Nullable String extraInstructions ) {
    StringBuilder prompt = new StringBuilder();
    prompt.append( "You are an assistant for the help center. Use only the provided sources.\n" );
    prompt.append( "Answer the question concisely and include links using markdown [title](url).\n" );
    prompt.append( "If the sources do not contain the answer, say so. Provide your answer as a bullet list of important points.\n" );
    // Null or blank extra instructions add nothing. Otherwise they are trimmed and placed between
    // the fixed rules and the question.
    if( extraInstructions != null && !extraInstructions.trim().isEmpty() ) {
      prompt.append( "\n" ).append( extraInstructions.trim() ).append( "\n" );
    }
    prompt.append( "\nQuestion: " ).append( question ).append( "\n\n" );
    prompt.append( "Sources:\n" );
    // Sources are numbered from 1 in list order, e.g. "1) Title: Login". An empty list leaves only
    // the "Sources:" header.
    int index = 1;
    for( AiHelpSearchSource source : sources ) {
      prompt.append( index++ ).append( ") Title: " ).append( source.getTitle() ).append( "\n" );
      prompt.append( "URL: " ).append( source.getUrl() ).append( "\n" );
      // The snippet line is left out when the snippet is null or empty.
      if( !StringFunctions.isEmpty( source.getSnippet() ) ) {
        prompt.append( "Snippet: " ).append( source.getSnippet() ).append( "\n" );
      }
      prompt.append( "\n" );
    }
    return prompt.toString();
  }
}
