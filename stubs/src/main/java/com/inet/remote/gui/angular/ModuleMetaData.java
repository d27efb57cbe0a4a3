// Stand-in for the host's remote GUI module description: only the members the help plugin calls.
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The page of a module: its template, scripts, name and title, filled in by {@link AngularContentService#serveTemplate}.
 */
public class ModuleMetaData {

    final String path;

    final URL template;

    final List<String> jsPaths = new ArrayList<>();

    String name = "";

    String title = "";

    /**
     * @param path the module path, e.g. "/help"
     * @param template the HTML template
     */
    public ModuleMetaData( String path, URL template ) {
        this.path = path;
        this.template = template;
    }

    /**
     * @param jsPath a script, relative to the module path
     */
    public void addJsPath( String jsPath ) {
        jsPaths.add( jsPath );
    }

    /**
     * @param name the module name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @param title the page title
     */
    public void setTitle( String title ) {
        this.title = title;
    }
}
