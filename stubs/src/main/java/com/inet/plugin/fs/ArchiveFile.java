// Stand-in for the host's com.inet.plugin.fs.ArchiveFile: only the members the help plugin calls.
package com.inet.plugin.fs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Walks the entries of a zip/jar file, or the files of a folder (names relative to it, '/' separated). */
public class ArchiveFile implements Closeable {

    private ZipInputStream zip;

    private Iterator<String> names;

    /**
     * @param file a zip file or folder
     * @throws IOException if it can not be read
     */
    public ArchiveFile( File file ) throws IOException {
        if( file.isDirectory() ) {
            Path root = file.toPath();
            try( Stream<Path> walk = Files.walk( root ) ) {
                names = walk.filter( Files::isRegularFile ).map( p -> root.relativize( p ).toString().replace( File.separatorChar, '/' ) )
                            .sorted().collect( Collectors.toList() ).iterator();
            }
        } else {
            zip = new ZipInputStream( new FileInputStream( file ) );
        }
    }

    /**
     * @return the next entry, null at the end
     * @throws IOException if reading fails
     */
    public ZipEntry getNextEntry() throws IOException {
        if( zip != null ) {
            return zip.getNextEntry();
        }
        return names.hasNext() ? new ZipEntry( names.next() ) : null;
    }

    @Override
    public void close() throws IOException {
        if( zip != null ) {
            zip.close();
        }
    }
}
