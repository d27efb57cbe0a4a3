// Stand-in for the host's com.inet.plugin.fs.VirtualFile: only the members the help plugin calls.
package com.inet.plugin.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/** A file given by its content stream, or backed by a real file that is opened anew on every read. */
public class VirtualFile extends ResourceFile {

    private final String name;

    private final long lastModified;

    private final long length;

    private InputStream content;

    /**
     * @param name the file name
     * @param lastModified time of last change
     * @param content the content, read once
     * @param length the length in bytes
     */
    public VirtualFile( String name, long lastModified, InputStream content, long length ) {
        super( null );
        this.name = name;
        this.lastModified = lastModified;
        this.content = content;
        this.length = length;
    }

    /** @param file a real file */
    public VirtualFile( File file ) {
        super( file );
        this.name = file.getName();
        this.lastModified = file.lastModified();
        this.length = file.length();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public boolean exists() {
        return getFile() != null ? getFile().exists() : content != null;
    }

    @Override
    public boolean isDirectory() {
        return getFile() != null && getFile().isDirectory();
    }

    @Override
    public String getAbsolutePath() {
        return getFile() != null ? getFile().getAbsolutePath() : name;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        if( getFile() != null ) {
            return super.getInputStream();
        }
        if( content == null ) {
            throw new FileNotFoundException( name );
        }
        InputStream in = content;
        content = null;
        return in;
    }

    @Override
    public URL getURL() throws MalformedURLException {
        return getFile() != null ? super.getURL() : new URL( "file://virtual-resource-file/" + name );
    }
}
