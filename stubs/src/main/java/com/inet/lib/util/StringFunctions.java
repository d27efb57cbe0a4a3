// Stand-in for the host's com.inet.lib.util.StringFunctions: only the members the help plugin calls.
package com.inet.lib.util;

/** String helpers. */
public class StringFunctions {

    private StringFunctions() {
    }

    /**
     * @param str a string
     * @return whether it is null or has no characters
     */
    public static boolean isEmpty( String str ) {
        return str == null || str.isEmpty();
    }

    /**
     * Escapes the HTML special characters &amp; &lt; &gt; " and '.
     * @param str a string, may be null
     * @return the escaped string ("" for null)
     */
    public static String encodeHTML( String str ) {
        if( str == null ) {
            return "";
        }
        StringBuilder sb = new StringBuilder( str.length() + 16 );
        for( int i = 0; i < str.length(); i++ ) {
            char c = str.charAt( i );
            switch( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                case '"': sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" ); break;
                default: sb.append( c );
            }
        }
        return sb.toString();
    }
}
