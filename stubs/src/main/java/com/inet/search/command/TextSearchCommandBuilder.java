// Stand-in for the host's search engine (parser of the user's query text): only the members the help plugin calls.
package com.inet.search.command;

import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.SearchTagProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the text a user typed into a {@link SearchCommand}: one condition per word, all of which must match.
 * A word is compared with "contains"; a word written as {@code =word} or inside double quotes must equal
 * an indexed token.
 */
public class TextSearchCommandBuilder {

    private static final Pattern PART = Pattern.compile( "(=?)\"([^\"]*)\"?|(=?)([^\\s\"]+)" );

    private final String text;

    /**
     * @param engine the index the command is meant for
     * @param text the text the user typed
     */
    public TextSearchCommandBuilder( SearchTagProvider engine, String text ) {
        this.text = text == null ? "" : text;
    }

    /**
     * @param locale the user's locale; the word split does not depend on it
     * @return the command
     */
    public SearchCommand build( Locale locale ) {
        List<SearchExpression> conditions = new ArrayList<>();
        Matcher m = PART.matcher( text );
        while( m.find() ) {
            boolean quoted = m.group( 2 ) != null;
            boolean equals = quoted || !m.group( 3 ).isEmpty();
            String words = quoted ? m.group( 2 ) : m.group( 4 );
            for( String word : words.split( "[^\\p{L}\\p{N}]+" ) ) {
                if( !word.isEmpty() ) {
                    conditions.add( new SearchCondition( equals ? SearchTermOperator.Equals : SearchTermOperator.Contains, word ) );
                }
            }
        }
        return new SearchCommand( conditions );
    }
}
