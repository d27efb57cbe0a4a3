/*
 * Lets a URL be opened as a connection whose input is the stream held by its StreamUrlHandler;
 * connect only sets the flag, and getInputStream returns that same stream on every call, or throws
 * FileNotFoundException when the handler holds none.
 */
package com.inet.help.content.processing.osslicenses;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.Nonnull;

/**
 * A connection to pipe an InputStream
 */
class StreamUrlConnection extends URLConnection {

  final StreamUrlHandler handler;

  StreamUrlConnection( StreamUrlHandler handler, URL url ) {
    super( url );
    this.handler = handler;
  }

  @Override
  public void connect() throws IOException {
    connected = true;
  }

  @Override
  @Nonnull
  public InputStream getInputStream() throws FileNotFoundException {
    if( handler.stream == null ) {
      throw new FileNotFoundException();
    }
    return handler.stream;
  }
}
