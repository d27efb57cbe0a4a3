// Stand-in for the host's report engine: only the members the help plugin calls.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of a report area, holding elements.
 */
public class Section
{
    private final List<Element> elements = new ArrayList<>();

    public List<Element> getElements()
    {
        return elements;
    }
}
