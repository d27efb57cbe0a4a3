/*
 * Turns HTML into plain text for search indexing. The Swing HTML parser drives a callback that
 * appends text to a buffer and skips the contents of title and style. Block tags become single
 * line breaks, list items become "* " bullets, table cells become spaces and rows become lines,
 * and horizontal rules become a line of underscores. Flags in the callback track whether output
 * sits at a line start or just after a closed block, so nested blocks do not produce blank lines.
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
 * Converts HTML into plain text.
 */
public class HtmlText
{

  /**
   * Extract text for a html page.
   * 
   * @param htmlStr the html content
   * @return the text
   */
  public static String toPlainText( String htmlStr )
  {
    // Null input gives an empty string.
    if( htmlStr == null )
      return "";
    StringReader reader = new StringReader( htmlStr );
    // -1 disables the length limit, so the whole text is kept.
    TextExtractor extractor = new TextExtractor( -1 );
    try
    {
      // true tells the parser to ignore any charset declaration in the document.
      new ParserDelegator().parse( reader, extractor, true );
    }
    catch( IOException e )
    {
      HelpServerPlugin.LOGGER.error( e );
    }
    return extractor.buffer.toString();
  }

  private static class TextExtractor extends HTMLEditorKit.ParserCallback
  {
    private final StringBuffer buffer = new StringBuffer();

    private boolean inTitle;

    /**
     * Set only by a lone non-breaking space at a line start; the space is then written before the
     * next text.
     */
    private boolean pendingSpace = false;

    private boolean blockEnded = false;

    private boolean atLineStart = false;

    /**
     * Parser position of the body tag. Block tags at or before this position add no leading
     * newline.
     */
    private int bodyStart = 0;

    private int limit;

    private boolean truncated = false;

    /**
     * Create a extractor with a optional limit. Use -1 for all.
     * 
     * @param limit the limit of text
     */
    public TextExtractor( int limit )
    {
      this.limit = limit;
    }

    @Override
    public void handleText( char[] data, int pos )
    {
      if( !inTitle )
      {
        // ausstehendes Leerzeichen einfügen
        if( pendingSpace )
        {
          buffer.append( ' ' );
          pendingSpace = false;
        }
        // Nur nach Block einrücken
        if( data != null && data.length == 1 && data[0] == 160 && atLineStart )
        {
          // The indent from a lone non-breaking space is deferred. It is dropped if the block ends
          // first, because block end tags clear pendingSpace.
          pendingSpace = true;
        }
        else
        {
          if( data != null && data.length > 0 )
          {
            for( int i = 0; i < data.length; i++ )
            {
              if( data[i] == 160 )
              {
                // The characters are replaced in the parser's own array before that array is
                // appended.
                data[i] = ' '; // geschütztes Leerzeichen ersetzen
              }
            }
          }
          if( limit <= 0 )
          {
            buffer.append( data );
          }
          else
          {
            // Example: with limit 10, a buffer of length 8 and 5 new chars, only 2 chars are
            // appended, truncated is set and StopParsing ends the parse.
            if( ( buffer.length() + data.length ) > limit )
            {
              if( buffer.length() < limit )
              {
                buffer.append( data, 0, limit - buffer.length() );
              }
              truncated = true;
              throw new StopParsing();
            }
            buffer.append( data );
          }
        }
      }
      // Any text, even inside title or style, clears the line-start and block-ended flags.
      atLineStart = false;
      blockEnded = false;
    }

    @Override
    public void handleStartTag( HTML.Tag t, MutableAttributeSet a, int pos )
    {
      // Wichtig um Newlines nicht am Anfang des Dokuments zu haben
      boolean posAboveBodyStart = pos > bodyStart;
      // posAboveBodyStart was computed before bodyStart moves, so the body tag itself is compared
      // against the previous value.
      if( t == HTML.Tag.BODY )
      {
        bodyStart = pos;
        atLineStart = true;
      }
      if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3
          || t == HTML.Tag.H4 || t == HTML.Tag.LI || t == HTML.Tag.PRE || t == HTML.Tag.UL || t == HTML.Tag.BLOCKQUOTE )
      {
        // Absatz wurde nicht bereits zuvor beendet und wir sind nicht am Zeilenanfang (sprich Text enthalten)?
        if( blockEnded == false && atLineStart == false && posAboveBodyStart )
        {
          buffer.append( '\n' );
        }
        atLineStart = true;
      }
      if( t == HTML.Tag.LI )
      {
        if( !inTitle )
        {
          // The bullet follows the line break that the block-tag check above may have written.
          buffer.append( "* " );
        }
      }
      if( t == HTML.Tag.TABLE )
      {
        if( atLineStart == false )
        {
          if( posAboveBodyStart )
          {
            buffer.append( '\n' );
          }
        }
      }
      else if( t == HTML.Tag.TITLE || t == HTML.Tag.STYLE )
      {
        // Text inside title and style is ignored until the matching end tag.
        inTitle = true;
      }
      blockEnded = false;
    }

    @Override
    public void handleEndTag( HTML.Tag t, int pos )
    {
      // Tracking, ob Block bereits abgeschlossen wurde
      boolean oldBlockEnded = blockEnded;
      // blockEnded stays set across consecutive end tags, so for "</p></div>" only the first end
      // tag writes a newline.
      if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3
          || t == HTML.Tag.H4 || t == HTML.Tag.TD || t == HTML.Tag.TH || t == HTML.Tag.LI || t == HTML.Tag.PRE
          || t == HTML.Tag.UL || t == HTML.Tag.BLOCKQUOTE )
      {
        pendingSpace = false;
        blockEnded = true;
        atLineStart = false;
      }
      if( t == HTML.Tag.BODY || t == HTML.Tag.HTML )
      {
        // Keine Zeilenumbruch am Ende des Dokuments
        return;
      }
      if( t == HTML.Tag.TR )
      {
        buffer.append( '\n' );
      }
      if( t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3
          || t == HTML.Tag.H4 || t == HTML.Tag.LI )
      {
        if( oldBlockEnded == false )
        {
          buffer.append( '\n' );
        }
      }
      else if( t == HTML.Tag.TD || t == HTML.Tag.TH )
      {
        buffer.append( ' ' );
      }
      else if( t == HTML.Tag.TITLE || t == HTML.Tag.STYLE )
      {
        inTitle = false;
      }
    }

    @Override
    public void handleSimpleTag( HTML.Tag t, MutableAttributeSet attr, int pos )
    {
      if( t == HTML.Tag.HR )
      {
        try
        {
          int len = buffer.length();
          if( len > 0 )
          {
            // Starts the rule on its own line unless the buffer is empty or already ends with a
            // newline.
            if( buffer.charAt( len - 1 ) != '\n' )
            {
              buffer.append( '\n' );
            }
          }
          buffer.append( "________________________________\n" );
        }
        catch( Exception ex )
        {
          if( HelpServerPlugin.LOGGER.isWarning() )
          {
            HelpServerPlugin.LOGGER.warn( ex.getMessage() );
          }
        }
      }
      else if( t == HTML.Tag.BR )
      {
        buffer.append( '\n' );
      }
      // Simple tags check the limit only after appending, so the buffer may exceed the limit by
      // the text just added.
      if( limit > 0 && buffer.length() > limit )
      {
        truncated = true;
        throw new StopParsing();
      }
      atLineStart = false;
      blockEnded = false;
    }

  }

  /**
   * Thrown by the callback to end parsing once the length limit is hit; printStackTrace is
   * overridden to print nothing.
   */
  @SuppressWarnings("serial")
  private static class StopParsing extends RuntimeException
  {
    @Override
    public void printStackTrace()
    {
      // stack trace not necessary
    }
  }

}
