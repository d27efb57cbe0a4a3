// Stand-in for the host's com.inet.lib.io.FastByteArrayOutputStream: only the members the help plugin calls.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** A byte array output stream whose toString() decodes UTF-8. */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    @Override
    public synchronized String toString() {
        return toString( StandardCharsets.UTF_8 );
    }
}
