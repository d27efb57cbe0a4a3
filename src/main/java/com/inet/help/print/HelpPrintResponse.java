package com.inet.help.print;

import com.inet.annotations.JsonData;

/**
 * Result of the "print" service: the report parameters that the client passes on to "printCommand" (as URL query),
 * and the title of the printed page.
 */
@JsonData
public class HelpPrintResponse
{
    private String params;

    private String title;

    /**
     * Creates the response.
     * 
     * @param params the report parameters as URL query
     * @param title the title of the printed page, empty if the whole help is printed
     */
    public HelpPrintResponse( String params, String title )
    {
        this.params = params;
        this.title = title;
    }
}
