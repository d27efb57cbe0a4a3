// Stand-in for the host's search tokenizer: only the members the help plugin calls.
package com.inet.search.tokenizers;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Splits a text into words (runs of letters and digits) and normalizes them to lower case.
 */
public class TextSearchTokenizer {

    /** the shared instance */
    public static final TextSearchTokenizer DEFAULT = new TextSearchTokenizer();

    /**
     * @param text the text, may be null
     * @param minLength words shorter than this are dropped
     * @return the distinct tokens in the order of their first occurrence
     */
    public Set<String> tokens( String text, int minLength ) {
        Set<String> tokens = new LinkedHashSet<>();
        if( text != null ) {
            for( String word : text.split( "[^\\p{L}\\p{N}]+" ) ) {
                if( word.length() >= Math.max( 1, minLength ) ) {
                    tokens.add( normalize( word ) );
                }
            }
        }
        return tokens;
    }

    /**
     * @param word a word
     * @return the word as it is stored in the index
     */
    protected String normalize( String word ) {
        return word.toLowerCase( Locale.ROOT );
    }
}
