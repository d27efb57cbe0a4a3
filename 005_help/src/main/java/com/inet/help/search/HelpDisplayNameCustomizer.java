package com.inet.help.search;

import com.inet.search.DisplayNameCustomizer;
import com.inet.search.DisplayNameWithListOfIncludedFields;
import com.inet.search.SearchTag;
import com.inet.search.index.SearchTagProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A {@link DisplayNameCustomizer} implementation for the help.
 * Returns the title of the result as display name.
 */
public class HelpDisplayNameCustomizer implements DisplayNameCustomizer {

	/**
	 * In the given entry takes the title to display as DisplayName.
	 *
	 * @param tagProvider to determine the page title. 
	 * @param entry the cache entry to read the title from.
	 * @return an object containing the page title, or an empty one if there is no title tag.
	 */
    @Override
    public DisplayNameWithListOfIncludedFields getDisplayNameAndListOfIncludedFieldsFor(SearchTagProvider tagProvider, Map<String, Object> entry) {

        // The display name comes from the "Title" tag. Without that tag the result has an
        // empty name and no included fields.
        SearchTag titleTag = tagProvider.getTag("Title");
        if (titleTag == null) {
            return new DisplayNameWithListOfIncludedFields("", Collections.emptyList());
        }
        List<String> fields = new ArrayList<>();
        fields.add(titleTag.getTag());
        // The entry must hold a value under the tag name; a missing value throws
        // NullPointerException on toString.
        String title = titleTag.getDisplayValue(entry.get(titleTag.getTag()).toString());
        return new DisplayNameWithListOfIncludedFields(title, fields);
    }
}
