// Stand-in for the host's com.inet.plugin.help.HelpProvider: only the members the help plugin calls.
package com.inet.plugin.help;

import java.net.URL;

/** Supplies a help set (the books of a plugin). Providers sort by priority, the lowest first. */
public interface HelpProvider extends Comparable<HelpProvider> {

    /** @return the URL of the root .hs file, or null */
    URL getHelpSet();

    /** @return a description of where the help set is, for log messages */
    String getHelpSetPath();

    /** @return the path prefix of the page URLs, with leading and trailing "/" */
    String getHelpPackage();

    /**
     * @param page a page of this provider
     * @return whether the current user may see the page
     */
    boolean isVisible( HelpPage page );

    /** @return the priority, lower wins */
    int getPriority();

    @Override
    default int compareTo( HelpProvider other ) {
        return Integer.compare( getPriority(), other.getPriority() );
    }
}
