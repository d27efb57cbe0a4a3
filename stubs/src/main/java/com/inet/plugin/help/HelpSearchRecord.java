// Stand-in for the host's com.inet.plugin.help.HelpSearchRecord: only the members the help plugin calls.
package com.inet.plugin.help;

/** One hit of a help search: the page key, its first result line (title, may hold highlight HTML) and a second line. */
public class HelpSearchRecord {

    private final String firstLine;

    private final String key;

    private final String secondLine;

    private boolean mayContainHTML;

    /**
     * @param title the page title
     * @param key the page key
     */
    public HelpSearchRecord( String title, String key ) {
        this( title, key, null );
    }

    /**
     * @param firstLine the first result line
     * @param key the page key
     * @param secondLine the second result line, or null
     */
    public HelpSearchRecord( String firstLine, String key, String secondLine ) {
        this.firstLine = firstLine;
        this.key = key;
        this.secondLine = secondLine;
    }

    public String getKey() {
        return key;
    }

    /** @return the title: the first line without HTML tags */
    public String getPageTitle() {
        return firstLine == null ? null : firstLine.replaceAll( "<[^>]*>", "" );
    }

    /** @return the second result line, or null */
    public String getSecondLine() {
        return secondLine;
    }

    /** @return whether the lines may hold HTML */
    public boolean isMayContainHTML() {
        return mayContainHTML;
    }

    public void setMayContainHTML( boolean mayContainHTML ) {
        this.mayContainHTML = mayContainHTML;
    }

    @Override
    public String toString() {
        return key + ": " + firstLine;
    }
}
