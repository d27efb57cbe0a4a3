// Stand-in for the host's remote GUI string argument: only the members the help plugin calls.
package com.inet.remote.gui.shared.model;

/**
 * A string wrapped in a JSON object: {"data":"..."}.
 */
public class StringWrapped {

    private String data;

    /**
     * @param data the string
     */
    public StringWrapped( String data ) {
        this.data = data;
    }

    /**
     * @return the string
     */
    public String getData() {
        return data;
    }
}
