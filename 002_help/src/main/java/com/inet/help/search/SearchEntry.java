package com.inet.help.search;

/**
 * Value object with fields necessary for search.
 */
public class SearchEntry
{

  private String title;

  private String content;

  /**
   * Create entry with given title and page content.
   * 
   * @param title title
   * @param content page content
   */
  public SearchEntry( String title, String content )
  {
    if( title == null )
    {
      throw new IllegalArgumentException( "given title must not be null" );
    }
    // The title is stored trimmed and must not be empty.
    title = title.trim();
    if( title.isEmpty() )
    {
      throw new IllegalArgumentException( "given title must not be empty string after trim" );
    }
    this.title = title;
    if( content == null )
    {
      // Null content is stored as an empty string, and content is trimmed as well.
      content = "";
    }
    this.content = content.trim();
  }

  /**
   * @return the title
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * @return the content
   */
  public String getContent()
  {
    return content;
  }

}
