// Stand-in for the host's HTML parser: only the members the help plugin calls (the JDK's Swing HTML parser).
package com.inet.editor.parser;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;

/**
 * HTML parser of the host; the stand-in is the JDK's {@link javax.swing.text.html.parser.ParserDelegator}. The JDK
 * parser knows only HTML 3.2 and reports every newer attribute (class, id, lang…) as an error; those reports are not
 * handed on, everything else is.
 */
public class ParserDelegator extends javax.swing.text.html.parser.ParserDelegator {

    @Override
    public void parse( Reader r, ParserCallback cb, boolean ignoreCharSet ) throws IOException {
        super.parse( r, new ParserCallback() {
            @Override
            public void flush() throws javax.swing.text.BadLocationException {
                cb.flush();
            }

            @Override
            public void handleText( char[] data, int pos ) {
                cb.handleText( data, pos );
            }

            @Override
            public void handleComment( char[] data, int pos ) {
                cb.handleComment( data, pos );
            }

            @Override
            public void handleStartTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
                cb.handleStartTag( t, a, pos );
            }

            @Override
            public void handleEndTag( HTML.Tag t, int pos ) {
                cb.handleEndTag( t, pos );
            }

            @Override
            public void handleSimpleTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
                cb.handleSimpleTag( t, a, pos );
            }

            @Override
            public void handleEndOfLineString( String eol ) {
                cb.handleEndOfLineString( eol );
            }
        }, ignoreCharSet );
    }
}
