// Stand-in for the host's report engine: only the members the help plugin calls.
package com.inet.report;

/**
 * A field showing the result of a formula <code>function({column})</code> (HTML), whose relative links are resolved
 * against the base URL.
 */
public class FieldElement extends Element
{
    private final String function;

    private final String column;

    private String baseUrl;

    FieldElement( String function, String column )
    {
        super( FIELD );
        this.function = function;
        this.column = column;
    }

    public void setBaseUrl( String baseUrl )
    {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * @return the name of the formula function, called with the column value and the engine
     */
    public String getFunction()
    {
        return function;
    }

    public String getColumn()
    {
        return column;
    }
}
