// Stand-in for the host's search engine (tags of an index): only the members the help plugin calls.
package com.inet.search.index;

import com.inet.search.SearchTag;

/**
 * Gives the tags of an index by name.
 */
public interface SearchTagProvider {

    /**
     * @param name the tag name
     * @return the tag or null if there is none of this name
     */
    SearchTag getTag( String name );
}
