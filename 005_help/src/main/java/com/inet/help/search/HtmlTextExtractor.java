/*
 * Turns an HTML string into plain text by running the Swing HTML parser over it and collecting
 * characters in a callback. The parser calls the callback in document order. Block start tags open
 * new lines and list items get a "* " prefix. Text events append characters with non-breaking
 * spaces turned into spaces. End and simple tags add newlines, spaces between cells and a rule
 * line for HR. The flags atBlockStart, afterBlockEnd and pendingSpace are shared across these
 * callbacks and keep nested or empty blocks from producing repeated blank lines, and text inside
 * TITLE and STYLE is dropped.
 */
package com.inet.help.search;

import com.inet.help.HelpServerPlugin;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * This class can convert html string to text.
 */
public class HtmlTextExtractor
{

    /**
     * Extracts text from the passed HTML string.
     * 
     * @param content The HTML string to parse.
     * @return The extracted text without html tags.
     */
    public static String toPlainText( String content )
    {
        if( content == null )
        {
            // Null input yields an empty string, not null.
            return "";
        }
        StringReader reader = new StringReader( content );

        // -1 disables the length limit, so the stop exception is never thrown on this path.
        TextExtractingCallback callback = new TextExtractingCallback( -1 );
        try
        {
            // The true flag tells the parser to ignore any charset declared in the markup, since
            // the reader already supplies characters.
            new ParserDelegator().parse( reader, callback, true );
        }
        catch( IOException e )
        {
            // A parse failure is only logged; whatever text was gathered before it is still
            // returned.
            HelpServerPlugin.LOGGER.error( e );
        }

        return callback.text.toString();
    }

    /**
     * Parser callback that collects the text.
     */
    private static class TextExtractingCallback extends HTMLEditorKit.ParserCallback
    {
        /**
         * Output buffer, read by toPlainText once parsing ends.
         */
        private final StringBuffer text = new StringBuffer();

        /**
         * Set between TITLE/STYLE start and end tags; text events are then ignored but still reset
         * the block flags.
         */
        private boolean skipText;

        /**
         * Set only by the nbsp-only case in handleText; written as one space before the next text,
         * or dropped when a block ends first.
         */
        private boolean pendingSpace = false;

        /**
         * True when the last event was a block end tag, so a following block start or closing tag
         * adds no second newline.
         */
        private boolean afterBlockEnd = false;

        /**
         * True from a BODY or block start tag until the next text or simple tag; prevents a
         * leading newline and marks the nbsp-only case.
         */
        private boolean atBlockStart = false;

        /**
         * Parser position of the BODY start tag; block and table tags at or before it add no
         * leading newline.
         */
        private int bodyStartPos = 0;

        /**
         * Zero or less means unlimited.
         */
        private int maxLength;

        /**
         * Records that output was cut at maxLength.
         */
        private boolean truncated = false;

        /**
         * Creates the callback.
         * 
         * @param maxLength maximum length of the content
         */
        public TextExtractingCallback( int maxLength )
        {
            this.maxLength = maxLength;
        }

        /**
         * Add the text
         * 
         * 
         * {@inheritDoc}
         */
        @Override
        public void handleText( char[] data, int pos )
        {
            if( !skipText )
            {
                if( pendingSpace )
                {
                    text.append( ' ' );
                    pendingSpace = false;
                }

                // A lone non-breaking space right at the start of a block is held as a pending
                // space rather than appended. If the block's end tag follows, handleEndTag clears
                // it, so a paragraph holding only &nbsp; adds nothing.
                if( data != null && data.length == 1 && data[0] == 160 && atBlockStart )
                {
                    // block is paragraph with only &nbsp;
                    pendingSpace = true;
                }
                else
                {
                    // recode UTF &nbsp; to real space
                    if( data != null && data.length > 0 )
                    {
                        for( int i = 0; i < data.length; i++ )
                        {
                            if( data[i] == 160 ) // &nbsp;
                            {
                                // Changes the parser's array in place, so the buffer receives a
                                // plain space.
                                data[i] = ' ';
                            }
                        }
                    }

                    if( maxLength <= 0 )
                    {
                        text.append( data );
                    }
                    else
                    {
                        // Example: maxLength 10, a buffer of 7 chars and 5 new chars give 12 > 10,
                        // so 3 chars are appended, the buffer ends at exactly 10 and parsing
                        // stops.
                        if( text.length() + data.length > maxLength )
                        {
                            if( text.length() < maxLength )
                            {
                                text.append( data, 0, maxLength - text.length() );
                            }
                            truncated = true;
                            throw new StopParsingException();
                        }
                        text.append( data );
                    }
                }
            }
            // Runs for skipped text too, so any text event ends the block-start and block-end
            // states.
            atBlockStart = false;
            afterBlockEnd = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleStartTag( HTML.Tag t, MutableAttributeSet attributes, int pos )
        {
            if( t == HTML.Tag.BODY )
            {
                // for detection if a paragraph is empty
                bodyStartPos = pos;
                atBlockStart = true;
            }
            if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4 || t == HTML.Tag.LI || t == HTML.Tag.PRE || t == HTML.Tag.UL || t == HTML.Tag.BLOCKQUOTE )
            {
                // Only separates a new block from running inline text; a preceding block end
                // already wrote its newline, and a start right after another start adds nothing.
                if( !afterBlockEnd && !atBlockStart && pos > bodyStartPos )
                {
                    // '\n' is missing; paragraphs should be separated
                    text.append( '\n' );
                }
                atBlockStart = true;
            }
            if( t == HTML.Tag.LI && !skipText )
            {
                // Appended after atBlockStart is set, so it stays true and an nbsp-only list item
                // still takes the pending-space path.
                text.append( "* " );
            }
            // A table following inline text starts on a new line.
            if( t == HTML.Tag.TABLE && !atBlockStart && pos > bodyStartPos )
            {
                text.append( '\n' );
            }
            else if( t == HTML.Tag.TITLE || t == HTML.Tag.STYLE )
            {
                skipText = true;
            }
            // Any start tag, block or inline, ends the after-block-end state.
            afterBlockEnd = false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleEndTag( HTML.Tag t, int pos )
        {
            // The local holds the value stored at the end, while the field still tells whether the
            // previous event was a block end.
            boolean afterBlockEnd = this.afterBlockEnd;
            if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4 || t == HTML.Tag.TD || t == HTML.Tag.TH || t == HTML.Tag.LI || t == HTML.Tag.PRE || t == HTML.Tag.UL || t == HTML.Tag.BLOCKQUOTE )
            {
                // Closing a block drops a pending space, so a paragraph holding only &nbsp; yields
                // no output.
                pendingSpace = false;
                afterBlockEnd = true;
                atBlockStart = false;
            }

            if( t == HTML.Tag.BODY || t == HTML.Tag.HTML )
            {
                // BODY and HTML end tags leave the buffer and every flag as they were.
                return;
            }
            if( t == HTML.Tag.TR )
            {
                text.append( '\n' );
            }
            if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4 || t == HTML.Tag.LI )
            {
                // Example: for "</p></div>" the P end writes a newline and the field becomes true;
                // the DIV end then sees it and writes nothing.
                if( !this.afterBlockEnd )
                {
                    text.append( '\n' );
                }
            }
            else if( t == HTML.Tag.TD || t == HTML.Tag.TH )
            {
                // Cells of one row are separated by a space, rows by the newline from TR.
                text.append( ' ' );
            }
            else if( t == HTML.Tag.TITLE || t == HTML.Tag.STYLE )
            {
                skipText = false;
            }
            // Stored last so the check above reads the previous event's state.
            this.afterBlockEnd = afterBlockEnd;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void handleSimpleTag( HTML.Tag t, MutableAttributeSet attributes, int pos )
        {

            if( t == HTML.Tag.HR )
            {
                try
                {
                    int length = text.length();
                    // Starts the rule on its own line unless the buffer is empty or already ends
                    // with a newline.
                    if( length > 0 && text.charAt( length - 1 ) != '\n' )
                    {
                        text.append( '\n' );
                    }
                    text.append( "________________________________\n" );
                }
                catch( Exception e )
                {
                    if( HelpServerPlugin.LOGGER.isWarning() )
                        HelpServerPlugin.LOGGER.warn( e.getMessage() );
                }
            }
            else if( t == HTML.Tag.BR )
            {
                text.append( '\n' );
            }

            // Checked after appending, so with a limit the buffer can exceed maxLength by a
            // newline or rule line before parsing stops.
            if( maxLength > 0 && text.length() > maxLength )
            {
                truncated = true;
                throw new StopParsingException();
            }

            // A line break or rule counts as content, so a block opening right after it adds its
            // own newline.
            atBlockStart = false;
            afterBlockEnd = false;
        }
    }

    /**
     * Helper class to break out of the parsing, if we have the needed amount of text.
     */
    @SuppressWarnings("serial")
    private static class StopParsingException extends RuntimeException
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void printStackTrace()
        {
            // do not print anything
        }
    }
}
