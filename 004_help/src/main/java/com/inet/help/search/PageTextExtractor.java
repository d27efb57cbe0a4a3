/*
 * Converts HTML into plain text by streaming it through a ParserDelegator whose callback appends
 * text to one buffer, turning block elements, table rows, BR and HR into line breaks, list items
 * into "* " lines and table cells into space-separated values, while dropping text inside TITLE
 * and STYLE. The flags lineStart, afterBlockEnd and pendingSpace are shared across the callbacks
 * so that adjacent blocks yield one newline, not several. A positive length limit stops parsing by
 * throwing TruncationException, but extractText passes -1, so no limit applies there.
 */
package com.inet.help.search;

import com.inet.editor.parser.ParserDelegator;
import com.inet.help.HelpServerPlugin;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class helps to import HTML files and extract the pure text.
 *
 */
public class PageTextExtractor {

    /**
     * When this exception is thrown then the extraction was finished.
     */
    @SuppressWarnings("serial")
    private static class TruncationException extends RuntimeException {

        @Override
        public void printStackTrace() {
            // no stack trace if thrown - it is normal behavior
        }
    }

    /**
     * Extract text from an HTML string. <br>
     *
     * @param htmlLoad a HTML string or null.
     * @return the text from the given HTML string, without tags.
     */
    public static String extractText( String htmlLoad ) {
        // A null input yields an empty string without parsing, so callers such as CacheEntry never
        // get null back.
        if( htmlLoad == null ) {
            return "";
        }

        StringReader sr = new StringReader( htmlLoad );
        TextExtractCallback callback = new TextExtractCallback( htmlLoad, -1 );
        // A parse IOException is only logged, and whatever text was collected up to that point is
        // still returned.
        try {
            new ParserDelegator().parse( sr, callback, true );
        } catch( IOException e ) {
            HelpServerPlugin.LOGGER.error( e );
        }

        return callback.buffer.toString();
    }

    /**
     * Extract text from an html string.
     *
     */
    private static class TextExtractCallback extends HTMLEditorKit.ParserCallback {

        private final String source;

        private final StringBuffer buffer = new StringBuffer();

        /**
         * True from a TITLE or STYLE start tag until its end tag, so the head title and CSS never
         * reach the extracted text.
         */
        private boolean skipText;

        /**
         * if a blank should be added after the next character is added. This is necessary to support non breaking
         * blanks after a newline.
         */
        private boolean pendingSpace = false;
        private boolean afterBlockEnd = false; // used to prevent multiple linefeeds
        private boolean lineStart = false; // used to prevent multiple linefeeds

        /**
         * Block and TABLE start tags at or before this position add no newline, so the output
         * never begins with an empty line.
         */
        private int bodyStart = 0;

        /**
         * Zero or negative means no limit.
         */
        private int maxLength;

        /**
         * {@code true} if the processing was stopped because of the length limit.
         */
        @SuppressWarnings("unused")
        private boolean truncated = false;

        /**
         * @param source the HTML source
         * @param limit the maximal length of the extracted text of if -1 then no limit
         */
        public TextExtractCallback( String source, int limit ) {
            this.source = source;
            maxLength = limit;
        }

        @Override
        public void handleError( String msg, int pos ) {
            // The excerpt spans up to 20 characters on each side, clamped to the source: pos 5 in
            // a 100-character source gives 0 to 25.
            int a = Math.max( 0, pos - 20 );
            int b = Math.min( source.length(), pos + 20 );
            String excerpt = source.substring( a, b );
            HelpServerPlugin.LOGGER.error( msg + "\n" + "at: " + excerpt );
        }

        @Override
        public void handleText( char[] data, int pos ) {
            if( !skipText ) {
                if( pendingSpace ) {
                    buffer.append( ' ' );
                    pendingSpace = false;
                }
                // A lone non-breaking space right after a block start is deferred and emitted as
                // one space before the next text; if the block ends first, pendingSpace is cleared
                // and it is dropped.
                if( data != null && data.length == 1 && data[0] == '\u00a0' && lineStart ) {
                    pendingSpace = true;
                } else if( data != null ) {
                    if( data != null && data.length > 0 ) {
                        for( int i = 0; i < data.length; i++ ) {
                            // Any other non-breaking space is replaced in place by a plain space.
                            if( data[i] == '\u00a0' ) {
                                data[i] = ' ';
                            }
                        }
                    }
                    if( maxLength <= 0 ) {
                        buffer.append( data );
                    } else if( buffer.length() + data.length > maxLength ) {  // NOSONAR
                        if( buffer.length() < maxLength ) {  // NOSONAR
                            buffer.append( data, 0, maxLength - buffer.length() );  // NOSONAR
                        }
                        truncated = true;
                        throw new TruncationException();
                    } else {
                        buffer.append( data );
                    }
                }
            }
            // Any text, even skipped text, ends the line-start and after-block state.
            lineStart = false;
            afterBlockEnd = false;
        }

        @Override
        public void handleStartTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
            if( t == HTML.Tag.BODY ) {
                bodyStart = pos;
                lineStart = true;
            }
            if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3
                || t == HTML.Tag.H4 || t == HTML.Tag.LI || t == HTML.Tag.PRE || t == HTML.Tag.UL
                || t == HTML.Tag.BLOCKQUOTE ) {
                // For "<p>a</p><p>b</p>" the first end tag already wrote '\n' and set
                // afterBlockEnd, so the second start tag adds nothing and the result is "a\nb\n".
                if( !afterBlockEnd && !lineStart && ( pos > bodyStart ) ) {
                    buffer.append( '\n' );
                }
                lineStart = true;
            }
            if( t == HTML.Tag.LI && !skipText ) {
                buffer.append( "* " );
            }
            if( t == HTML.Tag.TABLE && !lineStart && ( pos > bodyStart ) ) {
                buffer.append( '\n' );
            } else if( t == HTML.Tag.TITLE || t == HTML.Tag.STYLE ) {
                skipText = true;
            }
            afterBlockEnd = false;
        }

        @Override
        public void handleEndTag( HTML.Tag t, int pos ) {
            // The old afterBlockEnd decides below whether a newline is written; the new value is
            // stored only at the end, so "</p></div>" writes just one newline.
            boolean afterBlockEndTmp = afterBlockEnd;
            if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3
                || t == HTML.Tag.H4 || t == HTML.Tag.TD || t == HTML.Tag.TH || t == HTML.Tag.LI || t == HTML.Tag.PRE
                || t == HTML.Tag.UL || t == HTML.Tag.BLOCKQUOTE ) {
                pendingSpace = false;
                afterBlockEndTmp = true;
                lineStart = false;
            }
            if( t == HTML.Tag.BODY || t == HTML.Tag.HTML ) {  // NOSONAR
                // ignored because we fully want to append the whole tree
            }
            // A row ends with a newline and each cell with a space, so every table row becomes one
            // line of space-separated cells.
            if( t == HTML.Tag.TR ) {
                buffer.append( '\n' );
            }
            if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3
                || t == HTML.Tag.H4 || t == HTML.Tag.LI ) {
                if( !afterBlockEnd ) {
                    buffer.append( '\n' );
                }
            } else if( t == HTML.Tag.TD || t == HTML.Tag.TH ) {
                buffer.append( ' ' );
            } else if( t == HTML.Tag.TITLE || t == HTML.Tag.STYLE ) {
                skipText = false;
            }

            afterBlockEnd = afterBlockEndTmp;
        }

        @Override
        public void handleSimpleTag( HTML.Tag t, MutableAttributeSet a, int pos ) {
            if( t == HTML.Tag.HR ) {
                try {
                    int last = buffer.length();
                    // The rule always starts on its own line, with no extra newline when the
                    // buffer is empty or already ends in one.
                    if( last > 0 && buffer.charAt( last - 1 ) != '\n' ) {
                        buffer.append( '\n' );
                    }
                    buffer.append( "________________________________\n" );
                } catch( Exception ex ) {
                    if( HelpServerPlugin.LOGGER.isWarning() ) {
                        HelpServerPlugin.LOGGER.warn( ex.getMessage() );
                    }
                }
            } else if( t == HTML.Tag.BR ) {
                buffer.append( '\n' );
            }
            // The limit is checked only after appending, so a BR or HR can push the buffer past
            // maxLength before parsing stops.
            if( maxLength > 0 && buffer.length() > maxLength ) {
                truncated = true;
                throw new TruncationException();
            }
            lineStart = false;
            afterBlockEnd = false;
        }
    }
}
