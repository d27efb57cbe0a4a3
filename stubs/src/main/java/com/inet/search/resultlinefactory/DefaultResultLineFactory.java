// Stand-in for the host's search engine (context line of a hit): only the members the help plugin calls.
package com.inet.search.resultlinefactory;

import com.inet.search.ResultLineFactory;
import com.inet.search.SearchTag;
import com.inet.search.index.SearchTagProvider;

/**
 * Context line "Field name: excerpt".
 */
public class DefaultResultLineFactory implements ResultLineFactory {

    @Override
    public String createResultLine( String fieldName, String value, SearchTagProvider provider ) {
        return combineFieldNameWithValue( fieldName, value, provider );
    }

    /**
     * @param fieldName the tag name of the matched field
     * @param value the excerpt of the field around the match
     * @param provider the tags of the index, may be null
     * @return the display name of the field, a colon and the value
     */
    protected String combineFieldNameWithValue( String fieldName, String value, SearchTagProvider provider ) {
        SearchTag tag = provider == null ? null : provider.getTag( fieldName );
        return ( tag == null ? fieldName : tag.getDisplayName() ) + ": " + value;
    }
}
