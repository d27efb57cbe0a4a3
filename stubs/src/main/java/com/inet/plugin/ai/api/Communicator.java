// Stand-in for the host's AI plugin API: only the members the help plugin calls.
// The provider behind it is a plain stand-in, no language model: it computes its answer from the prompt it is sent.
package com.inet.plugin.ai.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs AI requests against the stand-in provider. A query-expansion prompt ("... Query: question") is answered
 * with search terms taken from the question, one per line. An answer prompt ("Question: ..." and numbered
 * "Sources:") is answered with a short Markdown bullet list built from the sources: per source a link and the
 * sentence of its snippet that shares most words with the question.
 */
public class Communicator {

    private static final Set<String> STOP_WORDS = Set.of( "the", "and", "for", "are", "how", "can", "does", "what", "which", "who",
                    "why", "when", "where", "with", "into", "from", "this", "that", "there", "have", "has", "you", "your",
                    "not", "was", "were", "will", "would", "should", "could", "about", "any", "all", "get", "use", "its",
                    "der", "die", "das", "und", "wie", "ich", "ein", "eine", "einen", "mit", "von", "kann", "wird",
                    "ist", "sind", "den", "dem", "des", "auf", "für", "nicht" );

    private static final Pattern MAX_TERMS = Pattern.compile( "up to (\\d+)" );

    private static final Pattern SOURCE = Pattern.compile( "(?m)^\\d+\\) Title: (.*)\\nURL: (.*)\\n(?:Snippet: ([\\s\\S]*?))?(?=\\n\\d+\\) Title: |\\s*\\z)" );

    private final String name;

    /**
     * @param name the display name of the provider
     */
    public Communicator( String name ) {
        this.name = name;
    }

    /**
     * Runs a simple request and hands the response to the handler (synchronously).
     * @param id the request type id
     * @param prompt the prompt
     * @param handler receives the response
     */
    public void runRequest( String id, String prompt, ResponseHandler handler ) {
        handler.handle( answer( prompt ) );
    }

    /**
     * Runs a request. When it asks for streaming and has a stream handler, the answer goes out line by line as
     * chunks first; the final response always carries the whole text.
     * @param request the request
     */
    public void runRequest( AIRequest request ) {
        AIResponse response = answer( request.getPrompt() );
        if( response.getErrorText() == null && request.isStreaming() && request.getStreamHandler() != null ) {
            for( String line : response.getResponseText().split( "(?<=\n)" ) ) {
                request.getStreamHandler().accept( new StreamChunk( line ) );
            }
        }
        request.getHandler().handle( response );
    }

    private AIResponse answer( String prompt ) {
        if( prompt == null ) {
            return new AIResponse( null, "Provider '" + name + "': empty prompt" );
        }
        int question = prompt.indexOf( "\nQuestion: " );
        int sources = prompt.indexOf( "\nSources:\n" );
        if( question >= 0 && sources > question ) {
            String q = prompt.substring( question + 11, prompt.indexOf( '\n', question + 11 ) ).trim();
            return new AIResponse( answerFromSources( q, prompt.substring( sources + 10 ) ), null );
        }
        int query = prompt.lastIndexOf( "Query: " );
        if( query >= 0 ) {
            Matcher max = MAX_TERMS.matcher( prompt );
            int maxTerms = max.find() ? Integer.parseInt( max.group( 1 ) ) : 5;
            List<String> terms = words( prompt.substring( query + 7 ) );
            return new AIResponse( String.join( "\n", terms.subList( 0, Math.min( maxTerms, terms.size() ) ) ), null );
        }
        return new AIResponse( null, "Provider '" + name + "' cannot answer this prompt" );
    }

    private static String answerFromSources( String question, String sourceBlock ) {
        List<String> words = words( question );
        StringBuilder md = new StringBuilder();
        Matcher m = SOURCE.matcher( sourceBlock );
        int count = 0;
        while( m.find() && count < 5 ) {
            String snippet = m.group( 3 ) == null ? "" : m.group( 3 ).trim();
            String best = "";
            int bestScore = -1;
            for( String sentence : snippet.split( "(?<=[.!?])\\s+|\\n+" ) ) {
                sentence = sentence.replaceFirst( "^\\s*[*\\-•]\\s+", "" ).trim();
                if( sentence.equalsIgnoreCase( m.group( 1 ).trim() ) ) {
                    continue; // the page's heading
                }
                // words shared with the question (by a crude stem), ties go to the longer sentence
                int score = Math.min( sentence.length(), 200 );
                String lower = sentence.toLowerCase( Locale.ROOT );
                for( String word : words ) {
                    String stem = word.length() > 6 ? word.substring( 0, 6 ) : word.length() > 3 && word.endsWith( "s" ) ? word.substring( 0, word.length() - 1 ) : word;
                    score += lower.contains( stem ) ? 1000 : 0;
                }
                if( score > bestScore && !sentence.isEmpty() ) {
                    best = sentence;
                    bestScore = score;
                }
            }
            if( best.length() > 200 ) {
                best = best.substring( 0, 200 ) + "…";
            }
            md.append( "- [" ).append( m.group( 1 ).replace( "]", "\\]" ) ).append( "](" ).append( m.group( 2 ).trim() ).append( ")" );
            md.append( best.isEmpty() ? "" : ": " + best ).append( '\n' );
            count++;
        }
        if( count == 0 ) {
            return "- The help pages do not answer \"" + question + "\".\n";
        }
        return md.toString();
    }

    private static List<String> words( String text ) {
        Set<String> words = new LinkedHashSet<>();
        for( String word : text.toLowerCase( Locale.ROOT ).split( "[^\\p{L}\\p{N}]+" ) ) {
            if( word.length() > 2 && !STOP_WORDS.contains( word ) ) {
                words.add( word );
            }
        }
        return new ArrayList<>( words );
    }
}
