// Stand-in for the host's com.inet.file.FileCombiner: only the members the help plugin calls.
package com.inet.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;

/**
 * The combined files of one context (e.g. "remotegui"): all registered CombinedFileDescription extensions of that
 * context; descriptions with the same name are joined in order of their priority.
 */
public class FileCombiner {

    private final String context;

    /** @param context the context whose files are combined */
    public FileCombiner( String context ) {
        this.context = context;
    }

    /**
     * @param name the file name, e.g. "helpprinting.css"
     * @return the joined file, or null if no description of this context has the name
     */
    public CombinedFile getCombinedFile( String name ) {
        List<CombinedFileDescription> parts = new ArrayList<>();
        for( CombinedFileDescription d : ServerPluginManager.getInstance().get( CombinedFileDescription.class ) ) {
            if( context.equals( d.getContext() ) && name.equals( d.getName() ) ) {
                parts.add( d );
            }
        }
        if( parts.isEmpty() ) {
            return null;
        }
        parts.sort( Comparator.comparingInt( CombinedFileDescription::getPriority ) );
        CombinedFile result = new CombinedFile( parts.get( 0 ).getFile().getContentType() );
        for( CombinedFileDescription d : parts ) {
            result.parts.addAll( d.getFile().parts );
        }
        return result;
    }

    /** A file joined from resources (and messages), built anew on every read. */
    public static class CombinedFile {

        private final String contentType;

        private final List<Object> parts = new ArrayList<>();

        /** @param contentType the content type, e.g. "text/css; charset=utf-8" */
        public CombinedFile( String contentType ) {
            this.contentType = contentType;
        }

        /**
         * @param contentType the content type
         * @param urls the first parts
         */
        public CombinedFile( String contentType, URL[] urls ) {
            this( contentType );
            parts.addAll( Arrays.asList( urls ) );
        }

        /** @param url a part to append */
        public void add( URL url ) {
            if( url == null ) {
                throw new IllegalArgumentException( "The resource of a combined file does not exist." );
            }
            parts.add( url );
        }

        /**
         * @param clazz the class the name is relative to
         * @param name a resource name relative to the class's package
         */
        public void add( Class<?> clazz, String name ) {
            URL url = clazz.getResource( name );
            if( url == null ) {
                throw new IllegalArgumentException( "The resource " + name + " of " + clazz.getName() + " does not exist." );
            }
            parts.add( url );
        }

        /**
         * Appends the messages, in the language of the current request, as JavaScript: they are merged into the
         * global object {@code i18n} (key to text).
         * @param messages the messages
         */
        public void addMessages( I18nMessages messages ) {
            parts.add( messages );
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * @return the joined content, each part followed by a line break
         * @throws IOException if a part can not be read
         */
        public byte[] getContent() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( Object part : parts ) {
                if( part instanceof URL ) {
                    try( InputStream in = ( (URL)part ).openStream() ) {
                        in.transferTo( out );
                    }
                } else {
                    Map<String, String> msgs = ( (I18nMessages)part ).getMessages( ClientLocale.getThreadLocale() );
                    out.write( ( "var i18n = Object.assign( window.i18n || {}, " + new Gson().toJson( msgs ) + " );" ).getBytes( StandardCharsets.UTF_8 ) );
                }
                out.write( '\n' );
            }
            return out.toByteArray();
        }

        /**
         * @return the joined content as stream
         * @throws IOException if a part can not be read
         */
        public InputStream getStream() throws IOException {
            return new ByteArrayInputStream( getContent() );
        }
    }
}
