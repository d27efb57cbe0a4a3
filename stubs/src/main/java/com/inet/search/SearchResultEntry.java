// Stand-in for the host's search engine (one hit): only the members the help plugin calls.
package com.inet.search;

/**
 * One hit of a search: the id, its score, and the two lines shown to the user (display name and context).
 * The natural order is best first: higher score, then display name.
 *
 * @param <ID> the id type
 */
public class SearchResultEntry<ID> implements Comparable<SearchResultEntry<?>> {

    private final ID id;
    private final int score;
    private String displayName = "";
    private String secondResultLine = "";

    /**
     * @param id the found id
     * @param score the summed weights of the matched tags
     */
    public SearchResultEntry( ID id, int score ) {
        this.id = id;
        this.score = score;
    }

    /** @return the found id */
    public ID getId() {
        return id;
    }

    /** @param displayName the name shown as first line */
    public void setDisplayName( String displayName ) {
        this.displayName = displayName == null ? "" : displayName;
    }

    /** @return the first line: the display name */
    public String getFirstResultLine() {
        return displayName;
    }

    /** @return the second line: the context of the match */
    public String getSecondResultLine() {
        return secondResultLine;
    }

    /** @param line the context of the match */
    public void setSecondResultLine( String line ) {
        this.secondResultLine = line == null ? "" : line;
    }

    @Override
    public int compareTo( SearchResultEntry<?> other ) {
        int cmp = Integer.compare( other.score, score );
        return cmp != 0 ? cmp : displayName.compareToIgnoreCase( other.displayName );
    }
}
