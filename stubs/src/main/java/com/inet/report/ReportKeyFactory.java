// Stand-in for the host's report engine: only the members the help plugin calls.
package com.inet.report;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Picks the report properties that identify a report (and its cache entry) out of request or print properties.
 */
public class ReportKeyFactory
{
    /** The report properties this stand-in knows; all others (e.g. "method") are not part of a report key. */
    private static final List<String> RELEVANT = List.of( "report", "export_fmt", "locale", "timezone", "hash", "filename", "disposition" );

    /**
     * @param props properties of a report request
     * @return the relevant ones
     */
    public static Properties getRelevantProperties( Properties props )
    {
        Properties relevant = new Properties();
        for( String name : props.stringPropertyNames() )
        {
            if( RELEVANT.contains( name ) )
            {
                relevant.setProperty( name, props.getProperty( name ) );
            }
        }
        return relevant;
    }

    /**
     * @param props properties of a report
     * @return the relevant properties as URL query, in the order the properties give them
     */
    public static String getRelevantParamsNoSort( Properties props )
    {
        Properties relevant = getRelevantProperties( props );
        return relevant.stringPropertyNames().stream()
                       .map( n -> URLEncoder.encode( n, StandardCharsets.UTF_8 ) + "=" + URLEncoder.encode( relevant.getProperty( n ), StandardCharsets.UTF_8 ) )
                       .collect( Collectors.joining( "&" ) );
    }
}
