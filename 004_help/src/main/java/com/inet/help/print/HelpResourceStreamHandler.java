/*
 * Opens URLs for this handler by looking up their file part through the HelpManager passed to the
 * constructor. openConnection rejects paths that IOFunctions flags as traversal with a
 * FileNotFoundException. Otherwise it returns the found resource's own connection, or an empty one
 * when the resource is missing, so a report reading the URL gets no content instead of an error.
 */
package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;
import com.inet.lib.util.IOFunctions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.annotation.SuppressFBWarnings;

/**
 * Stream handler to read resources from the {@link HelpManager}.
 */
public class HelpResourceStreamHandler extends URLStreamHandler
{
    /**
     * The Resource provider to read files from.
     */
    private HelpManager helpProvider;

    /**
     * Create a new help stream handler to read resources from.
     * 
     * @param helpProvider the provider with the resource
     */
    public HelpResourceStreamHandler( HelpManager helpProvider )
    {
        this.helpProvider = helpProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Path is validated" )
    protected URLConnection openConnection( URL u ) throws IOException
    {
        // getFile includes any query string, so the query becomes part of the name looked up.
        String path = u.getFile();
        if( IOFunctions.isPathTraversal( path ) )
        {
            HelpServerPlugin.LOGGER.error( "Invalid help resource: " + u );
            throw new FileNotFoundException( path );
        }
        URL url = helpProvider.findResource( path );
        if( url == null )
        {
            HelpServerPlugin.LOGGER.warn( "The resource does not exist, but it is OK to return empty content here: " + u );
            // Connect does nothing, the length is zero, the stream is empty, and header 0 reports
            // a 200 status line, so callers that check an HTTP-style status treat the missing
            // resource as an empty success.
            return new URLConnection( u )
            {

                @Override
                public void connect()
                {
                    // do nothing
                }

                @Override
                public InputStream getInputStream()
                {
                    return InputStream.nullInputStream();
                }

                @Override
                public int getContentLength()
                {
                    return 0;
                }

                @Override
                public String getHeaderField( int n )
                {
                    return n == 0 ? "HTTP/1.1 200 OK" : null; //$NON-NLS-1$
                }
            };
        }

        // Delegates to the resource URL's own handler for its protocol.
        return url.openConnection();
    }
}
