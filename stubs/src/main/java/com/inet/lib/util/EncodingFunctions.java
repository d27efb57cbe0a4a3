// Stand-in for the host's com.inet.lib.util.EncodingFunctions: only the members the help plugin calls.
package com.inet.lib.util;

import java.nio.charset.StandardCharsets;

/** Encoding helpers. */
public class EncodingFunctions {

    private EncodingFunctions() {
    }

    /**
     * Percent-encodes a URL path as UTF-8: all but the unreserved characters (RFC 3986), the sub-delimiters, ':',
     * '@' and '/' are encoded.
     * @param path the path
     * @return the encoded path
     */
    public static String encodeUrlPath( String path ) {
        StringBuilder sb = new StringBuilder();
        for( byte b : path.getBytes( StandardCharsets.UTF_8 ) ) {
            char c = (char)( b & 0xFF );
            if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || "-._~!$&'()*+,;=:@/".indexOf( c ) >= 0 ) {
                sb.append( c );
            } else {
                sb.append( '%' ).append( Character.toUpperCase( Character.forDigit( ( b >> 4 ) & 0xF, 16 ) ) )
                  .append( Character.toUpperCase( Character.forDigit( b & 0xF, 16 ) ) );
            }
        }
        return sb.toString();
    }
}
