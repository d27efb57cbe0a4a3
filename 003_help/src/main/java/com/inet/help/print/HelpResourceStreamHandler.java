package com.inet.help.print;

import com.inet.help.HelpManager;
import com.inet.help.HelpServerPlugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.annotation.SuppressFBWarnings;

/**
 * Creates a connection to a help resource.
 * <p>
 * This protocol is used in the printing feature of the help.
 *
 */
public class HelpResourceStreamHandler extends URLStreamHandler {

    private HelpManager helpProvider;

    /**
     * @param helpProvider needed to discover the resources.
     */
    public HelpResourceStreamHandler(HelpManager helpProvider) {
        super();
        this.helpProvider = helpProvider;
    }

    @SuppressFBWarnings(value = {"URLCONNECTION_SSRF_FD"}, justification = "Path is validated")
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // getFile includes the query string, so ".." is rejected there too.
        String urlPath = url.getFile();
        // Any path containing "..", even inside a file name such as "a..png", is refused.
        if( urlPath.contains( ".."))
        {
            // do not allow .. because this would be a security violation
            HelpServerPlugin.LOGGER.error("Invalid help resource: " + url);
            throw new FileNotFoundException( urlPath );
        }
        
        URL resourceURL;
        // Only resources the help provider knows are opened. An unknown path ends in
        // FileNotFoundException, as a refused path does.
        resourceURL = helpProvider.findResource( urlPath );
        if( resourceURL == null )
        {
            throw new FileNotFoundException( urlPath );
        }
        return resourceURL.openConnection();
    }
}
