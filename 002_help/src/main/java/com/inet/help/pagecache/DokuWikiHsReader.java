package com.inet.help.pagecache;

import com.inet.help.model.HelpSetDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.digester3.Digester;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Eases the parsing of an .hs file. Only used internally by the page cache.
 *
 */
public class DokuWikiHsReader
{

    private String viewName;

    private String tocPath;

    private String mapPath;

    private DokuWikiHsReader()
    {
    }

    /**
     * Read HS file and create HelpSetDescriptor
     *
     * @param hsResource the url of a .hs file with absolute internal links
     * @param pagePackage the URL package to which the helpSet is associated
     * @return HelpSet descriptor with absolute paths to the linked .xml files.
     * @throws HelpLoadException If .hs I/O or parsing went wrong
     */
    public static HelpSetDescriptor readHsFile( final URL hsResource, String pagePackage ) throws HelpLoadException
    {
        Digester digester = new Digester();
        // Every external entity, such as a DTD declared by the .hs file, resolves to empty input.
        // The parse therefore does not depend on reaching that DTD.
        digester.setEntityResolver( new EntityResolver()
        {
            @Override
            public InputSource resolveEntity( String publicId, String systemId ) throws SAXException, IOException
            {
                return new InputSource( new ByteArrayInputStream( new byte[0] ) );
            }
        } );

        DokuWikiHsReader digesterHsRoot = new DokuWikiHsReader();
        // The reader is the stack root, so the rules below call its setters and fill its fields.
        digester.push( digesterHsRoot );

        // Only the location attribute is copied. With several mapref elements, the last one wins.
        digester.addSetProperties( "*/maps/mapref", "location", "mapPath" );
        // Digester calls each method at the end of its element. The view name must therefore come
        // before the view data in the file for setTocPath to see it.
        digester.addCallMethod( "*/view/name", "setViewName", 1 );
        digester.addCallParam( "*/view/name", 0 );
        digester.addCallMethod( "*/view/data", "setTocPath", 1 );
        digester.addCallParam( "*/view/data", 0 );

        try
        {
            digester.parse( hsResource );

            if( digesterHsRoot.getMapPath() != null && digesterHsRoot.getTocPath() != null )
            {
                // Swaps the .hs file name for the map path. For example, ".../help/de/foo.hs" with
                // "map.xml" gives ".../help/de/map.xml".
                URL mapUrl = new URL( hsResource.toExternalForm().replaceAll( "[^/]*\\.hs", digesterHsRoot.getMapPath() ) );
                URL tocUrl = new URL( hsResource.toExternalForm().replaceAll( "[^/]*\\.hs", digesterHsRoot.getTocPath() ) );
                // Adds the ToC file's directory, with its trailing slash, to pagePackage. "pkg/"
                // and "de/toc.xml" give "pkg/de/"; a ToC path without a slash adds nothing.
                String path = pagePackage + digesterHsRoot.getTocPath().substring( 0, digesterHsRoot.getTocPath().lastIndexOf( "/" ) + 1 );
                return new HelpSetDescriptor( tocUrl, mapUrl, path );
            }
        }
        catch( Exception e )
        {
            // Every failure is wrapped with the .hs location as its message, including a malformed
            // resulting URL.
            throw new HelpLoadException( String.valueOf( hsResource ), e );
        }

        // Reached when the file has no mapref or no view named TOC with data.
        throw new HelpLoadException( "Cannot find map.xml or toc.xml for base resource " + hsResource + "!", null );
    }

    /**
     * Get the path to the table of content XML. Only valid after call of {@link #readHsFile(URL, String)}.
     *
     * @return the local XML file
     */
    public String getTocPath()
    {
        return tocPath;
    }

    /**
     * Set the path to the table of content XML. Only valid after call of {@link #readHsFile(URL, String)}.
     *
     * @param path the local XML file
     */
    public void setTocPath( String path )
    {
        // Data of views not named TOC is ignored. If data precedes name, the name of the previous
        // view applies.
        if( "TOC".equals( this.viewName ) )
        {
            this.tocPath = path;
        }
    }

    /**
     * Get the path to the table of mapping page URLs and keys. Only valid after call of {@link #readHsFile(URL, String)}.
     *
     * @return the local XML file
     */
    public String getMapPath()
    {
        return mapPath;
    }

    /**
     * Set the path to the table of mapping page URLs and keys. Only valid after call of {@link #readHsFile(URL, String)}.
     *
     * @param path the local XML file
     */
    public void setMapPath( String path )
    {
        this.mapPath = path;
    }

    /**
     * @param hsView Helpset view (e.g. TOC for toc.xml)
     */
    public void setViewName( String hsView )
    {
        this.viewName = hsView;
    }
}
