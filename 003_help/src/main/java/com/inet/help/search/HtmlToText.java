/*
 * Converts HTML to readable plain text by feeding the string to an HTML parser and letting a
 * callback build the text. The callback appends text runs, a newline after each block, "* " before
 * list items, a space after table cells and a line of underscores for horizontal rules; text
 * inside title and style elements is dropped. Flags carry state between parser events so that
 * nested or adjacent blocks add only one newline. A positive length limit stops the parse early by
 * throwing an unchecked exception, but htmlToText always passes -1, so it keeps the whole text.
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
 * Helper class to convert html to plain text.
 */
public class HtmlToText
{

  /**
   * Parses html code and try to convert the html content to a readable plain
   * text. All formatting codes are removed.
   *
   * @param html the html to convert
   * @return the text representation of the html code
   */
   public static String htmlToText( String html )
   {
     // A null input gives an empty string rather than an exception.
     if (html == null) {
      return "";
    }
    StringReader reader = new StringReader(html);
    // Any limit of zero or less turns truncation off, so StopParsingException cannot escape from
    // this call and is not caught.
    TextCallback callback = new TextCallback(-1); // parse all text
    try {
      HTMLEditorKit.Parser editorParser = new ParserDelegator();
      editorParser.parse(reader, callback, true);
    } catch (IOException e) {
      // On a read error the text collected up to that point is still returned.
      HelpServerPlugin.LOGGER.error(e);
    }
    return callback.text.toString();
  }

  /**
   * Callback that formats the html content to text.
   */
  private static class TextCallback extends HTMLEditorKit.ParserCallback
  {

    private final StringBuffer text;
    private boolean skipText;
    /**
     * Holds one space that is owed before the next text; set only for a lone non-breaking space at
     * a block start and cleared by any block end.
     */
    private boolean pendingSpace;
    /**
     * True right after a block end, so a following block start or end adds no second newline.
     */
    private boolean afterBlock;
    /**
     * True after the body start or a block start until text, a simple tag or a block end arrives;
     * it suppresses the newline before a leading block.
     */
    private boolean atBodyStart;
    /**
     * Block starts at or before this position, such as those in the head, add no newline.
     */
    private int bodyPos;
    private boolean truncated;
    private int maxLength;

    public TextCallback(int maxLength)
    {
      text = new StringBuffer();
      pendingSpace = false;
      afterBlock = false;
      atBodyStart = false;
      bodyPos = 0;
      truncated = false;
      this.maxLength = maxLength;
    }

    @Override
    public void handleText( char[] data, int pos )
    {
      if (!skipText)
      {
        if( pendingSpace )
        {
          text.append( ' ' );
          pendingSpace = false;
        }
        // A lone non-breaking space right after a block start is only held as a pending space. A
        // following block end drops it, so "<p>&nbsp;</p>" adds no text.
        if( data != null && data.length == 1 && data[0] == '\u00A0' && atBodyStart )
        {
          pendingSpace = true;
        }
        else if( data != null )
        {
          if( data != null && data.length > 0 )
          {
            // filter &nbsp; = '\u00A0' char
            for( int i = 0; i < data.length; i++ )
            {
              if( data[i] == '\u00A0' )
              {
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
            // Example with maxLength 10: text holds 8 chars and data has 5, so 13 > 10; 2 chars
            // are appended and the parse stops.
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

      // Every text event clears both flags, even when skipText dropped the text.
      atBodyStart = false;
      afterBlock = false;
    }

    @Override
    public void handleStartTag( HTML.Tag tag, MutableAttributeSet attrSet, int pos )
    {
      if( tag == HTML.Tag.BODY )
      {
        bodyPos = pos;
        atBodyStart = true;
      }
      if( tag == HTML.Tag.P
        || tag == HTML.Tag.DIV
        || tag == HTML.Tag.H1
        || tag == HTML.Tag.H2
        || tag == HTML.Tag.H3
        || tag == HTML.Tag.H4
        || tag == HTML.Tag.LI
        || tag == HTML.Tag.PRE
        || tag == HTML.Tag.UL
        || tag == HTML.Tag.BLOCKQUOTE )
      {
        // Example "<p>a</p><p>b</p>": the first end tag appends a newline and sets afterBlock, so
        // the second start adds none, giving "a\nb\n".
        if (!afterBlock && !atBodyStart && pos > bodyPos) {
          text.append('\n');
        }
        atBodyStart = true;
      }
      if (tag == HTML.Tag.LI && !skipText) {
        text.append("* ");
      }
      if (tag == HTML.Tag.TABLE && !atBodyStart && pos > bodyPos) {
          text.append('\n');
      } else if (tag == HTML.Tag.TITLE || tag == HTML.Tag.STYLE) {
          skipText = true;
      }

      afterBlock = false;
    }

    @Override
    public void handleEndTag( HTML.Tag tag, int pos )
    {
      // Keeps the previous afterBlock value unless this tag is itself a block end.
      boolean condition = afterBlock;
      if (tag == HTML.Tag.P
        || tag == HTML.Tag.DIV
        || tag == HTML.Tag.H1
        || tag == HTML.Tag.H2
        || tag == HTML.Tag.H3
        || tag == HTML.Tag.H4
        || tag == HTML.Tag.TD
        || tag == HTML.Tag.TH
        || tag == HTML.Tag.LI
        || tag == HTML.Tag.PRE
        || tag == HTML.Tag.UL
        || tag == HTML.Tag.BLOCKQUOTE) {
        pendingSpace = false;
        condition = true;
        atBodyStart = false;
      }
      // Ends of body and html return before afterBlock is updated.
      if (tag == HTML.Tag.BODY || tag == HTML.Tag.HTML) {
        return;
      }
      if (tag == HTML.Tag.TR) {
        text.append('\n');
      }
      if(tag == HTML.Tag.P
        || tag == HTML.Tag.DIV
        || tag == HTML.Tag.H1
        || tag == HTML.Tag.H2
        || tag == HTML.Tag.H3
        || tag == HTML.Tag.H4
        || tag == HTML.Tag.LI) {
        // For "</p></div>" only the first end appends a newline.
        if (!afterBlock) {
          text.append('\n');
        }
      } else if (tag == HTML.Tag.TD || tag == HTML.Tag.TH) {
        // A space keeps neighbouring cell values from running together; row ends add a newline
        // above.
        text.append(' ');
      } else if (tag == HTML.Tag.TITLE || tag == HTML.Tag.STYLE) {
        skipText = false;
      }
      afterBlock = condition;
    }

    @Override
    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
      if (tag == HTML.Tag.HR) {
        try {
          int length = text.length();
          // The rule begins on its own line unless the text is empty or already ends with a
          // newline.
          if (length > 0 && text.charAt(length - 1) != '\n') {
            text.append('\n');
          }
          text.append("________________________________\n");
        } catch (Exception e) {
          if (HelpServerPlugin.LOGGER.isWarning()) {
            HelpServerPlugin.LOGGER.warn(e.getMessage());
          }
        }
      } else if(tag == HTML.Tag.BR) {
          text.append('\n');
      }
      // Checked after appending, so a rule or break can leave the text longer than maxLength,
      // unlike handleText, which cuts exactly at the limit.
      if (maxLength > 0 && text.length() > maxLength) {
        truncated = true;
        throw new StopParsingException();
      }
      atBodyStart = false;
      afterBlock = false;
    }

  }

  /**
   * An exception that is thrown internally to abort the parsing when the
   * maximum length for the text is reached.
   */
  private static class StopParsingException extends RuntimeException
  {
    @Override
    public void printStackTrace()
    {
      // no stack trace
    }
  }

}
