/*
 * Resolves help resource URLs to content from the help registry. openConnection refuses any path
 * containing "..", looks the path up with HelpRegistry.findResource, and returns a connection
 * opened on the resource it finds. A refused or unknown path raises FileNotFoundException naming
 * that path.
 */
package com.inet.help.print;

import com.inet.help.HelpRegistry;
import com.inet.help.HelpServerPlugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.annotation.SuppressFBWarnings;

public class HelpUrlStreamHandler extends URLStreamHandler {

    private HelpRegistry helpRepository;

    public HelpUrlStreamHandler(HelpRegistry helpRepository) {
        this.helpRepository = helpRepository;
    }

    @Override
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Path is validated")
    protected URLConnection openConnection(URL url) throws IOException {
        // getFile includes any query string, so the query becomes part of the lookup.
        String path = url.getFile();

        // We do not accept parent paths
        if (path.contains("..")) {
            HelpServerPlugin.LOGGER.error("Invalid help resource: " +url);
            throw new FileNotFoundException(path);
        }

        URL resource = helpRepository.findResource(path);
        if (resource == null) {
            throw new FileNotFoundException(path);
        }

        return resource.openConnection();
    }

}
