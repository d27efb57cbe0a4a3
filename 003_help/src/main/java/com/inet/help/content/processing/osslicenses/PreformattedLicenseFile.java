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

/**
 * A {@link VirtualFile} that provides plain text license files wrapped in pre tags.
 */
class PreformattedLicenseFile extends VirtualFile
{

  /**
   * @param source underlying file
   * @throws FileNotFoundException if the content of the source is not available
   */
  public PreformattedLicenseFile(VirtualFile source) throws FileNotFoundException
  {
    // The source content is handed to the base class. getInputStream below adds the pre tags on
    // top of it.
    super(source.getName(), source.lastModified(), source.getInputStream(), source.length());
  }

  @Override
  @Nonnull
  public URL getURL() throws MalformedURLException
  {
    // serve the content of this file through a virtual url backed by its stream
    InputStream licenseStream;
    // If this file has no content stream, the URL of the base class is returned instead.
    try
    {
      licenseStream = getInputStream();
    }
    catch (FileNotFoundException e)
    {
      return super.getURL();
    }
    // The URL is resolved against a fixed virtual base, so its path ends with the file name.
    // Opening it yields the stream taken above, already wrapped by getInputStream.
    return new URL(new URL("file://virtual-resource-file/"), getName(), new URLStreamHandler()
    {

      @Override
      protected URLConnection openConnection(URL url) throws IOException
      {
        return new URLConnection(url)
        {
          @Override
          public void connect() throws IOException
          {
            // There is nothing to connect to because the content is already held.
            connected = true;
          }

          @Override
          @Nonnull
          public InputStream getInputStream() throws FileNotFoundException
          {
            if (licenseStream == null)
            {
              throw new FileNotFoundException();
            }
            return licenseStream;
          }
        };
      }
    });
  }

  @Override
  @Nonnull
  public InputStream getInputStream() throws FileNotFoundException
  {
    // A file named "a.html" is passed through unchanged. A file named "LICENSE.txt" is sent as
    // "<pre>", then its content, then "</pre>".
    if (getName().endsWith(".html"))
    {
      return super.getInputStream(); // already formatted, pass on
    }
    else
    {
      List<InputStream> list = Arrays.asList(new FastByteArrayInputStream("<pre>".getBytes()), //
                                             super.getInputStream(), //
                                             new FastByteArrayInputStream("</pre>".getBytes()));
      return new SequenceInputStream(Collections.enumeration(list)); // wrap plain text files in pre tags for correct formatting
    }
  }
}
