package com.inet.help.print;

import com.inet.annotations.JsonData;

/**
 * Argument of the "print" service: the key of the help page to print, optionally extended by "/" and a key extension
 * (e.g. "02c/#code"). No key prints the whole help.
 */
@JsonData
public class HelpPrintRequest
{
    private String helpKey;

    /**
     * @return the key of the page to print, or null
     */
    public String getHelpKey()
    {
        return helpKey;
    }
}
