// Stand-in for the host's search engine (display name of a hit): only the members the help plugin calls.
package com.inet.search;

import com.inet.search.index.SearchTagProvider;

import java.util.Map;

/**
 * Chooses the display name of a hit from its field values.
 */
public interface DisplayNameCustomizer {

    /**
     * @param tagProvider the tags of the index
     * @param entry the field values of the hit by tag name
     * @return the display name and the fields it is made of (these are not repeated in the context line)
     */
    DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor( SearchTagProvider tagProvider,
                                                                                  Map<String, Object> entry );
}
