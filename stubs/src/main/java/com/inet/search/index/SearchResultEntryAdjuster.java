// Stand-in for the host's search engine (display lines of a hit): only the members the help plugin calls.
package com.inet.search.index;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the display name of a hit (by the {@link DisplayNameCustomizer}) and its context line: an excerpt of the
 * highest weighted field (not part of the display name) that contains a search term, around the first match; if no
 * such field matched, the start of the highest weighted one.
 */
public class SearchResultEntryAdjuster {

    private static final Pattern WORD = Pattern.compile( "[\\p{L}\\p{N}]+" );
    private static final int BEFORE = 60, LENGTH = 160;

    private final ResultLineFactory lineFactory;
    private final DisplayNameCustomizer customizer;
    private final SearchTagProvider tags;
    private final List<SearchCondition> conditions = new ArrayList<>();

    /**
     * @param lineFactory builds the context line
     * @param customizer chooses the display name
     * @param tags the tags of the index
     * @param expression the search expression whose conditions are looked for
     */
    public SearchResultEntryAdjuster( ResultLineFactory lineFactory, DisplayNameCustomizer customizer,
                                      SearchTagProvider tags, SearchExpression expression ) {
        this.lineFactory = lineFactory;
        this.customizer = customizer;
        this.tags = tags;
        collect( expression );
    }

    private void collect( SearchExpression expression ) {
        if( expression instanceof SearchCondition ) {
            conditions.add( (SearchCondition)expression );
        } else if( expression instanceof AndSearchExpression ) {
            ( (AndSearchExpression)expression ).forEach( this::collect );
        }
    }

    /**
     * @param entry the hit
     * @param fields the field values of the hit by tag name
     */
    public void processEntry( SearchResultEntry<?> entry, Map<String, Object> fields ) {
        DisplayNameWithListOfIncludedFields name = customizer.getDisplayNameAndListOfIncludedFieldsFor( tags, fields );
        entry.setDisplayName( name.getDisplayName() );

        List<SearchTag> candidates = new ArrayList<>();
        fields.forEach( ( field, value ) -> {
            SearchTag tag = tags.getTag( field );
            if( tag != null && value != null && !value.toString().isEmpty() && !name.getIncludedFields().contains( field ) ) {
                candidates.add( tag );
            }
        } );
        candidates.sort( Comparator.comparingInt( SearchTag::getWeight ).reversed() );
        for( SearchTag tag : candidates ) {
            String value = fields.get( tag.getTag() ).toString();
            int pos = firstMatch( tag, value );
            if( pos >= 0 ) {
                entry.setSecondResultLine( lineFactory.createResultLine( tag.getTag(), excerpt( value, pos ), tags ) );
                return;
            }
        }
        if( !candidates.isEmpty() ) {
            String value = fields.get( candidates.get( 0 ).getTag() ).toString();
            entry.setSecondResultLine( lineFactory.createResultLine( candidates.get( 0 ).getTag(), excerpt( value, 0 ), tags ) );
        }
    }

    /**
     * @return the position of the first word of the value that matches a condition, or -1
     */
    private int firstMatch( SearchTag tag, String value ) {
        Matcher m = WORD.matcher( value );
        while( m.find() ) {
            for( String token : tag.getTokenizer().tokens( m.group(), 1 ) ) {
                for( SearchCondition condition : conditions ) {
                    Object term = condition.getRightOperand();
                    for( String termToken : tag.getTokenizer().tokens( term == null ? null : term.toString(), 1 ) ) {
                        if( condition.getOperator().matches( token, termToken ) ) {
                            return m.start();
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * @return about {@link #LENGTH} characters around the position, cut at spaces, with "…" where text is left out
     */
    private static String excerpt( String value, int pos ) {
        int start = Math.max( 0, pos - BEFORE );
        if( start > 0 ) {
            int space = value.indexOf( ' ', start );
            start = space < 0 || space >= pos ? start : space + 1;
        }
        int end = Math.min( value.length(), start + LENGTH );
        if( end < value.length() ) {
            int space = value.lastIndexOf( ' ', end );
            end = space > pos ? space : end;
        }
        return ( start > 0 ? "…" : "" ) + value.substring( start, end ).trim() + ( end < value.length() ? "…" : "" );
    }
}
