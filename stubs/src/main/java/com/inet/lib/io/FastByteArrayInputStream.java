// Stand-in for the host's com.inet.lib.io.FastByteArrayInputStream: only the members the help plugin calls.
package com.inet.lib.io;

import java.io.ByteArrayInputStream;

/** An unsynchronized-in-spirit byte array input stream. */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    /** @param data the bytes to read */
    public FastByteArrayInputStream( byte[] data ) {
        super( data );
    }
}
