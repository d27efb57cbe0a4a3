// Stand-in for the host's URL protocol registry: only the members the help plugin calls.
package com.inet.lib.io;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes URLs of plugin protocols (e.g. "helpref:") resolvable in the whole JVM. The JVM's URL stream handler factory is
 * set once; it answers each registered protocol with a handler that hands on to the handler registered last.
 */
public class URLProtocolManager
{
    private static final Map<String, URLStreamHandler> HANDLERS = new ConcurrentHashMap<>();

    private static boolean factorySet;

    /**
     * Registers (or replaces) the handler of a protocol.
     * 
     * @param protocol the protocol, e.g. "helpref"
     * @param handler the handler
     */
    public static synchronized void register( String protocol, URLStreamHandler handler )
    {
        HANDLERS.put( protocol, handler );
        if( !factorySet )
        {
            URL.setURLStreamHandlerFactory( p -> HANDLERS.containsKey( p ) ? new Delegate( p ) : null );
            factorySet = true;
        }
    }

    /**
     * The handler the JVM keeps for a protocol; it hands each connection on to the currently registered handler.
     */
    private static class Delegate extends URLStreamHandler
    {
        private final String protocol;

        Delegate( String protocol )
        {
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection( URL u ) throws IOException
        {
            return new URL( null, u.toExternalForm(), HANDLERS.get( protocol ) ).openConnection();
        }
    }
}
