/*
 * Holds one InputStream and hands out a StreamUrlConnection for any URL it opens, so every
 * connection made through this handler reads that same stream.
 */
package com.inet.help.content.processing.osslicenses;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A handler to pipe an InputStream
 */
class StreamUrlHandler extends URLStreamHandler {

  final InputStream stream;

  StreamUrlHandler( LicenseListProcessor parent, InputStream stream ) {
    this.stream = stream;
  }

  @Override
  protected URLConnection openConnection( URL u ) throws IOException {
    return new StreamUrlConnection( this, u );
  }
}
