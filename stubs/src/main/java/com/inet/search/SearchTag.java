// Stand-in for the host's search engine (tag of an indexed field): only the members the help plugin calls.
package com.inet.search;

import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.function.Supplier;

/**
 * A field of the indexed entries: its name, the tokenizer for its values and its weight in the ranking.
 */
public class SearchTag {

    private final String tag;
    private final TextSearchTokenizer tokenizer;
    private final int weight;
    private final Supplier<String> displayName;

    /**
     * @param tag the field name, equal to the key in the cache entries
     * @param tokenizer splits the values into tokens
     * @param weight added to the score of an entry for each search term found in this field
     * @param displayName supplies the name shown to the user
     */
    public SearchTag( String tag, TextSearchTokenizer tokenizer, int weight, Supplier<String> displayName ) {
        this.tag = tag;
        this.tokenizer = tokenizer;
        this.weight = weight;
        this.displayName = displayName;
    }

    /** @return the field name */
    public String getTag() {
        return tag;
    }

    /** @return the name shown to the user */
    public String getDisplayName() {
        return displayName == null ? tag : displayName.get();
    }

    /**
     * @param value a stored value of this field
     * @return the value as shown to the user
     */
    public String getDisplayValue( String value ) {
        return value;
    }

    /** @return the tokenizer of this field */
    public TextSearchTokenizer getTokenizer() {
        return tokenizer;
    }

    /** @return the ranking weight */
    public int getWeight() {
        return weight;
    }
}
