/*
 * Turns HTML into plain text by running the Swing HTML parser over the string with a callback that
 * appends text to a buffer. The callback drops title and style content and tracks block starts and
 * ends, so block tags become single line breaks. List items get a "* " prefix, table cells end
 * with a space, table rows end with a line break, and non-breaking spaces become plain spaces. A
 * positive length limit stops the parse by throwing TruncationException; toPlainText passes -1, so
 * it never truncates.
 */
package com.inet.help.search;

import com.inet.help.HelpServerPlugin;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML.Tag;
import javax.swing.text.html.HTMLEditorKit.ParserCallback;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Extractor of plain text from HTML.
 *
 */
public class HtmlTextExtractor
{
    /**
     * callback
     */
    private static class TextExtractorCallback extends ParserCallback
    {

        private final StringBuffer buffer = new StringBuffer();

        /**
         * True from a TITLE or STYLE start tag until its end tag; text seen meanwhile is not
         * written.
         */
        private boolean inHeadElement;

        /**
         * Set when a lone non-breaking space at a block start is skipped, so one space is written
         * before the next text; block end tags clear it.
         */
        private boolean pendingSpace = false;
        /**
         * True right after a block end tag, so that a following block start or end does not add a
         * second line break.
         */
        private boolean afterBlock = false;
        /**
         * True after BODY or a block start tag until text or a simple tag arrives, which keeps
         * leading breaks out of a block.
         */
        private boolean atBlockStart = false;
        /**
         * Parser position of the BODY start tag; block and table tags at or before it add no line
         * break.
         */
        private int bodyPos = 0;

        /**
         * Zero or below means no limit.
         */
        private int maxLength;

        private boolean truncated = false;

        public TextExtractorCallback( final int maxLength )
        {
            this.maxLength = maxLength;
        }

        /* (non-Javadoc)
         * @see ParserCallback#handleText(char[], int)
         */
        @Override
        public void handleText( char[] data, int pos )
        {
            if( !this.inHeadElement )
            {
                if( pendingSpace )
                {
                    buffer.append( ' ' );
                    pendingSpace = false;
                }
                if( data != null && data.length == 1 && data[0] == '\u00A0' && atBlockStart )
                {
                    // if &nbsp appears at start of line then type it as regular whitespace and skip it.
                    pendingSpace = true;
                }
                else
                {
                    if( data != null && data.length > 0 )
                    {
                        for( int i = 0; i < data.length; i++ )
                        {
                            // Non-breaking spaces are replaced in place in the parser's array
                            // before appending.
                            if( data[i] == '\u00A0' )
                            {
                                data[i] = ' ';
                            }
                        }
                    }
                    if( maxLength <= 0 )
                    {
                        buffer.append( data );
                    }
                    else
                    {
                        // Example: maxLength 10, buffer length 8 and data length 5 give 13 > 10,
                        // so only the first 2 chars are appended, the buffer reaches 10, and
                        // parsing stops.
                        if( ( buffer.length() + data.length ) > maxLength )
                        {
                            if( buffer.length() < maxLength )
                            {
                                buffer.append( data, 0, maxLength - buffer.length() );
                            }
                            truncated = true;
                            throw new TruncationException();
                        }
                        buffer.append( data );
                    }
                }
            }
            // Any text event, even inside title or style, clears both block flags.
            atBlockStart = false;
            afterBlock = false;
        }

        /* (non-Javadoc)
         * @see ParserCallback#handleStartTag(Tag, MutableAttributeSet, int)
         */
        @Override
        public void handleStartTag( Tag tag, MutableAttributeSet attr, int pos )
        {
            if( tag == Tag.BODY )
            {
                bodyPos = pos;
                atBlockStart = true;
            }
            if( tag == Tag.P || //
                tag == Tag.DIV || //
                tag == Tag.H1 || //
                tag == Tag.H2 || //
                tag == Tag.H3 || //
                tag == Tag.H4 || //
                tag == Tag.LI || //
                tag == Tag.PRE || //
                tag == Tag.UL || //
                tag == Tag.BLOCKQUOTE )
            {
                // Adds a break only when the previous tag was not a block end, which already wrote
                // one, when not at a block start, and only after BODY began.
                if( !this.afterBlock && !atBlockStart && pos > bodyPos )
                {
                    // new lines but not at the start
                    this.buffer.append( '\n' );
                }
                atBlockStart = true;
            }
            if( tag == Tag.LI && !this.inHeadElement )
            {
                buffer.append( '*' ).append( ' ' );
            }
            if( tag == Tag.TABLE && !atBlockStart && pos > bodyPos )
            {
                // new line
                this.buffer.append( '\n' );
            }
            else if( tag == Tag.TITLE || tag == Tag.STYLE )
            {
                this.inHeadElement = true;
            }
            afterBlock = false;
        }

        /* (non-Javadoc)
         * @see ParserCallback#handleEndTag(Tag, int)
         */
        @Override
        public void handleEndTag( Tag tag, int pos )
        {
            // The local copy holds the new value, while this.afterBlock keeps the previous one for
            // the check below. Closing </p></div> in a row therefore writes one line break, not
            // two.
            boolean afterBlock = this.afterBlock;
            if( tag == Tag.P || //
                tag == Tag.DIV || //
                tag == Tag.H1 || //
                tag == Tag.H2 || //
                tag == Tag.H3 || //
                tag == Tag.H4 || //
                tag == Tag.TD || //
                tag == Tag.TH || //
                tag == Tag.LI || //
                tag == Tag.PRE || //
                tag == Tag.UL || //
                tag == Tag.BLOCKQUOTE )
            {
                pendingSpace = false;
                afterBlock = true;
                atBlockStart = false;
            }
            if( tag == Tag.BODY || tag == Tag.HTML )
            {
                // ignore at end
            }
            else
            {
                if( tag == Tag.TR )
                {
                    buffer.append( '\n' );
                }
                if( tag == Tag.P || //
                    tag == Tag.DIV || //
                    tag == Tag.H1 || //
                    tag == Tag.H2 || //
                    tag == Tag.H3 || //
                    tag == Tag.H4 || //
                    tag == Tag.LI )
                {
                    if( !this.afterBlock )
                    {
                        buffer.append( '\n' );
                    }
                }
                else if( tag == Tag.TD || tag == Tag.TH )
                {
                    buffer.append( ' ' );
                }
                else if( tag == Tag.TITLE || tag == Tag.STYLE )
                {
                    this.inHeadElement = false;
                }
            }
            // Written back only at the end, so the break check above saw the state before this
            // tag.
            this.afterBlock = afterBlock;
        }

        /* (non-Javadoc)
         * @see ParserCallback#handleSimpleTag(Tag, MutableAttributeSet, int)
         */
        @Override
        public void handleSimpleTag( Tag tag, MutableAttributeSet attr, int pos )
        {
            if( tag == Tag.HR )
            {
                try
                {
                    int length = buffer.length();
                    // A horizontal rule starts on its own line and is drawn as a line of 32
                    // underscores.
                    if( length > 0 && buffer.charAt( length - 1 ) != '\n' )
                    {
                        buffer.append( '\n' );
                    }
                    buffer.append( "________________________________" ).append( '\n' );
                }
                catch( Exception e )
                {
                    if( HelpServerPlugin.LOGGER.isWarning() )
                    {
                        HelpServerPlugin.LOGGER.warn( e.getMessage() );
                    }
                }
            }
            else if( tag == Tag.BR )
            {
                buffer.append( '\n' );
            }
            // Checked after appending, so when this throws the buffer may already be longer than
            // maxLength.
            if( maxLength > 0 && buffer.length() > maxLength )
            {
                truncated = true;
                throw new TruncationException();
            }
            atBlockStart = false;
            afterBlock = false;
        }

    }

    /**
     * Converts the given HTML to plain text.
     *
     * @param text the HTML text, may be <code>null</code>
     * @return the plain text, empty if the text is <code>null</code>
     */
    public static String toPlainText( final String text )
    {
        // Null input gives an empty string without parsing.
        if( text == null )
        {
            return "";
        }
        StringReader reader = new StringReader( text );
        TextExtractorCallback editorKitCallback = new TextExtractorCallback( -1 );
        try
        {
            // The true argument makes the parser ignore any charset declaration inside the HTML.
            new ParserDelegator().parse( reader, editorKitCallback, true );
        }
        catch( IOException e )
        {
            // On an IOException the error is logged and whatever text was collected so far is
            // returned.
            HelpServerPlugin.LOGGER.error( e );
        }
        return editorKitCallback.buffer.toString();
    }

    /**
     * Exception for ending the processing.
     *
     */
    private static class TruncationException extends RuntimeException
    {
        /**
         * @see java.lang.Throwable#printStackTrace()
         */
        @Override
        public void printStackTrace()
        {
            // do nothing
        }
    }

}
