// Stand-in for the host's report engine: only the members the help plugin calls.
package com.inet.report;

/**
 * An element of a report section.
 */
public class Element
{
    /** Type of a field element. */
    public static final int FIELD = 36;

    private final int type;

    protected Element( int type )
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
