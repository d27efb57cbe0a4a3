// Stand-in for the host's com.inet.classloader.BaseLocator: only the members the help plugin calls.
package com.inet.classloader;

import java.io.File;

import com.inet.plugin.fs.ResourceFile;

/** Finds the installation folder: system property {@code inet.install.dir}, default "stubs/install" (relative to the working dir). */
public class BaseLocator {

    private BaseLocator() {
    }

    /** @return the installation folder */
    public static ResourceFile getBaseDirectory() {
        return new ResourceFile( new File( System.getProperty( "inet.install.dir", "stubs/install" ) ).getAbsoluteFile() );
    }
}
