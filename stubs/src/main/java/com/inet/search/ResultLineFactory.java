// Stand-in for the host's search engine (context line of a hit): only the members the help plugin calls.
package com.inet.search;

import com.inet.search.index.SearchTagProvider;

/**
 * Builds the context line of a hit from the matched field.
 */
public interface ResultLineFactory {

    /**
     * @param fieldName the tag name of the matched field
     * @param value the excerpt of the field around the match
     * @param provider the tags of the index, may be null
     * @return the line shown to the user
     */
    String createResultLine( String fieldName, String value, SearchTagProvider provider );
}
