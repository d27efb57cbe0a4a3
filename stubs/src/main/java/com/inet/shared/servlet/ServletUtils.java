// Stand-in for the host's servlet utilities: only the members the help plugin calls.
package com.inet.shared.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.inet.plugin.fs.ResourceFile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ServletUtils {

    /**
     * Sets the Content-Disposition header.
     * @param fileName the file name
     * @param inline true: shown in the browser, false: downloaded as attachment
     */
    public static void setContentDisposition( HttpServletResponse response, String fileName, boolean inline ) {
        String ascii = fileName.replaceAll( "[^\\x20-\\x7e]|[\"\\\\]", "_" );
        String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        response.setHeader( "Content-Disposition", (inline ? "inline" : "attachment") + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded );
    }

    /** Sends the file with a content type after its name, or 404 if it does not exist. */
    public static void sendStaticContent( File file, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        if( file == null || !file.isFile() ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        send( file.getName(), Files.newInputStream( file.toPath() ), response );
    }

    /** Sends the plugin file with a content type after its name, or 404 if it does not exist. */
    public static void sendStaticContent( ResourceFile file, HttpServletRequest request, HttpServletResponse response ) throws IOException {
        if( file == null || !file.exists() ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        send( file.getName(), file.getInputStream(), response );
    }

    private static void send( String name, InputStream data, HttpServletResponse response ) throws IOException {
        String type = URLConnection.guessContentTypeFromName( name );
        response.setContentType( type != null ? type : name.endsWith( ".json" ) ? "application/json" : "text/plain; charset=utf-8" );
        try( InputStream in = data; OutputStream out = response.getOutputStream() ) {
            in.transferTo( out );
        }
    }
}
