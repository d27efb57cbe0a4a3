/*
 * Wraps a plugin VirtualFile and exposes its content through a URL that needs no real file. Name,
 * date, content stream and length are copied at construction. getURL opens the content once,
 * wrapping files whose names do not end in `.html` between `<pre>` and `</pre>` so they show as
 * preformatted text. The URL's handler returns that one stream on each getInputStream, so the
 * content can be read only once per URL.
 */
package com.inet.help.content.processing.osslicenses;

import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.plugin.fs.VirtualFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

class VirtualLicenseFile extends VirtualFile
{

    /**
     * @param fileToWrap the file whose name, date, content and length are used
     * @throws FileNotFoundException if the content of the file cannot be read
     */
    public VirtualLicenseFile( VirtualFile fileToWrap ) throws FileNotFoundException
    {
        // The wrapped file's stream is taken here, so construction fails with
        // FileNotFoundException if it cannot be read.
        super( fileToWrap.getName(), fileToWrap.lastModified(), fileToWrap.getInputStream(), fileToWrap.length() );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    @SuppressWarnings("resource")
    public URL getURL() throws MalformedURLException
    {
        InputStream is;
        try
        {
            if( !getName().endsWith( ".html" ) )
            {
                List<InputStream> streamList = Arrays.asList( new InputStream[]{new FastByteArrayInputStream( "<pre>".getBytes() ), getInputStream(), new FastByteArrayInputStream( "</pre>".getBytes() )} );
                is = new SequenceInputStream( Collections.enumeration( streamList ) );
            }
            else
            {
                is = getInputStream();
            }
        }
        catch( FileNotFoundException e )
        {
            // If the content cannot be opened, no URL is returned.
            return null;
        }
        return new URL( new URL( "file://virtual-resource-file/" ), getName(), new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection( URL u ) throws IOException
            {
                return new URLConnection( u )
                {

                    @Override
                    public void connect() throws IOException
                    {
                        // Nothing to open; the stream already exists.
                        connected = true;
                    }

                    @Override
                    @Nonnull
                    public InputStream getInputStream() throws FileNotFoundException
                    {
                        // A null stream is reported as a missing file.
                        if( is == null )
                        {
                            throw new FileNotFoundException();
                        }
                        return is;
                    }
                };
            }
        } );
    }

}
