// Stand-in for the host's com.inet.shared.utils.Version: only the members the help plugin calls.
package com.inet.shared.utils;

/** A version "major.minor.build"; missing or non-numeric parts count as 0. */
public class Version {

    private final int[] parts = new int[3];

    /** @param version e.g. "26.10.216" */
    public Version( String version ) {
        String[] split = version.split( "\\." );
        for( int i = 0; i < parts.length && i < split.length; i++ ) {
            try {
                parts[i] = Integer.parseInt( split[i].replaceAll( "\\D.*", "" ) );
            } catch( NumberFormatException e ) {
                parts[i] = 0;
            }
        }
    }

    public int getMajor() {
        return parts[0];
    }

    public int getMinor() {
        return parts[1];
    }

    public int getBuild() {
        return parts[2];
    }

    @Override
    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
