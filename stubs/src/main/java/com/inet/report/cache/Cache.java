// Stand-in for the host's report cache: only the members the help plugin calls.
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportKeyFactory;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of prepared report engines, kept under the relevant report properties.
 */
public class Cache
{
    private static final Cache CACHE = new Cache();

    private final Map<ReportCacheKey, Engine> engines = new ConcurrentHashMap<>();

    public static Cache getCache()
    {
        return CACHE;
    }

    /**
     * @return the checker that keeps the properties relevant for a report key
     */
    public static PropertiesChecker getPropertiesChecker()
    {
        return ReportKeyFactory::getRelevantProperties;
    }

    /**
     * @param props the report properties
     * @param checker selects the properties that form the key
     * @param request the request (not used by this stand-in)
     * @return the key
     */
    public ReportCacheKey createKey( Properties props, PropertiesChecker checker, HttpServletRequest request )
    {
        return new ReportCacheKey( checker.check( props ) );
    }

    public boolean exists( ReportCacheKey key )
    {
        return engines.containsKey( key );
    }

    public void addEngine( Engine engine, ReportCacheKey key )
    {
        engines.put( key, engine );
    }

    /**
     * @param key the key
     * @return the cached engine or null
     */
    public Engine getEngine( ReportCacheKey key )
    {
        return engines.get( key );
    }

    /**
     * Selects the properties that form a report key.
     */
    public interface PropertiesChecker
    {
        Properties check( Properties props );
    }
}
