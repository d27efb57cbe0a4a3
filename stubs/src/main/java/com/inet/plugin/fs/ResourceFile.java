// Stand-in for the host's com.inet.plugin.fs.ResourceFile: only the members the help plugin calls.
package com.inet.plugin.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/** A file or folder of the installation; a plain wrapper of java.io.File. */
public class ResourceFile {

    private final File file;

    /** @param file the file */
    public ResourceFile( File file ) {
        this.file = file;
    }

    /** @return the wrapped file (null for a purely virtual file) */
    public File getFile() {
        return file;
    }

    /** @return the file name */
    public String getName() {
        return file.getName();
    }

    /** @return the absolute path */
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    /** @return whether the file exists */
    public boolean exists() {
        return file.exists();
    }

    /** @return whether it is a folder */
    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** @return the time of the last change in milliseconds */
    public long lastModified() {
        return file.lastModified();
    }

    /** @return the length in bytes */
    public long length() {
        return file.length();
    }

    /**
     * @param name a name or relative path
     * @return the child of this folder (it need not exist)
     */
    public ResourceFile createChild( String name ) {
        return new ResourceFile( new File( file, name ) );
    }

    /** @return the children of this folder, empty if it is no folder */
    public ResourceFile[] listFiles() {
        File[] files = file.listFiles();
        if( files == null ) {
            return new ResourceFile[0];
        }
        ResourceFile[] result = new ResourceFile[files.length];
        for( int i = 0; i < files.length; i++ ) {
            result[i] = new ResourceFile( files[i] );
        }
        return result;
    }

    /**
     * @return the content
     * @throws FileNotFoundException if the file can not be read
     */
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream( file );
    }

    /**
     * @return the URL of the file
     * @throws MalformedURLException never for a real file
     */
    public URL getURL() throws MalformedURLException {
        return file.toURI().toURL();
    }

    /**
     * @return the entries of this archive (zip or jar file) or of this folder
     * @throws IOException if it can not be read
     */
    public ArchiveFile createArchiveFile() throws IOException {
        return new ArchiveFile( file );
    }

    @Override
    public String toString() {
        return String.valueOf( file );
    }
}
