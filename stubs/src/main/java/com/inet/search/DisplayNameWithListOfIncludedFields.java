// Stand-in for the host's search engine (display name of a hit): only the members the help plugin calls.
package com.inet.search;

import java.util.List;

/**
 * A display name and the fields it is made of.
 */
public class DisplayNameWithListOfIncludedFields {

    private final String displayName;
    private final List<String> includedFields;

    /**
     * @param displayName the display name
     * @param includedFields the tag names the display name is made of
     */
    public DisplayNameWithListOfIncludedFields( String displayName, List<String> includedFields ) {
        this.displayName = displayName;
        this.includedFields = includedFields;
    }

    /** @return the display name */
    public String getDisplayName() {
        return displayName;
    }

    /** @return the tag names the display name is made of */
    public List<String> getIncludedFields() {
        return includedFields;
    }
}
