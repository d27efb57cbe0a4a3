// Stand-in for the host's com.inet.lib.util.IOFunctions: only the members the help plugin calls.
package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** Stream and path helpers. */
public class IOFunctions {

    private IOFunctions() {
    }

    /**
     * Copies all data; neither stream is closed.
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
    }

    /**
     * Reads the whole stream (not closed).
     * @param in the source
     * @param charset the encoding
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readString( InputStream in, Charset charset ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo( out );
        return new String( out.toByteArray(), charset );
    }

    /**
     * @param path a relative path or file name
     * @return whether it may leave its folder: a ".." segment (also with '\' or percent-encoded) or a NUL character
     */
    public static boolean isPathTraversal( String path ) {
        if( path == null ) {
            return false;
        }
        String p = path.replace( '\\', '/' ).replaceAll( "(?i)%2e", "." ).replaceAll( "(?i)%2f|%5c", "/" );
        if( p.indexOf( '\0' ) >= 0 || p.toLowerCase().contains( "%00" ) ) {
            return true;
        }
        for( String segment : p.split( "/" ) ) {
            if( segment.equals( ".." ) ) {
                return true;
            }
        }
        return false;
    }
}
