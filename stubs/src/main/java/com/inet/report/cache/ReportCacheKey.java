// Stand-in for the host's report cache: only the members the help plugin calls.
package com.inet.report.cache;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Key of a cached report: its relevant properties.
 */
public class ReportCacheKey
{
    private final Map<String, String> properties = new TreeMap<>();

    ReportCacheKey( Properties relevant )
    {
        relevant.stringPropertyNames().forEach( n -> properties.put( n, relevant.getProperty( n ) ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ReportCacheKey && properties.equals( ((ReportCacheKey)obj).properties );
    }

    @Override
    public int hashCode()
    {
        return properties.hashCode();
    }

    @Override
    public String toString()
    {
        return "ReportCacheKey" + properties;
    }
}
