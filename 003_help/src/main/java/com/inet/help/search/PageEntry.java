package com.inet.help.search;

import com.inet.editor.parser.ParserDelegator;
import com.inet.help.HelpServerPlugin;

import java.io.StringReader;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class represents a single Page of the whole Help System
 * <ul>
 * <li>Access the title of the given help page</li>
 * <li>load the content of the given help page, if the help page source is
 * available</li>
 * <li>access content without html tags</li>
 * <li>access the html META tag with keywords</li>
 * </ul>
 *
 */
public class PageEntry
{

  /**
   * the title of the page
   */
  private String title;

  /**
   * the html raw content of the page
   */
  private String rawContent;

  /**
   * the plain text of the help page
   */
  private String plainText;

  /**
   * the keywords of the page as given in the html meta tag
   */
  private String keywords;

  /**
   * the supplier of the raw html content of the page
   */
  private Supplier<String> contentSupplier;

  /**
   * creates a PageEntry
   *
   * @param title See {@link #title}
   * @param contentSupplier see {@link #contentSupplier}
   */
  public PageEntry( String title, Supplier<String> contentSupplier )
  {
    if( title == null )
    {
      throw new IllegalArgumentException( "given title must not be null" );
    }
    // The title is stored trimmed, and a whitespace-only title is rejected like a null one.
    String trimTitle = title.trim();
    if( trimTitle.isEmpty() )
    {
      throw new IllegalArgumentException( "given title must not be empty string after trim" );
    }
    this.title = trimTitle;
    this.contentSupplier = Objects.requireNonNull( contentSupplier );
  }

  /**
   * @return title of the help page
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * loads the the content if not already loaded and stores it to
   * {@link #rawContent}
   */
  @Nonnull
  private String loadContent()
  {
    String lRawContent = rawContent;
    if( lRawContent == null )
    {
      String content = contentSupplier.get();
      // A null from the supplier is stored as "", so a failed load is not retried for this entry.
      rawContent = lRawContent = (content == null) ? "" : content.trim();
    }
    return lRawContent;
  }

  /**
   * gets Help page without HTML Tags and stores it to {@link #plainText} for
   * later usage
   *
   * @return the Help page content without HTML Tags and white spaces will be
   *         trimmed
   */
  public String getPlainText()
  {
    String lPlainText = plainText;
    if( lPlainText == null )
    {
      // Line breaks become spaces so the indexed text is one line, for example "Intro\nSetup"
      // becomes "Intro Setup".
      String plain = HtmlToText.htmlToText( loadContent() );
      plainText = lPlainText = plain == null ? "" : plain.replace( "\n", " " ).trim();
    }
    return lPlainText;
  }

  /**
   * Parse the given {@link #rawContent} for html META info with the attribute
   * name = "keywords"
   *
   * @return the content of the attribute content of the META tag
   */
  public String getKeywords()
  {
    String lKeywords = keywords;
    if( lKeywords == null )
    {
      // The anonymous callback can only write through a final holder; the "" default means a page
      // without a keywords META tag gets empty keywords.
      AtomicReference<String> foundKeywords = new AtomicReference<>( "" );
      try
      {
        StringReader reader = new StringReader( loadContent() );
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback()
        {
          @Override
          public void handleSimpleTag( HTML.Tag t, MutableAttributeSet attributes, int pos )
          {
            if( t == HTML.Tag.META )
            {
              Object name = attributes.getAttribute( HTML.Attribute.NAME );
              // The name is matched exactly and case-sensitively; if several such META tags exist,
              // the last one wins.
              if( name != null && name.equals( "keywords" ) )
              {
                Object content = attributes.getAttribute( HTML.Attribute.CONTENT );
                if( content != null )
                {
                  foundKeywords.set( content.toString() );
                }
              }
            }
          }

        };
        HTMLEditorKit.Parser editorParser = new ParserDelegator();
        // The true flag tells the parser to ignore any charset directive, since the content is
        // already a decoded string.
        editorParser.parse( reader, callback, true );
      }
      catch( Exception e )
      {
        HelpServerPlugin.LOGGER.debug( e );
        // Any parse failure becomes an IllegalStateException and leaves the keywords unset, so the
        // next call parses again.
        throw new IllegalStateException( "Cannot load keywords for page: " + title, e );
      }
      String toTrim = foundKeywords.get();
      keywords = lKeywords = toTrim == null ? "" : toTrim.trim();
    }
    return lKeywords;
  }

}
